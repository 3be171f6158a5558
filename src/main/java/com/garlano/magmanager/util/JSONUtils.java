/*
 * Turns an HttpResponse into a JSON object: a status other than 200 throws IOException with the
 * code, and a body that isn't a JSON object throws JSONException.
 */
package com.garlano.magmanager.util;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

public class JSONUtils {

	/**
	 * Throws on a status other than 200 or a body that is not a JSON object.
	 */
	public static JSONObject getJsonObjectFromHttpResponse(HttpResponse response) throws IOException, JSONException {
		int status = response.getStatusLine().getStatusCode();
		if (status != HttpStatus.SC_OK) {
			throw new IOException("HTTP " + status);
		}
		// Reads the whole body as a UTF-8 string before parsing it.
		return new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"));
	}
}
