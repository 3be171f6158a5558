/*
 * Runs SimpleDownloader against a JDK HttpServer on the loopback address. /unsized streams the
 * book without a Content-Length, and /missing answers 404 with no body. download clears the
 * result, starts a download into document, and waits in StoreHarness.waitUntil until a listener
 * callback sets finished: true on success, false on failure.
 */
package com.garlano.magmanager.util;

import com.garlano.host.StoreHarness;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J22: SimpleDownloader against a server that sends a document without its length, or nothing. */
@RunWith(RobolectricTestRunner.class)
public class SimpleDownloaderTest {

	/**
	 * 6 + 2000 × 5 + 7 = 10013 ASCII characters, so the saved file can be compared to it as a
	 * string.
	 */
	private static final String BOOK = "<book>" + "page ".repeat(2000) + "</book>";

	private HttpServer server;
	private final File document = new File(RuntimeEnvironment.getApplication().getFilesDir(), "downloads/document.zip");
	/**
	 * Null until a callback arrives, which is what download waits for.
	 */
	private Boolean finished;
	private final SimpleDownloader.SimpleDownloaderListener listener = new SimpleDownloader.SimpleDownloaderListener() {
		@Override
		public void onDownloadFinished(String urlToFile, String localURL) {
			finished = true;
		}

		@Override
		public void onDownloadFailed(String urlToFile, String localURL) {
			finished = false;
		}
	};

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, read back in download; a backlog of 0 means the
		// system default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/unsized", exchange -> {
			// a length of 0 sends the body in chunks, with no Content-Length
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(BOOK.getBytes());
			}
		});
		server.createContext("/missing", exchange -> {
			// A length of -1 means the response has no body at all.
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private boolean download(String path) throws InterruptedException {
		finished = null;
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + path;
		SimpleDownloader.instance().downloadFile(RuntimeEnvironment.getApplication(), url, document.getAbsolutePath(), null, listener);
		StoreHarness.waitUntil(() -> finished != null);
		return finished;
	}

	@Test
	public void aDocumentSentWithoutItsLengthIsKeptWhole() throws Exception {
		assertTrue(download("/unsized"));
		assertEquals(BOOK, Files.readString(document.toPath()));
	}

	@Test
	public void aFailedDownloadLeavesNoFileSoTheNextTryFailsToo() throws Exception {
		assertFalse(download("/missing"));
		// The failed attempt leaves no file behind, and a second try against the same URL fails as
		// well.
		assertFalse(document.exists());
		assertFalse(download("/missing"));
	}
}
