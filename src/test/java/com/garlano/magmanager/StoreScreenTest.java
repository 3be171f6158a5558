/*
 * Exercises the reader app's screens under Robolectric. Two splash activities must open their
 * store after a two-second delay that starts over when the splash is left. The header buttons
 * switch between store and library by broadcast, and the settings header opens an info dialog
 * whose entries open a web page or close it. Tracking must write to its log tags. Time moves only
 * when a test idles the main looper, so every click is followed by an idle before its effects are
 * checked. TargetSettingsUtils fields are static and outlive a test, which is why the Flurry key
 * is put back to null.
 */
package com.garlano.magmanager;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.garlano.host.StoreHarness;
import com.garlano.istorie.activities.IStorieActivity;
import com.garlano.magmanager.library.R;
import com.garlano.magmanager.model.Issue;
import com.garlano.magmanager.purchases.InAppLayer;
import com.garlano.magmanager.tracking.EventTracker;
import com.garlano.magmanager.ui.activities.EnhancedStoreActivity;
import com.garlano.magmanager.util.TargetSettingsUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StoreScreenTest {

    /**
     * Created in startServer and stopped in stopServer, so each test gets its own harness.
     */
    private StoreHarness store;

    @Before
    public void startServer() throws Exception {
        store = new StoreHarness();
    }

    @After
    public void stopServer() {
        store.stop();
    }

    /**
     * Shared by both splash tests. IN_APP_SYSTEM is set to NONE first, so reading GOOGLE after
     * setup proves the splash chose it. The timeline runs as follows: after 1900 ms nothing has
     * started. Pause and stop, then 200 ms more would pass two seconds (2100 ms), yet still
     * nothing starts. After restart and resume, 1900 ms is again too early, and 200 ms more (2100
     * ms since resume) starts storeClass and finishes the splash.
     */
    private void assertSplashOpens(Class<? extends Activity> splashClass, Class<?> storeClass) {
        TargetSettingsUtils.IN_APP_SYSTEM = InAppLayer.InAppSystem.NONE;
        // setup() takes the activity through create, start and resume before any time is idled.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(splashClass).setup();
        Activity splash = controller.get();
        assertEquals(InAppLayer.InAppSystem.GOOGLE, TargetSettingsUtils.IN_APP_SYSTEM);
        // idleFor moves the main looper's clock forward and runs only the tasks due by then, so
        // 1900 ms stays short of the two-second delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        // getNextStartedActivity removes the intent it returns; null means nothing has been
        // started yet.
        assertNull(shadowOf(splash).getNextStartedActivity());
        // left before its two seconds, it opens nothing; back again, it waits two seconds anew
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertNull(shadowOf(splash).getNextStartedActivity());
        controller.restart().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // Every earlier check returned null, so this is the first activity the splash started;
        // only its class name is compared.
        assertEquals(storeClass.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void istorieSplashOpensTheStoreAfterTwoSeconds() {
        assertSplashOpens(com.garlano.istorie.activities.SplashScreen.class, IStorieActivity.class);
    }

    @Test
    public void libraryAppSplashOpensTheStoreAfterTwoSeconds() {
        assertSplashOpens(com.garlano.magmanager.ui.activities.SplashScreen.class, EnhancedStoreActivity.class);
    }

    /**
     * Builds IStorieActivity through setup so it is resumed and visible before a test clicks its
     * views.
     */
    private IStorieActivity startStore() {
        return Robolectric.buildActivity(IStorieActivity.class).setup().get();
    }

    /**
     * Counts every storeStatedChanged broadcast sent to the application so far. The recorded list
     * only grows within a test, so the header test expects running totals of 0, 1 and 2.
     */
    private int storeStateBroadcasts() {
        int count = 0;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            count += "storeStatedChanged".equals(intent.getAction()) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void headerButtonsFlipBetweenStoreAndLibrary() {
        IStorieActivity activity = startStore();
        // Startup must already have broadcast ShelfViewLayoutFinishedAction with a customRect
        // extra; the |= keeps any match among all recorded broadcasts.
        boolean shelfLaidOut = false;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            shelfLaidOut |= "ShelfViewLayoutFinishedAction".equals(intent.getAction()) && intent.getParcelableExtra("customRect") != null;
        }
        assertTrue(shelfLaidOut);
        // The first store click sends no state-change broadcast, while each click that switches
        // side sends one. The 500 ms idles let the posted work run before counting.
        activity.findViewById(R.id.header_store_only).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(0, storeStateBroadcasts());

        activity.findViewById(R.id.header_library).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(1, storeStateBroadcasts());
        // The selected header's background must be created from the selected drawable, so its
        // resource id shows which side is highlighted.
        assertEquals(R.drawable.library_selected, shadowOf(activity.findViewById(R.id.header_library).getBackground()).getCreatedFromResId());

        activity.findViewById(R.id.header_store_only).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(2, storeStateBroadcasts());
        assertEquals(R.drawable.store_selected, shadowOf(activity.findViewById(R.id.header_store_only).getBackground()).getCreatedFromResId());
    }

    @Test
    public void infoEntriesOpenTheirPagesAndCancelCloses() {
        IStorieActivity activity = startStore();
        activity.findViewById(R.id.header_settings).performClick();
        // Idling runs the posted fragment transaction; without it findFragmentByTag would not yet
        // find the dialog.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment info = (DialogFragment) activity.getFragmentManager().findFragmentByTag("INFO");
        // Tapping about-us must replace the info dialog with the WEB_VIEW dialog showing the about
        // page, and INFO must then be gone.
        info.getView().findViewById(R.id.info_about_us).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment web = (DialogFragment) activity.getFragmentManager().findFragmentByTag("WEB_VIEW");
        WebView webView = (WebView) web.getView().findViewById(R.id.dialog_web_view);
        assertEquals("http://reader.example/help/about.php", shadowOf(webView).getLastLoadedUrl());
        assertNull(activity.getFragmentManager().findFragmentByTag("INFO"));

        // Pops the back stack before reopening the info dialog, then checks that its cancel button
        // removes it.
        activity.getFragmentManager().popBackStackImmediate();
        activity.findViewById(R.id.header_settings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        info = (DialogFragment) activity.getFragmentManager().findFragmentByTag("INFO");
        info.getView().findViewById(R.id.info_cancel_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getFragmentManager().findFragmentByTag("INFO"));
    }

    /**
     * True when any message logged under tag starts with start; ShadowLog holds what has been
     * logged in the test run.
     */
    private boolean logged(String tag, String start) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.startsWith(start)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void trackingReachesItsServicesAndFlurryOnlyWithAKey() {
        IStorieActivity activity = startStore();
        activity.findViewById(R.id.header_settings).performClick();
        // Starting the activity and the settings click must already have logged the Crashlytics
        // start, the screen view with the activity's class name, and the info button event.
        assertTrue(logged("Crashlytics", "start"));
        assertTrue(logged("EasyTracker", "activityStart " + IStorieActivity.class.getName()));
        assertTrue(logged("EasyTracker", "event ui_action/button_press/info"));

        // Without a FLURRY_API_KEY the bought-issue event logs nothing under FlurryAgent; with one
        // it logs Issue/Buy. The key goes back to null before the assert, so a failure there still
        // leaves later tests without a key.
        EventTracker.getSingleton().trackIssueBought(new Issue(7));
        assertTrue(ShadowLog.getLogsForTag("FlurryAgent").isEmpty());
        TargetSettingsUtils.FLURRY_API_KEY = "key";
        EventTracker.getSingleton().trackIssueBought(new Issue(7));
        TargetSettingsUtils.FLURRY_API_KEY = null;
        assertTrue(logged("FlurryAgent", "Issue/Buy"));
    }
}
