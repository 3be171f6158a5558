/*
 * Each instance handles one scan: the constructor connects when a path is given, the connect
 * callback scans that stored path, and the completion callback disconnects.
 */
package com.garlano.utils.lib;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

/**
 * Asks the media scanner to scan one file, then disconnects; with no file it asks nothing.
 */
public class GarlanoSingleMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {

	private final MediaScannerConnection connection;
	private final String path;

	public GarlanoSingleMediaScanner(final Context context, final String path) {
		this.path = path;
		connection = new MediaScannerConnection(context, this);
		// GarlanoUtils hands on the photo library's answer, which is null when nothing was saved
		if (path != null) {
			connection.connect();
		}
	}

	@Override
	public void onMediaScannerConnected() {
		// A null MIME type leaves the scanner to infer the type from the file's extension.
		connection.scanFile(path, null);
	}

	@Override
	public void onScanCompleted(final String path, final Uri uri) {
		connection.disconnect();
	}
}
