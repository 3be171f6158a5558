package com.garlano.magmanager.ui.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garlano.magmanager.interfaces.IssueUIHandler;
import com.garlano.magmanager.interfaces.MagazineChangesHandler;
import com.garlano.magmanager.interfaces.MainActivityInterface;
import com.garlano.magmanager.library.R;
import com.garlano.magmanager.model.Category;
import com.garlano.magmanager.model.DataStatus;
import com.garlano.magmanager.model.Issue;
import com.garlano.magmanager.model.Magazine;
import com.garlano.magmanager.model.MagazineHeadersDisplayer;
import com.garlano.magmanager.otto.events.CurrentCategoryChangedByUserEvent;
import com.garlano.magmanager.otto.events.CurrentLanguageChangedByUserEvent;
import com.garlano.magmanager.otto.events.CurrentLanguageUpdatedEvent;
import com.garlano.magmanager.otto.events.SearchTermChangedByUserEvent;
import com.garlano.magmanager.services.DataManager;
import com.garlano.magmanager.tracking.EventTracker;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The store's grid: the issues of the DataManager's catalog that match the search term and the
 * current category, or in library mode the ones downloaded or on their way. Also shows the
 * catalog's headers.
 */
public class StoreIssueGridFragment extends Fragment implements IssueUIHandler, MagazineChangesHandler,
		MagazineHeadersDisplayer.MagazineHeadersDisplayerDelegate {

	private DataManager dataManager = null;

	private List<Issue> displayedIssues = new ArrayList<Issue>();
	private IssueGridAdapter issueGridAdapter = new IssueGridAdapter();
	private MagazineHeadersDisplayer headersDisplayer = null;

	private String searchTerm = null;
	private Category currentCategory = null;
	private boolean isInStore = true;

	private final ServiceConnection dataManagerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Without a binder (no DataManager answered) the grid stays empty.
			if (service == null) {
				return;
			}
			dataManager = ((DataManager.DataManagerBinder) service).getService();
			dataManager.setMagazineChangesHandler(StoreIssueGridFragment.this);
			dataManager.loadMagazine();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			dataManager = null;
		}
	};

	/**
	 * Each broadcast flips between the store and the library.
	 */
	private final BroadcastReceiver storeStateChangedBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			isInStore = !isInStore;
			updateDisplayedIssues();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		EventBus.getDefault().register(this);
		getActivity().registerReceiver(storeStateChangedBroadcastReceiver, new IntentFilter("storeStatedChanged"));
		getActivity().bindService(new Intent(getActivity(), DataManager.class), dataManagerConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View storeView = inflater.inflate(R.layout.store, container, false);

		GridView gridView = (GridView) storeView.findViewById(R.id.magazine_store_grid_view);
		gridView.setAdapter(issueGridAdapter);

		headersDisplayer = new MagazineHeadersDisplayer((ViewGroup) storeView.findViewById(R.id.store_headers), this, getActivity());

		return storeView;
	}

	@Override
	public void onDestroy() {
		if (headersDisplayer != null) {
			headersDisplayer.stop();
		}
		getActivity().unbindService(dataManagerConnection);
		getActivity().unregisterReceiver(storeStateChangedBroadcastReceiver);
		EventBus.getDefault().unregister(this);

		super.onDestroy();
	}

	/**
	 * Purchase results are not handled here yet.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	/**
	 * A catalog that could not be loaded leaves the grid as it was and says so.
	 */
	@Override
	public void magazineChanged(Magazine magazine) {
		if (dataManager.getDataStatus() != DataStatus.OK) {
			Toast.makeText(getActivity(), dataManager.getDataStatus() == DataStatus.INTERNET_PROBLEM
					? R.string.issue_remote_load_internet_problem : R.string.issue_remote_load_server_problem, Toast.LENGTH_LONG).show();
			return;
		}

		if (headersDisplayer != null) {
			headersDisplayer.updateWithHeaders(dataManager.getHeaders());
			if (headersDisplayer.headersExist()) {
				headersDisplayer.showAndStart();
			}
		}

		EventBus.getDefault().post(new CurrentLanguageUpdatedEvent(dataManager.getCurrentLanguage(),
				dataManager.getOtherLanguages(), dataManager.getCategories()));

		updateDisplayedIssues();
	}

	public void onEvent(SearchTermChangedByUserEvent event) {
		searchTerm = event.getSearchTerm();
		updateDisplayedIssues();
	}

	public void onEvent(CurrentCategoryChangedByUserEvent event) {
		currentCategory = event.getNewCategory();
		updateDisplayedIssues();
	}

	public void onEvent(CurrentLanguageChangedByUserEvent event) {
		if (dataManager != null) {
			dataManager.loadMagazineForLanguage(event.getNewLanguage().getCode());
		}
	}

	private void updateDisplayedIssues() {
		displayedIssues.clear();
		if (dataManager != null) {
			for (Issue issue : dataManager.getIssues()) {
				if (isIssueDisplayed(issue)) {
					displayedIssues.add(issue);
				}
			}
		}
		issueGridAdapter.notifyDataSetChanged();
	}

	/**
	 * An empty or null search term matches every title.
	 */
	private boolean isIssueDisplayed(Issue issue) {
		if (!isInStore && !issue.isCurrentlyBeingDownloadedExtractedOrExists()) {
			return false;
		}
		if (searchTerm != null && searchTerm.length() > 0
				&& !issue.getTitle().toLowerCase(Locale.getDefault()).contains(searchTerm.toLowerCase(Locale.getDefault()))) {
			return false;
		}
		return issue.belongsToCategory(currentCategory);
	}

	private MainActivityInterface getMainActivity() {
		return (MainActivityInterface) getActivity();
	}

	@Override
	public void onIssueCoverClickedForIssue(Issue issue) {
		EventTracker.getSingleton().trackIssuePreview(issue);
		getMainActivity().previewIssue(issue);
	}

	@Override
	public void onSampleClickedForIssue(Issue issue) {
	}

	@Override
	public void onIssueActionClickedForIssue(Issue issue) {
	}

	@Override
	public void onUnlockClickedForIssue(Issue issue) {
		getMainActivity().showUnlockFragmentForIssue(issue);
	}

	@Override
	public void onUnlockByCodeClickedForIssue(Issue issue) {
		getMainActivity().showUnlockByCodeFragmentForIssue(issue);
	}

	/**
	 * Asks first; "yes" has the activity broadcast the delete of this issue.
	 */
	public void onDeleteClickedForIssue(final Issue issue) {
		new AlertDialog.Builder(getActivity())
				.setMessage(R.string.alert_dialog_delete_issues_text)
				.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						getMainActivity().setIssueIdBeingDeleted(issue.getId());
						getMainActivity().onClickDeleteIssue();
					}
				})
				.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						getMainActivity().onClickNotDeleteIssue();
					}
				})
				.show();
	}

	@Override
	public void clickedHeaderIssueWithIdentifier(String identifier) {
		for (Issue issue : dataManager.getIssues()) {
			if (String.valueOf(issue.getId()).equals(identifier)) {
				onIssueCoverClickedForIssue(issue);
				return;
			}
		}
	}

	/**
	 * Goes through the event bus, so the activity's category button follows too.
	 */
	@Override
	public void clickedHeaderCategoryWithIdentifier(String identifier) {
		for (Category category : dataManager.getCategories()) {
			if (category.getIdentifier().equals(identifier)) {
				EventBus.getDefault().post(new CurrentCategoryChangedByUserEvent(category));
				return;
			}
		}
	}

	private class IssueGridAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return displayedIssues.size();
		}

		@Override
		public Object getItem(int position) {
			return displayedIssues.get(position);
		}

		@Override
		public long getItemId(int position) {
			return displayedIssues.get(position).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View issueCell = convertView;
			if (issueCell == null) {
				issueCell = LayoutInflater.from(parent.getContext()).inflate(R.layout.issue_cell, parent, false);
			}
			final Issue issue = displayedIssues.get(position);

			ImageView coverImageView = (ImageView) issueCell.findViewById(R.id.issue_cover);
			Picasso.with(getActivity()).load(issue.getCover()).placeholder(R.drawable.cover_placeholder).into(coverImageView);
			coverImageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onIssueCoverClickedForIssue(issue);
				}
			});

			((TextView) issueCell.findViewById(R.id.issue_title)).setText(issue.getTitle());
			((TextView) issueCell.findViewById(R.id.issue_price_text_view)).setText(issue.getDescription(getActivity()));

			return issueCell;
		}
	}
}
