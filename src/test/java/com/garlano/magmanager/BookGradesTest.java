/*
 * Robolectric tests of the book grades list and the send-grades dialog, both opened from the
 * store's info dialog. Each test writes user-0-grades.plist files, built by plist and exercise,
 * into book folders under ShelfEngine's writable shelf path, opens the list through the UI, and
 * reads the dialogs by fragment tag. The grades are read and converted off the main thread, so the
 * helpers wait with StoreHarness.waitUntil and then run the main looper. The checks cover counts,
 * averages, exercise rows, chapter progress with check boxes, and closing or recreating while work
 * is still pending.
 */
package com.garlano.magmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.garlano.host.StoreHarness;
import com.garlano.magmanager.ui.activities.EnhancedStoreActivity;
import com.garlano.magmanager.ui.adapter.SendGradeChapterListAdapter;
import com.pelsanix.istorie.R;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import enginestub.ShelfEngine;

/** J18: the book grades list and the send-grades dialog, from the reader's plists on its shelf. */
@RunWith(RobolectricTestRunner.class)
public class BookGradesTest {

	/**
	 * Forest 1 is graded 80, Forest 2 is ungraded and River 1 is graded 60. The list average
	 * counts the ungraded exercise as 0: (80 + 0 + 60) / 3 = 46.67. Chapter progress is the share
	 * of graded exercises: Forest 1 of 2 = 50.00%, River 1 of 1 = 100.00%.
	 */
	private static final String FOX_BOOK = exercise("Forest", "1", "quiz", 80) + exercise("Forest", "2", "match", -1)
			+ exercise("River", "1", "puzzle", 60);

	/**
	 * Provides the server, the settings and stop(); startStore is never called, so
	 * store.controller stays null.
	 */
	private StoreHarness store;
	/**
	 * Kept so that aRestartWhileTheSendDialogShowsClosesIt can recreate the activity.
	 */
	private ActivityController<EnhancedStoreActivity> controller;
	private EnhancedStoreActivity activity;

	@Before
	public void setUp() throws Exception {
		store = new StoreHarness();
		// store.stop() does not close this controller; it only drains work and stops the server.
		controller = Robolectric.buildActivity(EnhancedStoreActivity.class).setup();
		activity = controller.get();
	}

	@After
	public void tearDown() {
		store.stop();
	}

	@Test
	public void twoBooksShowTheCountNamesAndAverages() throws Exception {
		// Folders are named by GUID, while the list shows each book by the name inside its plist.
		writePlist("guid-fox", plist("The Fox", FOX_BOOK));
		writePlist("guid-sea", plist("Sea Tales", exercise("Waves", "1", "quiz", 90)));

		ListView list = openBookGrades();

		// The plural label for two books; the singular and zero forms are checked by the
		// broken-plist and empty-shelf tests.
		assertEquals("2 graded books", text(dialogView("BOOK_GRADES_INFO"), R.id.bookgrades_totalBooks));
		assertEquals(2, list.getAdapter().getCount());
		View fox = rowOf(list, "The Fox");
		assertEquals("Average: 46.67", text(fox, R.id.bookgradecell_book_average));
		// Sea Tales has a single exercise graded 90, so its average is 90.00.
		assertEquals("Average: 90.00", text(rowOf(list, "Sea Tales"), R.id.bookgradecell_book_average));
	}

	@Test
	public void aTapShowsTheExercisesInTheirOwnColumns() throws Exception {
		writePlist("guid-fox", plist("The Fox", FOX_BOOK));
		ListView list = openBookGrades();

		// Taps row 0, the only book, with position and id 0.
		list.performItemClick(list.getChildAt(0), 0, 0);
		idle();

		View fox = list.getChildAt(0);
		assertEquals(View.VISIBLE, fox.findViewById(R.id.bookgradecell_detailsLayout).getVisibility());
		TableLayout table = fox.findViewById(R.id.bookgradecell_exercisesList);
		// One table row per exercise in plist order, ungraded exercises included.
		assertEquals(3, table.getChildCount());
		TableRow second = (TableRow) table.getChildAt(1);
		assertEquals("Forest", text(second, R.id.bookexercisecell_chapter));
		assertEquals("match", text(second, R.id.bookexercisecell_category));
		assertEquals("2", text(second, R.id.bookexercisecell_exercise));
		// The ungraded Forest 2 shows 0.00%, the same 0 that lowers the average.
		assertEquals("0.00%", text(second, R.id.bookexercisecell_grade));
		assertEquals("80.00%", text(table.getChildAt(0), R.id.bookexercisecell_grade));
	}

	@Test
	public void aBrokenPlistIsLeftOutAndTheOneLabelShows() throws Exception {
		writePlist("guid-fox", plist("The Fox", FOX_BOOK));
		// The XML is cut off after the name key, so this book is left out while The Fox still
		// counts.
		writePlist("guid-broken", "<?xml version=\"1.0\"?><plist><dict><key>name</key>");

		ListView list = openBookGrades();

		assertEquals(1, list.getAdapter().getCount());
		assertEquals("1 graded book", text(dialogView("BOOK_GRADES_INFO"), R.id.bookgrades_totalBooks));
	}

	@Test
	public void noGradedBooksShowTheZeroLabel() throws Exception {
		// No plist is written, so the shelf has no graded book.
		openBookGrades();

		assertEquals("No graded books yet", text(dialogView("BOOK_GRADES_INFO"), R.id.bookgrades_totalBooks));
	}

	@Test
	public void theSendButtonShowsTheChaptersProgressWithCheckBoxes() throws Exception {
		writePlist("guid-fox", plist("The Fox", FOX_BOOK));
		ListView list = openBookGrades();

		list.getChildAt(0).findViewById(R.id.bookgradecell_sendEmail).performClick();
		// Three exercises give two rows, one per chapter: Forest and River.
		idleUntil(() -> dialogView("SEND_GRADES") != null && chapters().getChildCount() == 2);

		assertEquals("The Fox", text(dialogView("SEND_GRADES"), R.id.sendGrades_bookName));
		View forest = chapters().getChildAt(0);
		CheckBox box = forest.findViewById(R.id.sendGradesCell_sendChapter);
		assertEquals("Forest", box.getText().toString());
		assertEquals("50.00%", text(forest, R.id.sendGradesCell_progress));
		assertEquals("100.00%", text(chapters().getChildAt(1), R.id.sendGradesCell_progress));
		box.performClick();
		// Checking the box selects chapter 0 in the adapter.
		assertTrue(((SendGradeChapterListAdapter) chapters().getAdapter()).isItemSelected(0));

		// scrolled, the checked row's view shows the next chapter, which is not selected
		View recycled = chapters().getAdapter().getView(1, forest, chapters());
		assertEquals("River", ((CheckBox) recycled.findViewById(R.id.sendGradesCell_sendChapter)).getText().toString());
		assertFalse(((CheckBox) recycled.findViewById(R.id.sendGradesCell_sendChapter)).isChecked());
	}

	@Test
	public void sendingOrClosingBeforeTheGradesArriveIsHarmless() throws Exception {
		writePlist("guid-fox", plist("The Fox", FOX_BOOK));
		ListView list = openBookGrades();

		// the chapters are converted on a worker thread; send is tapped before they reach the list
		list.getChildAt(0).findViewById(R.id.bookgradecell_sendEmail).performClick();
		// Adds the send dialog without running the main looper, so its chapters have not arrived
		// when send is tapped.
		activity.getFragmentManager().executePendingTransactions();
		dialogView("SEND_GRADES").findViewById(R.id.sendGrades_sendEmail).performClick();
		// Lets the chapters arrive after that early tap, then both dialogs are closed.
		idleUntil(() -> chapters().getAdapter() != null);
		dialog("SEND_GRADES").dismiss();
		dialog("BOOK_GRADES_INFO").dismiss();
		idle();

		// the books are read on the reader's thread; the list is closed before they arrive
		activity.findViewById(R.id.header_settings).performClick();
		idle();
		dialogView("INFO").findViewById(R.id.info).performClick();
		activity.getFragmentManager().executePendingTransactions();
		dialog("BOOK_GRADES_INFO").dismiss();
		activity.getFragmentManager().executePendingTransactions();
		StoreHarness.finishBackgroundWork();
		assertNull(dialog("BOOK_GRADES_INFO"));
	}

	@Test
	public void aRestartWhileTheSendDialogShowsClosesIt() throws Exception {
		writePlist("guid-fox", plist("The Fox", FOX_BOOK));
		openBookGrades().getChildAt(0).findViewById(R.id.bookgradecell_sendEmail).performClick();
		idleUntil(() -> dialogView("SEND_GRADES") != null && chapters().getAdapter() != null);

		// The rebuilt activity's fragment manager is the one that dialog() reads from now on.
		activity = controller.recreate().get();
		idle();
		assertNull(dialog("SEND_GRADES"));
	}

	// ---------------------------------------------------------------------------------------------

	/** The info button, then the info dialog's book grades entry; waits for the reader's answer. */
	private ListView openBookGrades() throws Exception {
		activity.findViewById(R.id.header_settings).performClick();
		idle();
		dialogView("INFO").findViewById(R.id.info).performClick();
		// The list's adapter is set only when the reader's answer arrives, so the wait checks the
		// adapter, not just the dialog.
		idleUntil(() -> dialogView("BOOK_GRADES_INFO") != null
				&& ((ListView) dialogView("BOOK_GRADES_INFO").findViewById(R.id.bookgrades_list)).getAdapter() != null);
		return dialogView("BOOK_GRADES_INFO").findViewById(R.id.bookgrades_list);
	}

	private ListView chapters() {
		return dialogView("SEND_GRADES").findViewById(R.id.sendGrades_chaptersList);
	}

	private DialogFragment dialog(String tag) {
		// Null when no fragment has the tag.
		return (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
	}

	private View dialogView(String tag) {
		DialogFragment dialog = dialog(tag);
		// Returns null instead of throwing, so idleUntil conditions can be checked before the
		// dialog exists.
		return dialog == null ? null : dialog.getView();
	}

	private static View rowOf(ListView list, String bookName) {
		// Looks only at child views the list has laid out, not at the adapter's items.
		for (int i = 0; i < list.getChildCount(); i++)
			if (bookName.equals(text(list.getChildAt(i), R.id.bookgradecell_book_name)))
				return list.getChildAt(i);
		throw new AssertionError("no row for " + bookName);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private void writePlist(String bookGuid, String contents) throws Exception {
		// One folder per book GUID under ShelfEngine's writable shelf path, with the grades in
		// user-0-grades.plist.
		File bookFolder = new File(ShelfEngine.writeablePathForShelf(), bookGuid);
		bookFolder.mkdirs();
		Files.writeString(new File(bookFolder, "user-0-grades.plist").toPath(), contents);
	}

	/** A grade below 0 leaves the exercise ungraded (no grade, no screenshot). */
	private static String exercise(String chapter, String number, String typology, int grade) {
		// For example, exercise("Forest", "1", "quiz", 80) gives chapter Forest, number 1,
		// typology quiz, grade 80 and screenshot shots/Forest1.png; a grade of -1 leaves out both
		// the grade and screenshot keys.
		String graded = grade < 0 ? "" : "<key>grade</key><real>" + grade + "</real>"
				+ "<key>screenshot</key><string>shots/" + chapter + number + ".png</string>";
		return "<dict><key>chapter</key><string>" + chapter + "</string><key>exerciseNumber</key><string>" + number
				+ "</string><key>typology</key><string>" + typology + "</string>" + graded + "</dict>";
	}

	private static String plist(String name, String exercises) {
		// Wraps the exercises in a property-list dict, with the book name under "name" and the
		// exercises array under "exercises".
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
				+ "<plist version=\"1.0\"><dict><key>name</key><string>" + name + "</string><key>exercises</key><array>"
				+ exercises + "</array></dict></plist>";
	}

	private static void idle() {
		// Runs 50 ms of main-looper time, enough for posted fragment transactions, without waiting
		// on other threads.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	/** The grades are read on the reader's GL thread (and converted on a worker thread). */
	private static void idleUntil(BooleanSupplier done) throws InterruptedException {
		// Waits first so other threads' results have been posted, then idles once more to run what
		// the last step posted.
		StoreHarness.waitUntil(done);
		idle();
	}
}
