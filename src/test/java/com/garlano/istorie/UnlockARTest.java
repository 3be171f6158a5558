/*
 * Robolectric tests of the store's AR unlock dialog. Each test starts the store, opens a book's
 * preview, taps its unlock entry and drives the TrackerEngine from enginestub, which can be told
 * which trackable it sees. Draining background work and advancing the main looper lets downloads
 * and tracker reports reach the dialog. Outcomes are read from the fragment manager, the issue's
 * ItemStatus and the URL loaded by the WEB_VIEW dialog.
 */
package com.garlano.istorie;

import android.app.DialogFragment;
import android.app.Fragment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlano.host.StoreHarness;
import com.garlano.magmanager.library.R;
import com.garlano.magmanager.model.ItemStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import enginestub.TrackerEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UnlockARTest {

    /**
     * A new harness per test; stopStore drains its work so that no tracker report reaches the next
     * test.
     */
    private StoreHarness store;

    @Before
    public void startStore() throws Exception {
        store = new StoreHarness();
        store.startStore();
    }

    @After
    public void stopStore() {
        store.stop();
    }

    private Fragment unlockDialog() {
        // A fragment still found in the container but no longer added counts as no dialog, so
        // tests can assertNull after a close.
        Fragment dialog = store.activity.getFragmentManager().findFragmentById(R.id.unlock_ar_container_layout);
        return dialog != null && dialog.isAdded() ? dialog : null;
    }

    private String unlockDialogTitle() {
        // With no dialog open this throws NullPointerException and fails the calling test.
        return ((TextView) unlockDialog().getView().findViewById(R.id.unlock_ar_book_title_text_view)).getText().toString();
    }

    /** The book's preview, then its unlock button, as a user opens the dialog; waits until it tracks. */
    private void openUnlockFor(String title) throws InterruptedException {
        tapUnlockFor(title);
        // Tracking starts only once the dialog's files have arrived (see
        // aDialogClosedBeforeItsFilesArriveStartsNoTracker), so waitUntil drives the main looper
        // until then.
        StoreHarness.waitUntil(TrackerEngine::isTracking);
    }

    /** Opens the dialog, whose downloads are then on their way. */
    private void tapUnlockFor(String title) {
        // Drains earlier work first, so a leftover callback cannot change the fragments looked up
        // next.
        StoreHarness.finishBackgroundWork();
        store.activity.previewIssue(store.issue(title));
        // Runs the preview's fragment transaction so that findFragmentByTag finds it.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment preview = (DialogFragment) store.activity.getFragmentManager().findFragmentByTag("PreviewActivity");
        preview.getView().findViewById(R.id.issue_preview_unlock_text_view).performClick();
        // the dialog is added 100 ms after the tap
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Confirms the dialog opened for the book that was asked for.
        assertEquals(title, unlockDialogTitle());
    }

    /** A touch at the top right corner of the header, where no view of the store takes it. */
    private void touchOutside() {
        View root = store.activity.getWindow().getDecorView().getRootView();
        long now = SystemClock.uptimeMillis();
        // Two pixels in from the right edge and the top, using the root's laid-out width.
        float x = root.getWidth() - 2, y = 2;
        // A DOWN and an UP 50 ms apart at the same point, which the view system treats as a tap.
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Runs what the tap posted, such as the dialog's removal.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets a report of the tracker, if any, reach the dialog. */
    private void letTheTrackerReport() {
        StoreHarness.finishBackgroundWork();
        // After the drain, 500 ms of main-looper time lets posted reports, and any delays up to
        // that length, run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void onlyTheShownTrackableUnlocksTheIssueAndOpensTheSuccessPage() throws Exception {
        openUnlockFor("The Brave Tailor");
        letTheTrackerReport();
        // Tracking alone unlocks nothing.
        assertEquals(ItemStatus.AVAILABLE_TO_BUY, store.issue("The Brave Tailor").getItemStatus());

        // Another book's trackable: the issue stays locked and the dialog stays open.
        TrackerEngine.showTrackableForTest("owl_cover");
        letTheTrackerReport();
        assertEquals(ItemStatus.AVAILABLE_TO_BUY, store.issue("The Brave Tailor").getItemStatus());
        assertNotNull(unlockDialog());

        // The book's own trackable; the wait ends once the success page fragment exists.
        TrackerEngine.showTrackableForTest("tailor_cover");
        StoreHarness.waitUntil(() -> store.activity.getFragmentManager().findFragmentByTag("WEB_VIEW") != null);
        assertEquals(ItemStatus.BOUGHT, store.issue("The Brave Tailor").getItemStatus());
        DialogFragment web = (DialogFragment) store.activity.getFragmentManager().findFragmentByTag("WEB_VIEW");
        WebView webView = (WebView) web.getView().findViewById(R.id.dialog_web_view);
        // The query names the book by id 2 and by its title, form-encoded with + for spaces.
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("bookid=2&bookname=The+Brave+Tailor"));
        assertNull(unlockDialog());

        web.dismiss();
        // A second unlock must still open and track, which shows the first session left nothing in
        // the way.
        openUnlockFor("Owl at Night");
    }

    @Test
    public void theDialogShowsTheBooksDescriptionReferenceImageAndCamera() throws Exception {
        openUnlockFor("Owl at Night");
        letTheTrackerReport();

        View view = unlockDialog().getView();
        assertEquals("Point the camera at the owl on the book's cover.", ((TextView) view.findViewById(R.id.unlock_ar_description_text_view)).getText().toString());
        ImageView reference = (ImageView) view.findViewById(R.id.unlock_ar_reference_image_view);
        // The reference image arrives later than the dialog, so the test waits for it instead of
        // asserting at once.
        StoreHarness.waitUntil(() -> reference.getDrawable() != null);
        assertEquals(View.VISIBLE, view.findViewById(R.id.unlock_ar_camera_view).getVisibility());
        // A visible camera view with the progress bar gone means loading has finished.
        assertEquals(View.GONE, view.findViewById(R.id.unlock_ar_progress_bar).getVisibility());

        assertEquals(ItemStatus.AVAILABLE_TO_BUY, store.issue("Owl at Night").getItemStatus());
        // No trackable was shown, so no success page opened.
        assertNull(store.activity.getFragmentManager().findFragmentByTag("WEB_VIEW"));
    }

    @Test
    public void touchOutsideTheDialogClosesItAndAnotherUnlockOpensAfterwards() throws Exception {
        openUnlockFor("Owl at Night");
        touchOutside();

        assertNull(unlockDialog());
        // Closing the dialog unlocks nothing.
        assertEquals(ItemStatus.AVAILABLE_TO_BUY, store.issue("Owl at Night").getItemStatus());

        openUnlockFor("The Brave Tailor");
    }

    @Test
    public void aDialogClosedBeforeItsFilesArriveStartsNoTracker() throws Exception {
        tapUnlockFor("The Brave Tailor");
        touchOutside();
        // Gives a tracker start time to happen, if one were going to.
        letTheTrackerReport();

        assertNull(unlockDialog());
        assertFalse(TrackerEngine.isTracking());
    }

    @Test
    public void aRestartWhileTheDialogShowsClosesItAndUnlockOpensAgain() throws Exception {
        openUnlockFor("Owl at Night");
        // recreate destroys and rebuilds the activity; the new instance replaces store.activity so
        // the helpers read it.
        store.activity = store.controller.recreate().get();
        StoreHarness.waitUntil(() -> store.grid().getAdapter().getCount() > 0);
        // Runs what the rebuilt activity posted, including any removal of the dialog.
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(unlockDialog());
        openUnlockFor("The Brave Tailor");
    }
}
