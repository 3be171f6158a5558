/*
 * Checks the unlock-by-code dialog of a paid issue end to end against the harness's stub store and
 * service. Every test starts from the state openTheDialog leaves: the store running, Animal Box
 * previewed, and the UNLOCK_CODE dialog found after the unlock tap. sendCode drives that dialog
 * and returns the status line it leaves, or null when none shows. The tests then check the issue's
 * status, the dialog that follows, or the answer when the server is stopped.
 */
package com.garlano.magmanager;

import android.app.DialogFragment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CodeUnlockTest {

    private StoreHarness store;
    private DialogFragment dialog;

    /** The preview of a paid book without AR files, then its unlock button, as a user opens the dialog. */
    @Before
    public void openTheDialog() throws Exception {
        // A new harness for each test; closeTheStore stops it after each one.
        store = new StoreHarness();
        store.startStore();
        store.activity.previewIssue(store.issue("Animal Box"));
        // Runs the posted work so the preview fragment exists before it is looked up by tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment preview = (DialogFragment) store.activity.getFragmentManager().findFragmentByTag("PreviewActivity");
        preview.getView().findViewById(R.id.issue_preview_unlock_text_view).performClick();
        // Advances the main looper by 150 ms instead of only idling, so work posted with a delay
        // after the tap also runs before UNLOCK_CODE is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        dialog = (DialogFragment) store.activity.getFragmentManager().findFragmentByTag("UNLOCK_CODE");
    }

    @After
    public void closeTheStore() {
        store.stop();
    }

    /** Types the code, taps unlock and waits until the service's answer (or its absence) is handled. */
    private String sendCode(String code) throws InterruptedException {
        View view = dialog.getView();
        ((EditText) view.findViewById(R.id.unlock_code_edit_text)).setText(code);
        view.findViewById(R.id.unlock_code_button).performClick();
        View progressBar = view.findViewById(R.id.unlock_code_progress_bar);
        // Polls until the progress bar leaves VISIBLE, which marks the request as answered or
        // failed; the status is read only after that.
        StoreHarness.waitUntil(() -> progressBar.getVisibility() != View.VISIBLE);
        TextView status = (TextView) view.findViewById(R.id.unlock_code_status_text);
        // Null means the status text is hidden, which is what the success test expects; a visible
        // status returns its text, for example the incorrect-code string.
        return status.getVisibility() == View.VISIBLE ? status.getText().toString() : null;
    }

    @Test
    public void rightCodeUnlocksTheIssueForGoodAndOpensTheSuccessPage() throws Exception {
        assertNull(sendCode("BOX-5208"));

        // A right code closes the unlock dialog and opens WEB_VIEW, whose loaded form URL names
        // book id 5 and the Animal Box title.
        assertNull(store.activity.getFragmentManager().findFragmentByTag("UNLOCK_CODE"));
        DialogFragment web = (DialogFragment) store.activity.getFragmentManager().findFragmentByTag("WEB_VIEW");
        WebView webView = (WebView) web.getView().findViewById(R.id.dialog_web_view);
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("http://reader.example/app/register/form?bookid=5&bookname=Animal+Box&"));
        assertEquals(ItemStatus.BOUGHT, store.issue("Animal Box").getItemStatus());

        // Destroying the activity and starting the store again checks that BOUGHT lasts past a
        // restart and is not only held by the first activity.
        store.controller.pause().stop().destroy();
        store.startStore();
        StoreHarness.waitUntil(() -> store.issue("Animal Box").getItemStatus() == ItemStatus.BOUGHT);
    }

    @Test
    public void wrongOrEmptyCodeSaysTheCodeIsIncorrect() throws Exception {
        String incorrect = store.activity.getString(R.string.unlock_status_incorrect_code);
        assertEquals(incorrect, sendCode("OWL-4412"));
        // An empty code gets the same answer as a wrong one, and neither moves the issue off
        // UNAVAILABE.
        assertEquals(incorrect, sendCode(""));
        assertEquals(ItemStatus.UNAVAILABE, store.issue("Animal Box").getItemStatus());
    }

    @Test
    public void noAnswerFromTheServiceSaysTryAgainLater() throws Exception {
        // With the server stopped, the same right code gives the try-again text instead of the
        // incorrect-code text, so the two failures stay distinct.
        store.server.stop();
        assertEquals(store.activity.getString(R.string.unable_to_unlock_the_book_please_try_again_later), sendCode("BOX-5208"));
    }
}
