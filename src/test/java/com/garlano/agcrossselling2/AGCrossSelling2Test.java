/*
 * Robolectric tests that run AGCrossSelling2 by hand. setUp clears its static manager and looper
 * so that each test begins with no session. startCrossSelling opens a Google-store session on a
 * fresh activity, and runCrossSelling and secondsLater move the clock and drain both queues. The
 * tests find dialogs through Robolectric's latest-dialog shadows and find opened links through the
 * activity's next started intent.
 */
package com.garlano.agcrossselling2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlano.host.StoreHarness;
import com.garlano.magmanager.purchases.InAppLayer;
import com.garlano.magmanager.ui.activities.EnhancedStoreActivity;
import com.garlano.magmanager.util.TargetSettingsUtils;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Cross-selling against the stub server's actions for app 1 on the Google store: a system action
 * (title, message, a URL button and a reminder repeating after 30 s) shown at start, and an image
 * action shown 10 s after start.
 */
@RunWith(RobolectricTestRunner.class)
public class AGCrossSelling2Test {

    /**
     * Built fresh in setUp and stopped in tearDown, which drains background work before the server
     * stops.
     */
    private StoreHarness store;
    /**
     * Host activity of the session; openedUrl reads the intents this activity started.
     */
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // the manager is built once per process (a store started by another test may have built
        // it); each test starts from none
        if (AGCrossSelling2.getAgcsLooper() != null) {
            // Quitting the previous test's handler thread drops its pending messages, so none of
            // them reaches this test.
            AGCrossSelling2.getAgcsLooper().quit();
        }
        // The field is private and static, so Field.set takes a null target; setting it to null
        // leaves the next start with no manager.
        Field manager = AGCrossSelling2.class.getDeclaredField("manager");
        manager.setAccessible(true);
        manager.set(null, null);
        // Cleared as well, so getAgcsLooper returns null until start runs;
        // storeStartsCrossSellingOnlyOnGoogle depends on this.
        AGCrossSelling2.setAgcsLooper(null);

        store = new StoreHarness();
    }

    @After
    public void tearDown() {
        store.stop();
        if (AGCrossSelling2.getAgcsLooper() != null) {
            AGCrossSelling2.getAgcsLooper().quit();
        }
    }

    /** What the store does in onStart on a Google target. */
    private void startCrossSelling() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AGCrossSelling2.AGCS2_DEBUG = true;
        // systemActionShowsTitleMessageAndButtons later finds "sender-1" among
        // GoogleCloudMessaging's registered sender ids.
        AGCrossSelling2.start(TargetSettingsUtils.AGCS_APP_ID, true, AGCrossSelling2.AGCrossSelling2Store.AGCS2_GOOGLE_STORE, activity, "sender-1");
        runCrossSelling();
    }

    private void runCrossSelling() {
        // The cross-selling looper runs first and the main looper second, so UI work it posts,
        // such as showing a dialog, happens within this call; the reverse order would leave those
        // posts queued.
        shadowOf(AGCrossSelling2.getAgcsLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void secondsLater(int seconds) {
        // Moves the main looper's clock forward so delayed messages that fall due run, such as the
        // image action at 10 s or the reminder at 30 s, then drains both queues.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        runCrossSelling();
    }

    private AlertDialog systemDialog() {
        // Tests compare the returned object by identity to tell whether a new alert has appeared.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals("More stories", shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    private String openedUrl() {
        // getNextStartedActivity removes the intent it returns and gives null once none is left;
        // getAction on that null throws NullPointerException.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    @Test
    public void systemActionShowsTitleMessageAndButtons() {
        startCrossSelling();
        AlertDialog dialog = systemDialog();
        assertTrue(dialog.isShowing());
        TextView message = (TextView) shadowOf(dialog).getView();
        assertEquals("New picture books are waiting in our other app.", message.getText().toString());
        // The labels come back in list order, so the URL button is item 0 and the reminder is item
        // 1, as the click tests assume.
        List<CharSequence> buttons = Arrays.asList(shadowOf(dialog).getItems());
        assertEquals(Arrays.asList("Show me", "Remind me later"), buttons);
        assertTrue(GoogleCloudMessaging.getRegisteredSenderIds().contains("sender-1"));
    }

    @Test
    public void urlButtonOpensItsUrlAndFinishesTheAction() {
        startCrossSelling();
        AlertDialog dialog = systemDialog();
        shadowOf(dialog).clickOnItem(0);
        runCrossSelling();
        assertEquals(store.server.url() + "agcs2/more_stories.html", openedUrl());
        assertFalse(dialog.isShowing());

        // done: neither its repeat delay nor a new start shows it again
        secondsLater(60);
        AGCrossSelling2.start(TargetSettingsUtils.AGCS_APP_ID, true, AGCrossSelling2.AGCrossSelling2Store.AGCS2_GOOGLE_STORE, activity, "sender-1");
        runCrossSelling();
        // The same object means neither the 60 s wait, which passes the 30 s repeat, nor the
        // second start showed a new alert.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void reminderPostponesTheActionByItsRepeatDelay() {
        startCrossSelling();
        AlertDialog dialog = systemDialog();
        shadowOf(dialog).clickOnItem(1);
        runCrossSelling();
        // A reminder tap starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(dialog.isShowing());

        // At 29 s the 30 s repeat is one second short, so the first dialog is still the latest;
        // the following second makes the repeat due.
        secondsLater(29);
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        secondsLater(1);
        AlertDialog again = systemDialog();
        assertTrue(again != dialog && again.isShowing());
    }

    @Test
    public void imageActionShowsItsImageAndATapReportsTheActionButton() {
        startCrossSelling();
        // At start only the system alert is up; the image action is a plain Dialog that becomes
        // due 10 s later.
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        secondsLater(10);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertFalse(dialog instanceof AlertDialog);
        assertTrue(dialog.isShowing());
        // android.R.id.content wraps the dialog's content: its first child is the layout, and that
        // layout's first child is the image.
        ViewGroup root = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        ImageView image = (ImageView) root.getChildAt(0);
        assertNotNull(image.getDrawable());

        image.performClick();
        runCrossSelling();
        assertFalse(dialog.isShowing());
        assertEquals(store.server.url() + "agcs2/more_stories.html", openedUrl());
        boolean reported = false;
        // ShadowLog keeps every line logged under the tag, and a single matching line is enough.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AGCS2")) {
            reported |= item.msg.equals("action 2 finished with button open");
        }
        assertTrue(reported);
    }

    @Test
    public void storeStartsCrossSellingOnlyOnGoogle() {
        for (InAppLayer.InAppSystem system : Arrays.asList(InAppLayer.InAppSystem.AMAZON, InAppLayer.InAppSystem.SAMSUNG)) {
            // Static setting that each loop pass changes before a store activity is set up; the
            // final assignment leaves it at GOOGLE for the last check.
            TargetSettingsUtils.IN_APP_SYSTEM = system;
            Robolectric.buildActivity(EnhancedStoreActivity.class).setup();
            // setUp cleared the looper, so null here means the Amazon or Samsung start left
            // cross-selling unstarted.
            assertNull(AGCrossSelling2.getAgcsLooper());
        }
        TargetSettingsUtils.IN_APP_SYSTEM = InAppLayer.InAppSystem.GOOGLE;
        Robolectric.buildActivity(EnhancedStoreActivity.class).setup();
        assertNotNull(AGCrossSelling2.getAgcsLooper());
    }
}
