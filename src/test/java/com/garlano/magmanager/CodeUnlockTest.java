package com.garlano.magmanager;

import android.app.Application;
import android.app.DialogFragment;
import android.content.pm.Signature;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.garlano.istorie.activities.IStorieActivity;
import com.garlano.magmanager.depedencylookup.ServiceProvider;
import com.garlano.magmanager.library.R;
import com.garlano.magmanager.model.Issue;
import com.garlano.magmanager.model.PurchasableItem;
import com.garlano.magmanager.purchases.PurchaseManager;
import com.garlano.magmanager.util.TargetSettingsUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CodeUnlockTest {

    /** Records the unlocks; registered after the activity starts, over whatever it registered. */
    private static class RecordingPurchaseManager implements PurchaseManager {
        final List<PurchasableItem> unlocked = new ArrayList<>();

        @Override
        public void wantToPurchaseItem(PurchasableItem item) {
        }

        @Override
        public void unlockPurchasbleItem(PurchasableItem item) {
            unlocked.add(item);
        }
    }

    private StubServer server;
    private final RecordingPurchaseManager purchaseManager = new RecordingPurchaseManager();
    private IStorieActivity activity;
    private DialogFragment dialog;
    private final Issue issue = new Issue(2);

    @Before
    public void openTheDialog() throws Exception {
        server = new StubServer(StubServer.defaultRoot(), 0);
        server.pointSettingsHere();
        Application app = RuntimeEnvironment.getApplication();
        TargetSettingsUtils.loadSettingsFromResources(app);
        // An installed app is signed; the store logs its signature's digest.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] {new Signature("00")};
        // A device has an id; the fragment sends it along with the code.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        issue.setTitle("The Brave Tailor");

        activity = Robolectric.buildActivity(IStorieActivity.class).setup().get();
        ServiceProvider.getInstance().registerWithName(purchaseManager, ServiceProvider.PURCHASE_MANAGER);
        activity.showUnlockByCodeFragmentForIssue(issue);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("UNLOCK_CODE");
    }

    @After
    public void stopServer() {
        ServiceProvider.getInstance().unregisterService(purchaseManager);
        server.stop();
    }

    /** Types the code, taps unlock and waits until the service's answer (or its absence) is handled. */
    private String sendCode(String code) throws InterruptedException {
        View view = dialog.getView();
        ((EditText) view.findViewById(R.id.unlock_code_edit_text)).setText(code);
        view.findViewById(R.id.unlock_code_button).performClick();
        View progressBar = view.findViewById(R.id.unlock_code_progress_bar);
        for (int i = 0; i < 250 && progressBar.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        TextView status = (TextView) view.findViewById(R.id.unlock_code_status_text);
        return status.getVisibility() == View.VISIBLE ? status.getText().toString() : null;
    }

    @Test
    public void rightCodeUnlocksTheIssueAndOpensTheSuccessPage() throws Exception {
        assertNull(sendCode("TAILOR-7731"));

        assertEquals(List.of(issue), purchaseManager.unlocked);
        assertNull(activity.getFragmentManager().findFragmentByTag("UNLOCK_CODE"));
        DialogFragment web = (DialogFragment) activity.getFragmentManager().findFragmentByTag("WEB_VIEW");
        WebView webView = (WebView) web.getView().findViewById(R.id.dialog_web_view);
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("http://reader.example/app/register/form?bookid=2&bookname=The+Brave+Tailor&"));
    }

    @Test
    public void wrongOrEmptyCodeSaysTheCodeIsIncorrect() throws Exception {
        String incorrect = activity.getString(R.string.unlock_status_incorrect_code);
        assertEquals(incorrect, sendCode("OWL-4412"));
        assertEquals(incorrect, sendCode(""));
        assertTrue(purchaseManager.unlocked.isEmpty());
    }

    @Test
    public void noAnswerFromTheServiceSaysTryAgainLater() throws Exception {
        server.stop();
        assertEquals(activity.getString(R.string.unable_to_unlock_the_book_please_try_again_later), sendCode("TAILOR-7731"));
        assertTrue(purchaseManager.unlocked.isEmpty());
    }
}
