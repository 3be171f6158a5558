package enginestub;

import android.content.Intent;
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
 * folder that holds its unzipped document, and calls back as the reader does. closeBook and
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
		GarlanoUtils.onBookPathChangeIsComplete(false);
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
	 * The dialog at a sample's end closes the book, then tells the app that it was clicked.
	 */
	public static void clickEndOfSampleDialog() {
		GarlanoUtils.stopReadingCurrentBook();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Cocos2dxActivity.getContext().sendBroadcast(new Intent("kidsHandlerDidClickDialog"));
			}
		});
	}
}
