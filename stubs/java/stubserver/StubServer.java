package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;

/**
 * Stand-in for the app's remote services (content server, unlock-code service, cross-selling
 * server): one small HTTP server on the loopback address that answers from the files under
 * stubs/server. Static files are served by path; each service adds its own context.
 */
public class StubServer {

	private final HttpServer server;

	public StubServer(File root, int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> serveFile(root, exchange));
		server.createContext(CrossSellingHandler.PATH, new CrossSellingHandler(root));
		server.createContext(UnlockCodesHandler.PATH, new UnlockCodesHandler(root));
		server.start();
	}

	/** Base address, ending in a slash. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	/** Points the app's service addresses (TargetSettingsUtils' settings) at this server. */
	public void pointSettingsHere() {
		System.setProperty("content_server_url", url() + "magmanager/");
		System.setProperty("unlock_codes_url", url() + "magmanager/unlock_codes/api/unlock/");
		System.setProperty("agcs_server_url", url());
	}

	public void stop() {
		server.stop(0);
	}

	/** A file under the root by its path, with the content type its name gives. */
	static void serveFile(File root, HttpExchange exchange) throws IOException {
		File file = new File(root, exchange.getRequestURI().getPath());
		if (!file.isFile() || !file.getCanonicalPath().startsWith(root.getCanonicalPath())) {
			send(exchange, 404, "not found".getBytes());
			return;
		}
		String contentType = URLConnection.guessContentTypeFromName(file.getName());
		exchange.getResponseHeaders().set("Content-Type", contentType != null ? contentType : "application/octet-stream");
		send(exchange, 200, Files.readAllBytes(file.toPath()));
	}

	static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** Default root: stubs/server below the working folder. */
	public static File defaultRoot() {
		return new File("stubs/server");
	}
}
