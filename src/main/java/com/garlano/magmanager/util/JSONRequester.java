/*
 * Fetches JSON over HTTP in the background and reports to a listener. requestJSON creates an
 * AsyncJSONRequest for each call and runs it on the AsyncTask thread pool. doInBackground issues a
 * GET through RemoteConnUtils and parses it with JSONUtils, with any exception giving a null
 * result. onPostExecute posts to the main looper a call to onRequestFinished for a result or
 * onRequestFailed for null. Listener and context are held weakly, so a listener that is gone gets
 * no callback.
 */
package com.garlano.magmanager.util;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

public class JSONRequester {

	/**
	 * Created lazily on the first instance() call and reused afterwards.
	 */
	private static JSONRequester instance = null;

	public static JSONRequester instance() {
		if (instance == null) {
			instance = new JSONRequester();
		}

		return instance;

	}

	public void requestJSON(Context context, String url, JSONRequesterListener listener) {
		final AsyncJSONRequest downloader = new AsyncJSONRequest(context, url, listener);
		// THREAD_POOL_EXECUTOR lets several requests run in parallel instead of queuing one after
		// another.
		downloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
	}

	public interface JSONRequesterListener {
		void onRequestFinished(final String requestedURL, final JSONObject responseJSON);

		void onRequestFailed(final String requestedURL);
	}

	private class AsyncJSONRequest extends AsyncTask<Void, Integer, JSONObject> {

		String remoteURL = null;
		/**
		 * Held weakly so a pending request does not keep its caller alive;
		 * contextWeakReference.get() can therefore be null by the time doInBackground runs.
		 */
		WeakReference<JSONRequesterListener> listener = null;
		WeakReference<Context> contextWeakReference = null;

		OutputStream output = null;
		InputStream input = null;

		public AsyncJSONRequest(Context context, String url, JSONRequesterListener listener) {
			this.remoteURL = url;
			this.listener = new WeakReference<JSONRequester.JSONRequesterListener>(listener);
			this.contextWeakReference = new WeakReference<Context>(context);
		}

		@Override
		protected JSONObject doInBackground(Void... nothing) {
			JSONObject jsonObjectFromHttpResponse = null;
			try {
				HttpResponse remoteResponse = RemoteConnUtils.executeGetRequestAndGetResponse(contextWeakReference.get(),
						remoteURL);
				jsonObjectFromHttpResponse = JSONUtils.getJsonObjectFromHttpResponse(remoteResponse);

			} catch (Exception e) {
				e.printStackTrace();
				try {
					if (output != null) {
						output.flush();
						output.close();
					}
					if (input != null) {
						input.close();
					}
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				e.printStackTrace();
			}

			// Null here means failure, which onPostExecute turns into onRequestFailed.
			return jsonObjectFromHttpResponse;
		}

		@Override
		protected void onPostExecute(final JSONObject result) {
			Log.i("", "onPostExecute");
			// onPostExecute already runs on the main thread; posting defers the listener call to a
			// later turn of the main message loop.
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (listener != null && listener.get() != null) {
						if (result != null) {
							listener.get().onRequestFinished(remoteURL, result);
						} else {
							listener.get().onRequestFailed(remoteURL);
						}
					}
				}
			});
		}
	}
}
