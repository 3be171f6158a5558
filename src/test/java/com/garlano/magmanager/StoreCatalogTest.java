/*
 * Drives the store's catalog screen: the grid of issues, search, the category and language
 * pickers, header shortcuts, the preview dialog, recreate, the library view and an unreachable
 * server. setUp only builds the harness. Each test calls startStore itself, so the test that needs
 * a stopped server can build its activity another way. The activity field mirrors store.activity
 * and must be reassigned along with it after a recreate. pickFromDialog finds a picker fragment by
 * tag and clicks a row of its list, idling before so the fragment exists and after so the choice
 * is applied.
 */
package com.garlano.magmanager;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import com.garlano.host.StoreHarness;
import com.garlano.istorie.activities.IStorieActivity;
import com.garlano.magmanager.library.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StoreCatalogTest {

    private StoreHarness store;
    private IStorieActivity activity;

    @Before
    public void setUp() throws Exception {
        store = new StoreHarness();
    }

    @After
    public void stopStore() {
        store.stop();
    }

    private GridView grid() {
        return store.grid();
    }

    private List<String> titles() {
        return store.titles();
    }

    /**
     * Position is a child index, which matches the adapter position only while the first row is on
     * screen; the idle makes sure children are laid out.
     */
    private View cell(int position) {
        shadowOf(Looper.getMainLooper()).idle();
        return grid().getChildAt(position);
    }

    private void startStore() throws InterruptedException {
        activity = store.startStore();
    }

    private void pickFromDialog(String tag, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment picker = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        ((AlertDialog) picker.getDialog()).getListView().performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void gridListsTheCatalogIssuesWithCoversTitlesAndPrices() throws Exception {
        startStore();
        // The stub server's catalog order, five issues in all.
        assertEquals(List.of("The Little Fox", "The Brave Tailor", "Owl at Night", "The Sleeping Castle", "Animal Box"), titles());
        View firstCell = cell(0);
        assertEquals("The Little Fox", ((TextView) firstCell.findViewById(R.id.issue_title)).getText().toString());
        // A free issue shows Free as its price.
        assertEquals("Free", ((TextView) firstCell.findViewById(R.id.issue_price_text_view)).getText().toString());
        ImageView cover = (ImageView) firstCell.findViewById(R.id.issue_cover);
        // the placeholder is a shape; the loaded cover a bitmap
        StoreHarness.waitUntil(() -> cover.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void searchNarrowsTheGridAndClearingRestoresIt() throws Exception {
        startStore();
        SearchView searchView = (SearchView) activity.findViewById(R.id.header_search);
        // OWL matches Owl at Night, so the filter ignores case here, and the query applies without
        // being submitted.
        searchView.setQuery("OWL", false);
        assertEquals(List.of("Owl at Night"), titles());
        // An empty query brings back all five issues.
        searchView.setQuery("", false);
        assertEquals(5, titles().size());
    }

    @Test
    public void choosingACategoryNarrowsTheGrid() throws Exception {
        startStore();
        Button categoryButton = (Button) activity.findViewById(R.id.header_category);
        assertEquals("All books", categoryButton.getText().toString());
        categoryButton.performClick();
        // Row 2 of the category picker is Fairy tales, which keeps two issues, and the button
        // takes the chosen name.
        pickFromDialog("category_picker_dialog", 2);
        assertEquals("Fairy tales", categoryButton.getText().toString());
        assertEquals(List.of("The Brave Tailor", "The Sleeping Castle"), titles());
    }

    @Test
    public void choosingAnotherLanguageReloadsTheGridInIt() throws Exception {
        startStore();
        activity.findViewById(R.id.header_language).performClick();
        // Row 0 of the language picker reloads a German catalog of four issues and also switches
        // the category button's text. The titles change only after the reload, which is why the
        // test waits.
        pickFromDialog("language_picker_dialog", 0);
        StoreHarness.waitUntil(() -> titles().contains("Der kleine Fuchs"));
        assertEquals(4, titles().size());
        assertEquals("Alle Bücher", ((Button) activity.findViewById(R.id.header_category)).getText().toString());
    }

    @Test
    public void headersShowAndOpenTheirIssueOrCategory() throws Exception {
        startStore();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.store_headers).getVisibility());
        // The middle header opens a category, here the same two fairy tales, and the left header
        // opens the preview of The Little Fox.
        activity.findViewById(R.id.header_middle).performClick();
        assertEquals(List.of("The Brave Tailor", "The Sleeping Castle"), titles());

        activity.findViewById(R.id.header_left).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment preview = (DialogFragment) activity.getFragmentManager().findFragmentByTag("PreviewActivity");
        assertEquals("The Little Fox", ((TextView) preview.getView().findViewById(R.id.issue_preview_title_text_view)).getText().toString());
    }

    @Test
    public void coverTapOpensThePreviewWhoseButtonsReachTheGrid() throws Exception {
        startStore();
        cell(1).findViewById(R.id.issue_cover).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment preview = (DialogFragment) activity.getFragmentManager().findFragmentByTag("PreviewActivity");
        View view = preview.getView();
        assertEquals("The Brave Tailor", ((TextView) view.findViewById(R.id.issue_preview_title_text_view)).getText().toString());
        assertEquals("Seven at one blow: the tailor sets out to see the world.",
                ((TextView) view.findViewById(R.id.issue_preview_description_text_view)).getText().toString());
        assertEquals(View.VISIBLE, view.findViewById(R.id.issue_preview_sample_text_view).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.issue_preview_delete_text_view).getVisibility());

        // For this issue the unlock tap puts a fragment into unlock_ar_container_layout; the 200
        // ms advance lets delayed posts run first.
        view.findViewById(R.id.issue_preview_unlock_text_view).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertNotNull(activity.getFragmentManager().findFragmentById(R.id.unlock_ar_container_layout));
    }

    @Test
    public void aRestartWhileThePreviewAndThePickersShowClosesThemAndKeepsTheGrid() throws Exception {
        startStore();
        // Three dialogs are requested before a single idle, so all of them exist when the activity
        // is recreated.
        cell(1).findViewById(R.id.issue_cover).performClick();
        activity.findViewById(R.id.header_language).performClick();
        activity.findViewById(R.id.header_category).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        activity = store.activity = store.controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        // After the recreate none of the three tags is found, yet the grid still holds all five
        // issues.
        for (String tag : List.of("PreviewActivity", "language_picker_dialog", "category_picker_dialog")) {
            assertNull(tag, activity.getFragmentManager().findFragmentByTag(tag));
        }
        assertEquals(5, titles().size());
    }

    @Test
    public void libraryShowsOnlyTheDownloadedIssues() throws Exception {
        // An unzipped folder for issue 4 marks The Sleeping Castle as downloaded before the store
        // starts.
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "issues/4/unzipped").mkdirs());
        startStore();
        activity.findViewById(R.id.header_library).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(List.of("The Sleeping Castle"), titles());
    }

    @Test
    public void unreachableCatalogLeavesTheStoreUsableAndSaysSo() throws Exception {
        // The server is stopped before the activity is built, so the first catalog load fails; the
        // activity is built directly with Robolectric instead of through startStore.
        store.server.stop();
        store.controller = Robolectric.buildActivity(IStorieActivity.class).setup();
        activity = store.activity = store.controller.get();
        StoreHarness.waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.issue_remote_load_internet_problem), ShadowToast.getTextOfLatestToast());
        // The failed load leaves the grid empty.
        assertEquals(0, grid().getAdapter().getCount());

        ((SearchView) activity.findViewById(R.id.header_search)).setQuery("fox", false);
        activity.findViewById(R.id.header_library).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(0, grid().getAdapter().getCount());
    }
}
