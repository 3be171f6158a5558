/*
 * Stand-in for the native engine's AR tracker (camera and recognizer, not rebuilt), reached through
 * the JNI stand-in stubs/native/engine.c from PelsanixARUnlockViewWrapper.nativeStartTracking and
 * nativeStopTracking, on the GL thread. There is no camera, and the tracker passes the unlock only
 * when a test shows the camera a trackable (showTrackableForTest): it reports the trackable found,
 * on the GL thread through PelsanixARUnlockViewWrapper.onTrackableFoundOnNative, when the shown name
 * is the trackable that the downloaded data set describes, unless tracking has stopped by then.
 * Nothing shown, or another name shown, is never found; stopTracking cancels a pending report and
 * takes the shown name away.
 *
 * Data set (the stand-in's own form): ar.xml names the trackable and its data file beside it,
 *     <ARDataSet><Trackable name="tailor_cover" dat="ar.dat"/></ARDataSet>
 * and the data file holds the trackable's name. A missing file, a missing Trackable or a data file
 * whose content is not that name describes no trackable, so nothing is found.
 */
package enginestub;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.pelsanix.ar.PelsanixARUnlockViewWrapper;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

public class TrackerEngine {

	private static final String TAG = "TrackerEngine";

	private static boolean tracking = false;
	/** The data set's trackable while tracking, or null. */
	private static String trackable = null;
	/** What a test holds in front of the camera, until it is found. */
	private static String shownTrackable = null;
	private static Handler glThreadHandler = null;

	public static synchronized void startTracking(float x, float y, float w, float h, String xmlPath) {
		tracking = true;
		trackable = trackableOf(new File(xmlPath));
		glThreadHandler = new Handler(Looper.myLooper());
		Log.i(TAG, "tracking " + xmlPath + " in camera rect " + x + "," + y + " " + w + "x" + h + ": "
				+ (trackable == null ? "no trackable" : trackable));
		reportIfShown();
	}

	/**
	 * A test's own call: shows the camera the trackable with this name.
	 */
	public static synchronized void showTrackableForTest(String name) {
		shownTrackable = name;
		reportIfShown();
	}

	public static synchronized boolean isTracking() {
		return tracking;
	}

	private static void reportIfShown() {
		if (!tracking || trackable == null || !trackable.equals(shownTrackable)) {
			return;
		}
		shownTrackable = null;
		glThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				if (isTracking()) {
					PelsanixARUnlockViewWrapper.onTrackableFoundOnNative();
				}
			}
		});
	}

	public static synchronized void stopTracking() {
		tracking = false;
		trackable = null;
		shownTrackable = null;
	}

	/**
	 * The name of the trackable the data set describes, or null.
	 */
	private static String trackableOf(File xmlFile) {
		try {
			NodeList trackables = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xmlFile)
					.getElementsByTagName("Trackable");
			if (trackables.getLength() == 0) {
				return null;
			}
			Element trackable = (Element) trackables.item(0);
			String name = trackable.getAttribute("name");
			File datFile = new File(xmlFile.getParentFile(), trackable.getAttribute("dat"));
			String dat = new String(Files.readAllBytes(datFile.toPath()), StandardCharsets.UTF_8).trim();
			return !name.isEmpty() && name.equals(dat) ? name : null;
		} catch (Exception e) {
			Log.e(TAG, "unreadable data set " + xmlFile, e);
			return null;
		}
	}
}
