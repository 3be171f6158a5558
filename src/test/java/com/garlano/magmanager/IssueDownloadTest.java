/*
 * Follows an issue's life on disk through the store UI: a free download with progress, a download
 * that runs across a recreate, deletion in edit mode, a document the server does not have, and a
 * paid issue's sample. Helpers find a grid cell by matching adapter items to store.issue by
 * identity, open the preview with a cover tap, and locate the unzipped folder through FileUtils.
 * The ReaderEngine stub reports which book and language the reader opened, and it lets a test
 * close the book or click the sample's end dialog. tearDown resets the static
 * GlobalSettings.isUserInEditMode, which the delete test turns on, so it does not carry into later
 * tests.
 */
package com.garlano.magmanager;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.garlano.host.StoreHarness;
import com.garlano.magmanager.library.R;
import com.garlano.magmanager.model.DocumentStatus;
import com.garlano.magmanager.model.Issue;
import com.garlano.magmanager.util.FileUtils;
import com.garlano.magmanager.util.GlobalSettings;
import com.garlano.magmanager.util.LanguageUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import enginestub.ReaderEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IssueDownloadTest {

    private StoreHarness store;

    @Before
    public void setUp() throws Exception {
        store = new StoreHarness();
    }

    @After
    public void tearDown() {
        GlobalSettings.isUserInEditMode = false;
        store.stop();
    }

    /**
     * Idles first so the grid has laid out its children. Items are compared by identity with
     * store.issue, so a cell is found only if the grid holds that same Issue object. When no cell
     * matches it returns null, and a caller's findViewById then throws.
     */
    private View cell(String title) {
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < store.grid().getChildCount(); i++) {
            if (store.grid().getItemAtPosition(i) == store.issue(title)) {
                return store.grid().getChildAt(i);
            }
        }
        return null;
    }

    private View openPreview(String title) {
        cell(title).findViewById(R.id.issue_cover).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return preview().getView();
    }

    private DialogFragment preview() {
        return (DialogFragment) store.activity.getFragmentManager().findFragmentByTag("PreviewActivity");
    }

    private File unzippedPath(String title) {
        return FileUtils.getIssueUnzippedPath(store.issue(title), store.activity);
    }

    private void clickLibrary() {
        store.activity.findViewById(R.id.header_library).performClick();
        // Gives the library switch 500 ms of main-looper time so that delayed posts run before the
        // titles are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private List<String> titles() {
        return store.titles();
    }

    @Test
    public void freeIssueDownloadsWithProgressThenOpensInTheReader() throws Exception {
        store.startStore();
        View action = openPreview("The Little Fox").findViewById(R.id.issue_preview_price_and_action_text_view);
        action.performClick();
        // Bound before the main looper runs again, while the download is on its way.
        View downloadingCell = store.grid().getAdapter().getView(0, null, store.grid());
        // A cell built while the download runs shows its progress bar.
        assertEquals(View.VISIBLE, downloadingCell.findViewById(R.id.issue_progress_bar).getVisibility());

        // isReadyToBeRead covers both the download and the unzip, because both progress views are
        // expected to be GONE afterwards.
        StoreHarness.waitUntil(() -> store.issue("The Little Fox").isReadyToBeRead());
        View cell = cell("The Little Fox");
        assertEquals("Read", ((TextView) cell.findViewById(R.id.issue_price_text_view)).getText().toString());
        assertEquals(View.GONE, cell.findViewById(R.id.issue_progress_bar).getVisibility());
        assertEquals(View.GONE, cell.findViewById(R.id.issue_cell_unzip_progress).getVisibility());
        assertTrue(new File(unzippedPath("The Little Fox"), "book.xml").isFile());
        // Once the issue is ready its folder holds a single entry, so nothing else from the
        // download is left beside the unzipped content.
        assertEquals(1, FileUtils.getIssuePath(store.issue("The Little Fox"), store.activity).list().length);

        // A second tap on the same action, which now reads Read, opens the unzipped path in the
        // reader stub, in the device language and with no sample properties because the issue is
        // free.
        action.performClick();
        String bookPath = unzippedPath("The Little Fox").getAbsolutePath();
        StoreHarness.waitUntil(() -> bookPath.equals(ReaderEngine.getOpenBookPath()));
        assertEquals(LanguageUtil.getDeviceLanguage(), ReaderEngine.getOpenBookLanguage());
        assertTrue(ReaderEngine.getSampleProperties().isEmpty());

        ReaderEngine.closeBook();
        StoreHarness.waitUntil(() -> ReaderEngine.getOpenBookPath() == null);
        // After the reader closes and the preview is dismissed, the library lists only the
        // downloaded issue.
        preview().dismiss();
        clickLibrary();
        assertEquals(List.of("The Little Fox"), titles());
    }

    @Test
    public void aDownloadStartedBeforeARestartIsReadyAfterIt() throws Exception {
        store.startStore();
        openPreview("The Little Fox").findViewById(R.id.issue_preview_price_and_action_text_view).performClick();
        // Dismissing the preview and recreating the activity right after the tap means the
        // download runs across the restart.
        preview().dismiss();
        Issue downloading = store.issue("The Little Fox");
        // recreate yields a new activity, and the harness must point at it before store.issue is
        // used again.
        store.activity = store.controller.recreate().get();
        // The null check allows for the new activity's catalog not being loaded yet.
        StoreHarness.waitUntil(() -> store.issue("The Little Fox") != null && store.issue("The Little Fox").isReadyToBeRead());
        // the grid shows the issue that the download's callbacks update
        assertSame(downloading, store.issue("The Little Fox"));
        assertEquals("Read", ((TextView) cell("The Little Fox").findViewById(R.id.issue_price_text_view)).getText().toString());
    }

    @Test
    public void deleteInEditModeAsksFirstAndYesRemovesTheFiles() throws Exception {
        // A hand-made unzipped folder for issue 4 makes The Sleeping Castle count as downloaded
        // without any network.
        File book = new File(RuntimeEnvironment.getApplication().getFilesDir(), "issues/4/unzipped/book.xml");
        assertTrue(book.getParentFile().mkdirs());
        Files.write(book.toPath(), "<book/>".getBytes());
        store.startStore();

        store.activity.findViewById(R.id.header_settings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment info = (DialogFragment) store.activity.getFragmentManager().findFragmentByTag("INFO");
        // Edit mode is switched on from the INFO dialog's edit button; the delete icon on the cell
        // is then expected to be VISIBLE.
        info.getView().findViewById(R.id.info_edit_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(List.of("The Sleeping Castle"), titles());

        View delete = cell("The Sleeping Castle").findViewById(R.id.issue_cell_delete_image_view);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        // The negative answer keeps both the file and the READY status. The same delete view is
        // tapped again for the positive answer.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(book.isFile());
        assertEquals(DocumentStatus.READY, store.issue("The Sleeping Castle").getDocumentStatus());

        delete.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Yes removes the whole issues/4 folder, not only the book file, and the issue drops out
        // of the library.
        assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), "issues/4").exists());
        assertEquals(List.of(), titles());
        assertEquals(store.activity.getString(R.string.issue_delete_success), ShadowToast.getTextOfLatestToast());

        // Back in the store-only view the issue is AVAILABLE again and offers download actions.
        store.activity.findViewById(R.id.header_store_only).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(DocumentStatus.AVAILABLE, store.issue("The Sleeping Castle").getDocumentStatus());
        assertTrue(store.issue("The Sleeping Castle").isAvailableToDownloadActions());
    }

    @Test
    public void documentTheServerDoesNotHaveFailsCleanly() throws Exception {
        store.startStore();
        // The Sleeping Castle is in the catalog but the server has no document for it, so the
        // download ends with the content_failure toast.
        openPreview("The Sleeping Castle").findViewById(R.id.issue_preview_price_and_action_text_view).performClick();
        StoreHarness.waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(store.activity.getString(R.string.content_failure), ShadowToast.getTextOfLatestToast());
        Issue castle = store.issue("The Sleeping Castle");
        assertTrue(castle.isAvailableToDownloadActions());
        // list() returns null when the folder was never created, so either no folder or an empty
        // one passes.
        String[] left = FileUtils.getIssuePath(castle, store.activity).list();
        assertTrue(left == null || left.length == 0);
        assertEquals(View.GONE, cell("The Sleeping Castle").findViewById(R.id.issue_progress_bar).getVisibility());
    }

    @Test
    public void paidIssueSampleOpensInSampleModeAndItsEndDialogBringsThePreviewBack() throws Exception {
        store.startStore();
        // Owl at Night is paid, so its preview offers a sample button, and tapping it dismisses
        // the preview.
        View sampleButton = openPreview("Owl at Night").findViewById(R.id.issue_preview_sample_text_view);
        assertEquals(View.VISIBLE, sampleButton.getVisibility());
        sampleButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(preview());

        String bookPath = unzippedPath("Owl at Night").getAbsolutePath();
        StoreHarness.waitUntil(() -> bookPath.equals(ReaderEngine.getOpenBookPath()));
        Map<String, String> sample = ReaderEngine.getSampleProperties();
        // The sample properties passed to the reader give 2 as the last page, along with the end
        // message.
        assertEquals("2", sample.get("last_page"));
        assertEquals("This is the end of the sample.", sample.get("finished_message"));

        // Clicking the reader's end-of-sample dialog brings back the preview of the same issue.
        ReaderEngine.clickEndOfSampleDialog();
        StoreHarness.waitUntil(() -> preview() != null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Owl at Night", ((TextView) preview().getView().findViewById(R.id.issue_preview_title_text_view)).getText().toString());

        // done with the sample: a later close of the reader waits for no end dialog
        ReaderEngine.closeBook();
        StoreHarness.finishBackgroundWork();
        // No receiver for kidsHandlerDidClickDialog remains registered, so the end-dialog listener
        // is removed once it has been used.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .noneMatch(receiver -> receiver.getIntentFilter().hasAction("kidsHandlerDidClickDialog")));
    }
}
