package com.garlano.magmanager.util;

import android.content.Context;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;

import java.io.IOException;

/**
 * GET requests to the content server, with the content credentials.
 */
public class RemoteConnUtils {

	public static HttpResponse executeGetRequestAndGetResponse(Context context, String url) throws IOException {
		HttpGet request = new HttpGet(url);
		String credentials = TargetSettingsUtils.CONTENT_USERNAME + ":" + TargetSettingsUtils.CONTENT_PASSWORD;
		request.addHeader("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString(credentials.getBytes()));
		// Plain HTTP only: the platform's older org.apache.http.conn.ssl classes break httpclient's
		// default SSL setup.
		return HttpClients.custom().setConnectionManager(new BasicHttpClientConnectionManager(
				RegistryBuilder.<ConnectionSocketFactory>create().register("http", PlainConnectionSocketFactory.getSocketFactory()).build()))
				.build().execute(request);
	}
}
