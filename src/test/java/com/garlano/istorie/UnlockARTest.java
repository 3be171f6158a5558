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
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UnlockARTest {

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
        Fragment dialog = store.activity.getFragmentManager().findFragmentByTag("UNLOCK_AR");
        return dialog != null && dialog.isAdded() ? dialog : null;
    }

    /** The book's preview, then its unlock button, as a user opens the dialog. */
    private void openUnlockFor(String title) {
        store.activity.previewIssue(store.issue(title));
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment preview = (DialogFragment) store.activity.getFragmentManager().findFragmentByTag("PreviewActivity");
        preview.getView().findViewById(R.id.issue_preview_unlock_text_view).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
    }

    @Test
    public void foundTrackableUnlocksTheIssueAndOpensTheSuccessPage() throws Exception {
        openUnlockFor("The Brave Tailor");
        StoreHarness.waitUntil(() -> store.activity.getFragmentManager().findFragmentByTag("WEB_VIEW") != null);

        assertEquals(ItemStatus.BOUGHT, store.issue("The Brave Tailor").getItemStatus());
        DialogFragment web = (DialogFragment) store.activity.getFragmentManager().findFragmentByTag("WEB_VIEW");
        WebView webView = (WebView) web.getView().findViewById(R.id.dialog_web_view);
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("bookid=2&bookname=The+Brave+Tailor"));
        assertNull(unlockDialog());
    }

    @Test
    public void filesWithoutATrackableShowTheBookAndKeepItLocked() throws Exception {
        openUnlockFor("Owl at Night");
        StoreHarness.waitUntil(() -> !ShadowLog.getLogsForTag("TrackerEngine").isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();

        View view = unlockDialog().getView();
        assertEquals("Owl at Night", ((TextView) view.findViewById(R.id.unlock_ar_book_title_text_view)).getText().toString());
        assertEquals("Point the camera at the owl on the book's cover.", ((TextView) view.findViewById(R.id.unlock_ar_description_text_view)).getText().toString());
        ImageView reference = (ImageView) view.findViewById(R.id.unlock_ar_reference_image_view);
        StoreHarness.waitUntil(() -> reference.getDrawable() != null);
        assertEquals(View.VISIBLE, view.findViewById(R.id.unlock_ar_camera_view).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.unlock_ar_progress_bar).getVisibility());

        assertEquals(ItemStatus.AVAILABLE_TO_BUY, store.issue("Owl at Night").getItemStatus());
        assertNull(store.activity.getFragmentManager().findFragmentByTag("WEB_VIEW"));
    }

    @Test
    public void touchOutsideTheDialogClosesIt() throws Exception {
        openUnlockFor("Owl at Night");
        assertNotNull(unlockDialog());
        View root = store.activity.getWindow().getDecorView().getRootView();
        long now = SystemClock.uptimeMillis();
        // The top right corner of the header, where no view of the store takes the touch.
        float x = root.getWidth() - 2, y = 2;
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(unlockDialog());
        assertEquals(ItemStatus.AVAILABLE_TO_BUY, store.issue("Owl at Night").getItemStatus());
    }
}
