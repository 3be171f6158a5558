package com.garlano.magmanager.util;

import android.content.Context;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.HttpClients;

import java.io.IOException;

/**
 * GET requests to the content server, with the content credentials.
 */
public class RemoteConnUtils {

	public static HttpResponse executeGetRequestAndGetResponse(Context context, String url) throws IOException {
		HttpGet request = new HttpGet(url);
		String credentials = TargetSettingsUtils.CONTENT_USERNAME + ":" + TargetSettingsUtils.CONTENT_PASSWORD;
		request.addHeader("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString(credentials.getBytes()));
		return HttpClients.createDefault().execute(request);
	}
}
