/*
 * Shows the list of book grades in a dialog, loading them off the main thread and filling the list
 * when they arrive. onCreateView inflates the layout, builds a main-looper handler and queues
 * FetchBookGradesTask on the cocos2dx GL view. The task reads the grades there and posts them as a
 * GRADEFILES_LOADED message. The handler holds the fragment only weakly and calls
 * updateBookGradesUI, which sets the adapter and the count label. Clicking a row expands or
 * collapses its details and collapses the row clicked before it.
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
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.garlano.magmanager.library.R;
import com.garlano.magmanager.model.BookGradeData;
import com.garlano.magmanager.ui.adapter.BookGradeListAdapter;
import com.garlano.utils.lib.GarlanoUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class BookGradesListDialogFragment extends DialogFragment {

	private TextView booksCountTextView;
	private ListView booksListView;
	
	/**
	 * The message code that ties the message posted by FetchBookGradesTask to its branch in
	 * UpdateBookGradesUIHandler.
	 */
	private static final int GRADEFILES_LOADED = 1;
	private Handler uiHandler;
	
	@Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { 

		View bookGradesView = inflater.inflate(R.layout.bookgrades_information, container, false); 
		
		booksCountTextView = (TextView) bookGradesView.findViewById(R.id.bookgrades_totalBooks);
		booksListView = (ListView) bookGradesView.findViewById(R.id.bookgrades_list);
		
		booksListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			// Remembers the row clicked before, so that a click on another row can collapse that
			// row's details; it lives as long as the listener.
			private View lastClickedView = null;
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// toggle the details of the clicked item
				View detailsView = view.findViewById(R.id.bookgradecell_detailsLayout);
				detailsView.setVisibility(detailsView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
				
				// hide the last selection
				
				if ( lastClickedView != null 
						&& lastClickedView != view 
						&& lastClickedView.getVisibility() != View.GONE) {
					
					// The previous row's details are hidden only when it is a different view and
					// is not itself gone, so clicking the same row twice just toggles it open and
					// shut.
					View lastDetailsView = lastClickedView.findViewById(R.id.bookgradecell_detailsLayout);
					lastDetailsView.setVisibility(View.GONE);
				}
				
				// Refreshes the list after the visibility changes; the cast assumes the adapter
				// set in updateBookGradesUI.
				BookGradeListAdapter gradeAdapter = (BookGradeListAdapter) parent.getAdapter();
				gradeAdapter.notifyDataSetChanged();
				
				lastClickedView = view;
				
				// keep the last selected item in view
				((ListView)parent).setSelection(position);
			}
		});
		
		// Built before the fetch is queued, because FetchBookGradesTask copies this field's value
		// when it is constructed.
		uiHandler = new UpdateBookGradesUIHandler(Looper.getMainLooper(), this);
		
		private_runFetchBookGradesTask();

		return bookGradesView; 
	} 

	@Override 
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState); 
		
		// change background style
		setStyle(STYLE_NO_TITLE, R.style.TransparentBackgroundDialog);
	}

	private void private_runFetchBookGradesTask() {
		
		Cocos2dxGLSurfaceView cocosSurfaceView = GarlanoUtils.getGlViewWeakReference().get();
		
    	// With no live GL view nothing is queued, so the list and count label stay as inflated.
    	if ( cocosSurfaceView != null ) {
			
    		// delegate the query to the cocos2dx thread
    		
    		Runnable fetchTask = new FetchBookGradesTask(uiHandler);
    		cocosSurfaceView.queueEvent(fetchTask);
		}
    }
	
	private void updateBookGradesUI(ArrayList<BookGradeData> allGradesData) {
		
		// a dialog closed before the grades arrived shows nothing
		if (!isAdded()) {
			return;
		}
		Context appContext = this.getActivity();
		
		booksListView.setAdapter(new BookGradeListAdapter(appContext, allGradesData));
		
		updateUI_totalBooks(allGradesData.size());
	}
	
	private void updateUI_totalBooks(int totalBooks) {
		
		String totalBooksLabel;
		
		// Picks a label by count: 0 and 1 use fixed strings, and any other count, e.g. 5, becomes
		// the one argument of the count_many format string.
		switch (totalBooks) {
		
		case 0:
			totalBooksLabel = getString(R.string.book_grades_label_count_zero);
			break;
			
		case 1:
			totalBooksLabel = getString(R.string.book_grades_label_count_one);
			break;

		default:
			
			String formatterString = getString(R.string.book_grades_label_count_many);
			totalBooksLabel = String.format(formatterString, totalBooks);
			break;
		}
		
		booksCountTextView.setText(totalBooksLabel);
	}
	
	//----------------------------------------------------------------------------------------------
		
	class FetchBookGradesTask implements Runnable {
		
		private final Handler uiHandler;
		
		public FetchBookGradesTask(Handler uiHandler) {
			this.uiHandler = uiHandler;
		}

		@Override
		public void run() {

			// Runs on the GL thread; the result list travels as the message's obj to the main
			// looper.
			ArrayList<BookGradeData> allGradesData = BookGradeData.getBookGrades();
			Message.obtain(uiHandler, GRADEFILES_LOADED, allGradesData).sendToTarget();
		}
	}
	
	static class UpdateBookGradesUIHandler extends Handler {
		
		/**
		 * Weak, so a pending message does not keep a closed dialog alive.
		 */
		private final WeakReference<BookGradesListDialogFragment> ownerFragment;
		
		public UpdateBookGradesUIHandler(Looper mainLooper, BookGradesListDialogFragment owner) {
			super(mainLooper);
			ownerFragment = new WeakReference<>(owner);
		}

		@Override
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			
			case GRADEFILES_LOADED:
				
				@SuppressWarnings("unchecked")
				ArrayList<BookGradeData> allGradesData = (ArrayList<BookGradeData>) msg.obj;
				
				// If the fragment was collected before the message arrived, the loss is logged and
				// the grades are dropped.
				if ( ownerFragment.get() == null ) {
					Log.e("BOOKGRADES", "null weakReference?");
					break;
				}
				
				ownerFragment.get().updateBookGradesUI(allGradesData);
				
				break;
				
			default:
				super.handleMessage(msg);
			}
		}
	}
}
