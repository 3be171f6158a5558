/*
 * Opens a connection, checks the status, reads the whole body into memory, decodes it as UTF-8 and
 * disconnects in every case. Every failure is returned as null, so callers cannot tell the causes
 * apart.
 */
package com.garlano.agcrossselling2.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain GET requests to the cross-selling server. Blocking: called on the cross-selling looper,
 * never on the main thread.
 */
public class AGCrossSelling2RemoteConnectionImp {

	/**
	 * Used both as the connect timeout and as the read timeout, so a slow server can hold the
	 * calling thread for a long time.
	 */
	private static final int TIMEOUT_MILLIS = 15000;

	/**
	 * The body of a 200 answer; null on any other answer or when the server can't be reached.
	 */
	public String getStringFromURL(String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			// Any status other than 200 gives null, including other success codes.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			in.close();
			// The body is always decoded as UTF-8, whatever charset the server declares.
			return out.toString("UTF-8");
		} catch (IOException e) {
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
