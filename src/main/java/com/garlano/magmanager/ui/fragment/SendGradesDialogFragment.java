/*
 * Shows one book's grades in a dialog: the book title, a list of chapters and a send-mail button.
 * onCreateView inflates the layout and starts a background thread running ConvertProgressDataTask,
 * which turns the book data into per-chapter records and posts them as a
 * PROGRESS_GRADES_DATA_READY message to a main-looper handler. The handler passes them to
 * updateChaptersTableUI, which installs the list adapter. The send button then reads the selected
 * rows from that adapter and gathers their screenshot paths. Without a book (the no-argument
 * constructor), onCreate dismisses the dialog and onCreateView returns no view.
 */
package com.garlano.magmanager.ui.fragment;

import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.garlano.magmanager.library.R;
import com.garlano.magmanager.model.BookGradeData;
import com.garlano.magmanager.model.ChapterProgressGradeData;
import com.garlano.magmanager.ui.adapter.SendGradeChapterListAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class SendGradesDialogFragment extends DialogFragment {

	/**
	 * Runs on a plain worker thread and touches no views; it only converts the data and posts the
	 * result, so the list is filled later on the UI thread by the handler.
	 */
	class ConvertProgressDataTask implements Runnable {
		private final Handler uiHandler;
		private final BookGradeData bookDataToConvert;

		public ConvertProgressDataTask(final Handler uiHandler, final BookGradeData bookDataToConvert) {
			this.uiHandler = uiHandler;
			this.bookDataToConvert = bookDataToConvert;
		}

		@Override
		public void run() {
			final ArrayList<ChapterProgressGradeData> chaptersData = ChapterProgressGradeData
					.convertBookDataToProgressData(bookDataToConvert);
			// Message.obtain takes a pooled message with what set to PROGRESS_GRADES_DATA_READY
			// and obj set to the list, which handleMessage casts back; sendToTarget queues it on
			// uiHandler's looper.
			Message.obtain(uiHandler, PROGRESS_GRADES_DATA_READY, chaptersData).sendToTarget();
		}
	}

	/**
	 * Being static, it holds no hidden reference to the fragment; the weak reference below is its
	 * only link to the owner.
	 */
	static class UpdateChaptersProgressUIHandler extends Handler {

		public UpdateChaptersProgressUIHandler(final Looper mainLooper, final SendGradesDialogFragment owner) {
			super(mainLooper);
			ownerFragment = new WeakReference<SendGradesDialogFragment>(owner);
		}

		// the owner is kept through a weak reference so the handler doesn't keep the fragment alive;
		// check get() != null before using it
		private final WeakReference<SendGradesDialogFragment> ownerFragment;

		@Override
		public void handleMessage(final Message msg) {
			switch (msg.what) {
			case PROGRESS_GRADES_DATA_READY: {
				@SuppressWarnings("unchecked")
				final ArrayList<ChapterProgressGradeData> chaptersData = (ArrayList<ChapterProgressGradeData>) msg.obj;
				// If the fragment was collected while the conversion ran, the result is dropped
				// and only a log line is written.
				if (ownerFragment.get() == null) {
					Log.e("SEND_GRADES", "null weakReference?");
					break;
				}
				ownerFragment.get().updateChaptersTableUI(chaptersData);
				break;
			}
			// Any other what value falls through to the default Handler behaviour.
			default:
				super.handleMessage(msg);
			}
		}
	}

	/**
	 * The sending task and the receiving handler must both use this same code for the result to be
	 * recognised.
	 */
	private static final int PROGRESS_GRADES_DATA_READY = 2;
	private BookGradeData bookDataToShow;
	private ListView chaptersListView;
	private Handler uiHandler;

	public SendGradesDialogFragment(BookGradeData bookData) {
		bookDataToShow = bookData;
	}

	/**
	 * Used when the dialog is re-created after a restart. It then has no book, and it closes.
	 */
	public SendGradesDialogFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// A restored instance has no book; onCreate has already asked for dismissal, so no view is
		// built.
		if (bookDataToShow == null) {
			return null;
		}
		View sendGradesView = inflater.inflate(R.layout.send_grades, container, false);

		TextView bookTitleView = (TextView) sendGradesView.findViewById(R.id.sendGrades_bookName);
		Button sendMailButton = (Button) sendGradesView.findViewById(R.id.sendGrades_sendEmail);
		chaptersListView = (ListView) sendGradesView.findViewById(R.id.sendGrades_chaptersList);

		bookTitleView.setText(bookDataToShow.bookName);

		sendMailButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sendMailClicked();
			}
		});

		// The handler is created before the thread starts so the task has a target, and it is
		// bound to the main looper so handleMessage may touch views. Each call of onCreateView
		// starts a new thread.
		uiHandler = new UpdateChaptersProgressUIHandler(Looper.getMainLooper(), this);
		final Thread executorThread = new Thread(new ConvertProgressDataTask(uiHandler, bookDataToShow));
		executorThread.start();

		return sendGradesView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setStyle has to run before the dialog is created, which is why it sits in onCreate.
		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.TransparentBackgroundDialog);
		if (bookDataToShow == null) {
			dismiss();
		}
	}

	private void sendMailClicked() {
		ArrayList<String> listOfScreenshots = new ArrayList<String>();
		// Relies on the adapter set in updateChaptersTableUI; before the conversion result has
		// arrived there is nothing to send.
		final SendGradeChapterListAdapter chaptersAdapter = (SendGradeChapterListAdapter) chaptersListView
				.getAdapter();
		if (chaptersAdapter == null) {
			return;
		}

		// we have here all the screenshot paths of the selected chapters
		for (int i = 0; i < chaptersAdapter.getCount(); i++) {
			if (chaptersAdapter.isItemSelected(i)) {
				ChapterProgressGradeData chapterData = chaptersAdapter.getItem(i);
				listOfScreenshots.addAll(chapterData.screenshotsPaths);
			}
		}

		Log.d(">>>>>", "HAMMER TIME");
	}

	private void updateChaptersTableUI(ArrayList<ChapterProgressGradeData> allChaptersData) {
		// a dialog closed before the chapters arrived shows nothing
		if (!isAdded()) {
			return;
		}
		// getActivity is not null here because isAdded was just checked.
		Context appContext = getActivity();
		final SendGradeChapterListAdapter chaptersProgressAdapter = new SendGradeChapterListAdapter(appContext,
				allChaptersData);
		// Once this adapter is set, sendMailClicked finds rows to read.
		chaptersListView.setAdapter(chaptersProgressAdapter);
	}
}
