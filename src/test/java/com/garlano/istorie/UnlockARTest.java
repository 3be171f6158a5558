package com.garlano.istorie;

import android.app.DialogFragment;
import android.app.Fragment;
import android.content.pm.Signature;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlano.istorie.activities.IStorieActivity;
import com.garlano.magmanager.depedencylookup.ServiceProvider;
import com.garlano.magmanager.model.Issue;
import com.garlano.magmanager.model.PurchasableItem;
import com.garlano.magmanager.purchases.PurchaseManager;
import com.garlano.magmanager.util.FileUtils;
import com.garlano.magmanager.util.TargetSettingsUtils;
import com.pelsanix.istorie.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UnlockARTest {

    private StubServer server;
    private IStorieActivity activity;
    private final List<PurchasableItem> unlocked = new ArrayList<>();

    @Before
    public void startStore() throws Exception {
        server = new StubServer(StubServer.defaultRoot(), 0);
        server.pointSettingsHere();
        TargetSettingsUtils.loadSettingsFromResources(RuntimeEnvironment.getApplication());
        // An installed app has a signing certificate; the store logs its digest when it starts.
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(packageName)
                .signatures = new Signature[] {new Signature("00")};
        activity = Robolectric.buildActivity(IStorieActivity.class).setup().get();
        // Stands in for the store's purchase manager until one is registered by the app itself.
        ServiceProvider.getInstance().registerWithName(new PurchaseManager() {
            @Override
            public void wantToPurchaseItem(PurchasableItem item) {
            }

            @Override
            public void unlockPurchasbleItem(PurchasableItem item) {
                unlocked.add(item);
            }
        }, ServiceProvider.PURCHASE_MANAGER);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private Issue issueWithARFolder(long id, String title, String folder) {
        String ar = TargetSettingsUtils.CONTENT_SERVER_URL + "ar/" + folder + "/";
        return new Issue(id, folder, title, null, "documents/" + id + ".zip", null, "book." + folder, null, null,
                null, null, null, ar + "ar.xml", ar + "ar.dat", ar + "ref.png", "Point the camera at the cover.");
    }

    private boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }

    private Fragment unlockDialog() {
        Fragment dialog = activity.getFragmentManager().findFragmentById(R.id.unlock_ar_container_layout);
        return dialog != null && dialog.isAdded() ? dialog : null;
    }

    /** Opens the dialog and waits until the tracker has been started on the downloaded files. */
    private Fragment openAndStartTracking(Issue issue) throws InterruptedException {
        activity.showUnlockFragmentForIssue(issue);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        Fragment dialog = unlockDialog();
        assertNotNull(dialog);
        assertEquals(View.GONE, dialog.getView().findViewById(R.id.unlock_ar_camera_view).getVisibility());
        assertTrue(waitFor(() -> !ShadowLog.getLogsForTag("TrackerEngine").isEmpty()));
        return dialog;
    }

    @Test
    public void foundTrackableUnlocksTheIssueAndOpensTheSuccessPage() throws Exception {
        Issue tailor = issueWithARFolder(2, "The Brave Tailor", "tailor");
        activity.showUnlockFragmentForIssue(tailor);
        assertTrue(waitFor(() -> activity.getFragmentManager().findFragmentByTag("WEB_VIEW") != null));

        assertEquals(List.of(tailor), unlocked);
        File aux = FileUtils.getIssueAuxDataPath(tailor, activity);
        assertTrue(new File(aux, "ar.xml").isFile() && new File(aux, "ar.dat").isFile());
        DialogFragment web = (DialogFragment) activity.getFragmentManager().findFragmentByTag("WEB_VIEW");
        WebView webView = (WebView) web.getView().findViewById(R.id.dialog_web_view);
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("bookid=2&bookname=The+Brave+Tailor"));
        assertNull(unlockDialog());
    }

    @Test
    public void filesWithoutATrackableShowTheBookAndKeepItLocked() throws Exception {
        Fragment dialog = openAndStartTracking(issueWithARFolder(3, "Owl at Night", "owl"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();

        View view = dialog.getView();
        assertEquals("Owl at Night", ((TextView) view.findViewById(R.id.unlock_ar_book_title_text_view)).getText().toString());
        assertEquals("Point the camera at the cover.", ((TextView) view.findViewById(R.id.unlock_ar_description_text_view)).getText().toString());
        ImageView reference = (ImageView) view.findViewById(R.id.unlock_ar_reference_image_view);
        assertEquals(View.VISIBLE, reference.getVisibility());
        assertTrue(waitFor(() -> reference.getDrawable() != null));
        assertEquals(View.VISIBLE, view.findViewById(R.id.unlock_ar_camera_view).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.unlock_ar_progress_bar).getVisibility());

        assertTrue(unlocked.isEmpty());
        assertNull(activity.getFragmentManager().findFragmentByTag("WEB_VIEW"));
        assertEquals(dialog, unlockDialog());
    }

    @Test
    public void touchOutsideTheDialogClosesIt() throws Exception {
        openAndStartTracking(issueWithARFolder(3, "Owl at Night", "owl"));
        View root = activity.getWindow().getDecorView().getRootView();
        long now = SystemClock.uptimeMillis();
        float x = root.getWidth() - 2, y = root.getHeight() - 2;
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(unlockDialog());
        assertTrue(unlocked.isEmpty());
    }
}
