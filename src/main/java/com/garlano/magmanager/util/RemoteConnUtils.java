/*
 * Makes a GET request with basic authentication and wraps the HttpURLConnection result in an
 * Apache HttpResponse, so callers such as JSONUtils can read its status and body the same way. The
 * credentials come from TargetSettingsUtils, so loadSettingsFromResources must have run first.
 */
package com.garlano.magmanager.util;

import android.content.Context;
import android.util.Base64;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.message.BasicHttpResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * GET requests to the content server, with the content credentials.
 */
public class RemoteConnUtils {

	public static HttpResponse executeGetRequestAndGetResponse(Context context, String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		String credentials = TargetSettingsUtils.CONTENT_USERNAME + ":" + TargetSettingsUtils.CONTENT_PASSWORD;
		// NO_WRAP keeps the encoded credentials on one line, as a header value must be.
		connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP));
		// Sends the request; network errors surface here as IOException.
		int status = connection.getResponseCode();
		HttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, status, connection.getResponseMessage());
		// Codes of 400 and above use the error stream, which may be null, and then the response
		// has no entity.
		InputStream body = status < HttpURLConnection.HTTP_BAD_REQUEST ? connection.getInputStream() : connection.getErrorStream();
		if (body != null) {
			response.setEntity(new InputStreamEntity(body));
		}
		// The body streams from the open connection, which is not closed here, so the caller reads
		// and closes the entity.
		return response;
	}
}
