package enginestub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.garlano.utils.lib.GarlanoUtils;

import org.cocos2dx.lib.Cocos2dxActivity;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the native book reader (part of the cocos2d-x engine, not rebuilt). It receives the
 * reader's native calls through stubs/native/engine.c on the GL thread, opens a book only from a
 * folder that holds its unzipped document, and calls back as the reader does, on the thread that the
 * app's callback needs (a callback that touches views runs on the main thread). closeBook and
 * clickEndOfSampleDialog are the reader's own controls (its back button and the dialog at a
 * sample's end).
 */
public class ReaderEngine {

	private static final String TAG = "ReaderEngine";

	private static String openBookPath = null;
	private static String openBookLanguage = null;
	private static Map<String, String> sampleProperties = new HashMap<String, String>();

	public static synchronized void startReadingBook(String path, String lang, String[] keys, String[] values) {
		String[] files = new File(path).list();
		if (files == null || files.length == 0) {
			Log.e(TAG, "no book at " + path);
			GarlanoUtils.stopReadingCurrentBook();
			return;
		}
		openBookPath = path;
		openBookLanguage = lang;
		sampleProperties = new HashMap<String, String>();
		for (int i = 0; keys != null && i < keys.length; i++) {
			sampleProperties.put(keys[i], values[i]);
		}
		Log.i(TAG, "reading " + path + " in " + lang + (sampleProperties.isEmpty() ? "" : " as a sample " + sampleProperties));
		// The app's callback sets the GL view's background, which only the main thread may touch.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				GarlanoUtils.onBookPathChangeIsComplete(false);
			}
		});
	}

	public static synchronized void displayPresentationLayer(String path) {
		openBookPath = null;
		openBookLanguage = null;
		sampleProperties = new HashMap<String, String>();
		Log.i(TAG, "presentation layer " + path);
	}

	public static synchronized String getOpenBookPath() {
		return openBookPath;
	}

	public static synchronized String getOpenBookLanguage() {
		return openBookLanguage;
	}

	public static synchronized Map<String, String> getSampleProperties() {
		return sampleProperties;
	}

	public static void closeBook() {
		GarlanoUtils.stopReadingCurrentBook();
	}

	/**
	 * The dialog at a sample's end closes the book; once the app has heard that the book was
	 * closed, the dialog tells it that it was clicked (the app listens for the click only after
	 * the close).
	 */
	public static void clickEndOfSampleDialog() {
		final Context context = Cocos2dxActivity.getContext();
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context receiverContext, Intent intent) {
				context.unregisterReceiver(this);
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						context.sendBroadcast(new Intent("kidsHandlerDidClickDialog"));
					}
				});
			}
		}, new IntentFilter(GarlanoUtils.BROADCAST_STOP_READING_CURRENT_BOOK_ACTION));
		GarlanoUtils.stopReadingCurrentBook();
	}
}
