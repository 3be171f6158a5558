/*
 * Runs the store screen's grid. It binds to the DataManager service, takes its catalog, download
 * and unzip callbacks, and rebuilds the displayed list from the whole catalog each time something
 * changes. Filters come from event-bus events (search term, category), a broadcast that toggles
 * store and library, and the edit and delete broadcasts. Prices and purchase states flow from the
 * in-app layer through onInAppLayerItemsStatusChanged, which merges them with the SKUs unlocked in
 * the activity's preferences and writes them onto the issues and subscriptions. Everything
 * registered in onCreate is released in onDestroy; the preview dialog and the activity call back
 * into the public handlers.
 */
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
import android.graphics.Rect;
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

import com.garlano.magmanager.datastore.SubscriptionsDataStore;
import com.garlano.magmanager.depedencylookup.ServiceProvider;
import com.garlano.magmanager.interfaces.IssueDownloadHandler;
import com.garlano.magmanager.interfaces.IssueUIHandler;
import com.garlano.magmanager.interfaces.IssueUncompressHandler;
import com.garlano.magmanager.interfaces.MagazineChangesHandler;
import com.garlano.magmanager.interfaces.MainActivityInterface;
import com.garlano.magmanager.library.R;
import com.garlano.magmanager.model.Category;
import com.garlano.magmanager.model.DataStatus;
import com.garlano.magmanager.model.DocumentStatus;
import com.garlano.magmanager.model.Issue;
import com.garlano.magmanager.model.IssueSampleLockManager;
import com.garlano.magmanager.model.ItemStatus;
import com.garlano.magmanager.model.Magazine;
import com.garlano.magmanager.model.MagazineHeadersDisplayer;
import com.garlano.magmanager.model.PurchasableItem;
import com.garlano.magmanager.model.Subscription;
import com.garlano.magmanager.otto.events.CurrentCategoryChangedByUserEvent;
import com.garlano.magmanager.otto.events.CurrentLanguageChangedByUserEvent;
import com.garlano.magmanager.otto.events.CurrentLanguageUpdatedEvent;
import com.garlano.magmanager.otto.events.IssueBoughEvent;
import com.garlano.magmanager.otto.events.PricesUpdatedEvent;
import com.garlano.magmanager.otto.events.SearchTermChangedByUserEvent;
import com.garlano.magmanager.purchases.InAppLayer;
import com.garlano.magmanager.purchases.InAppLayerException;
import com.garlano.magmanager.purchases.InAppLayerImplFactory;
import com.garlano.magmanager.purchases.InAppLayerItem;
import com.garlano.magmanager.purchases.InAppLayerListener;
import com.garlano.magmanager.purchases.PurchaseManager;
import com.garlano.magmanager.services.DataManager;
import com.garlano.magmanager.tracking.EventTracker;
import com.garlano.magmanager.util.GlobalSettings;
import com.garlano.magmanager.util.LanguageUtil;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The store's grid: the issues of the DataManager's catalog that match the search term and the
 * current category, or in library mode the ones downloaded or on their way. Also shows the
 * catalog's headers. It holds the in-app layer: it is the store's PurchaseManager and copies the
 * layer's prices and states onto the issues and subscriptions.
 */
public class StoreIssueGridFragment extends Fragment implements IssueUIHandler, MagazineChangesHandler,
		MagazineHeadersDisplayer.MagazineHeadersDisplayerDelegate, PurchaseManager, InAppLayerListener,
		IssueDownloadHandler, IssueUncompressHandler {

	/**
	 * Preferences key for the set of SKUs unlocked through unlockPurchasbleItem; getUnlockedItems
	 * reads it.
	 */
	private static final String UNLOCKED_ITEMS_KEY = "unlocked_items";

	/**
	 * Null when the factory makes no layer; then every paid item ends up UNAVAILABE and purchase
	 * requests are dropped.
	 */
	private InAppLayer inAppLayer = null;

	/**
	 * Set when the service connects and cleared when it disconnects. Methods that can run earlier
	 * check it for null; magazineChanged and the header clicks use it directly, since they are
	 * reached only through the service's own callback or through headers it supplied.
	 */
	private DataManager dataManager = null;

	/**
	 * Rebuilt from scratch by updateDisplayedIssues. The adapter reads this list directly, so it
	 * changes only on that path, which ends with notifyDataSetChanged.
	 */
	private List<Issue> displayedIssues = new ArrayList<Issue>();
	private IssueGridAdapter issueGridAdapter = new IssueGridAdapter();
	private MagazineHeadersDisplayer headersDisplayer = null;

	private String searchTerm = null;
	private Category currentCategory = null;
	/**
	 * True shows the whole catalog. False is the library, which shows only issues that are
	 * downloading, unzipping or on the device.
	 */
	private boolean isInStore = true;

	/**
	 * A sample asked for before its issue was on the device; it opens when the issue is unzipped.
	 */
	private Issue sampleIssueToOpen = null;

	private final ServiceConnection dataManagerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Without a binder (no DataManager answered) the grid stays empty.
			if (service == null) {
				return;
			}
			// Registers this fragment for catalog, download and unzip callbacks before any load
			// starts, so the result of loadMagazine reaches magazineChanged.
			dataManager = ((DataManager.DataManagerBinder) service).getService();
			dataManager.setMagazineChangesHandler(StoreIssueGridFragment.this);
			dataManager.setIssueDownloadHandler(StoreIssueGridFragment.this);
			dataManager.setIssueUncompressHandler(StoreIssueGridFragment.this);
			// The started service keeps its catalog, and the issues on their way, across restarts.
			if (dataManager.getIssues().isEmpty() || dataManager.getDataStatus() != DataStatus.OK) {
				dataManager.loadMagazine();
			} else {
				magazineChanged(null);
			}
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
			// Toggles rather than sets, so the sender and this fragment both assume the store as
			// the starting state; a missed broadcast leaves them swapped.
			isInStore = !isInStore;
			updateDisplayedIssues();
		}
	};

	/**
	 * "edit" shows or hides the cells' delete buttons; "delete" removes the files of the issue
	 * whose id it carries.
	 */
	private final BroadcastReceiver editAndDeleteBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (GlobalSettings.BROADCAST_DELETE_ACTION.equals(intent.getAction())) {
				// If no catalog issue has the id, including the -1 used when the extra is missing,
				// getIssueWithId returns null and nothing is deleted.
				deleteIssueWithId(intent.getLongExtra(GlobalSettings.BROADCAST_DELETE_ID_EXTRA, -1L));
			}
			// Runs for both actions. After edit it redraws the cells, whose delete buttons read
			// GlobalSettings.isUserInEditMode; after delete it refreshes the states.
			updateDisplayedIssues();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Registered in onCreate, so events and broadcasts reach the fragment for its whole life,
		// not only while it is visible; onDestroy undoes each registration.
		EventBus.getDefault().register(this);
		getActivity().registerReceiver(storeStateChangedBroadcastReceiver, new IntentFilter("storeStatedChanged"));
		IntentFilter editAndDeleteFilter = new IntentFilter(GlobalSettings.BROADCAST_EDIT_ACTION);
		editAndDeleteFilter.addAction(GlobalSettings.BROADCAST_DELETE_ACTION);
		getActivity().registerReceiver(editAndDeleteBroadcastReceiver, editAndDeleteFilter);
		// BIND_AUTO_CREATE creates the service if needed. The catalog then arrives asynchronously
		// through onServiceConnected.
		getActivity().bindService(new Intent(getActivity(), DataManager.class), dataManagerConnection, Context.BIND_AUTO_CREATE);

		inAppLayer = InAppLayerImplFactory.makeInAppLayer();
		if (inAppLayer != null) {
			inAppLayer.setmInAppLayerListener(this);
			try {
				// A start failure is only logged, and the fragment goes on with the layer it has.
				inAppLayer.initInAppPurchasing(getActivity());
			} catch (InAppLayerException e) {
				e.printStackTrace();
			}
		}
		// Registered as the PURCHASE_MANAGER, so other screens reach the buy and unlock calls
		// through ServiceProvider; onDestroy unregisters it.
		ServiceProvider.getInstance().registerWithName(this, ServiceProvider.PURCHASE_MANAGER);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View storeView = inflater.inflate(R.layout.store, container, false);

		GridView gridView = (GridView) storeView.findViewById(R.id.magazine_store_grid_view);
		gridView.setAdapter(issueGridAdapter);
		// The activity keeps the reader's touches out of the shelf's rectangle.
		gridView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				Rect gridRect = new Rect();
				v.getGlobalVisibleRect(gridRect);
				// Sent on every layout change, so the rectangle of the grid's visible part, in
				// screen coordinates, follows rotations and resizes.
				getActivity().sendBroadcast(new Intent(GlobalSettings.ShelfViewLayoutFinishedAction).putExtra("customRect", gridRect));
			}
		});

		// Starts with no headers; magazineChanged feeds them once a catalog is loaded.
		headersDisplayer = new MagazineHeadersDisplayer((ViewGroup) storeView.findViewById(R.id.store_headers), this, getActivity());

		return storeView;
	}

	@Override
	public void onDestroy() {
		// Null when the view was never created.
		if (headersDisplayer != null) {
			headersDisplayer.stop();
		}
		if (inAppLayer != null) {
			inAppLayer.dispose();
		}
		ServiceProvider.getInstance().unregisterService(this);
		// Undoes each registration from onCreate, before super.onDestroy, while getActivity()
		// still returns the activity.
		getActivity().unbindService(dataManagerConnection);
		getActivity().unregisterReceiver(storeStateChangedBroadcastReceiver);
		getActivity().unregisterReceiver(editAndDeleteBroadcastReceiver);
		EventBus.getDefault().unregister(this);

		super.onDestroy();
	}

	/**
	 * Purchase results go to the in-app layer.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns false when there is no layer, so the caller treats the result as not handled.
		return inAppLayer != null && inAppLayer.handleActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A catalog that could not be loaded leaves the grid as it was and says so.
	 */
	@Override
	public void magazineChanged(Magazine magazine) {
		if (dataManager.getDataStatus() != DataStatus.OK) {
			// INTERNET_PROBLEM picks the internet message; any other status that is not OK picks
			// the server message.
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

		// Publishes the language and category lists of each newly loaded catalog to the event
		// bus's subscribers.
		EventBus.getDefault().post(new CurrentLanguageUpdatedEvent(dataManager.getCurrentLanguage(),
				dataManager.getOtherLanguages(), dataManager.getCategories()));

		// Applies what the layer already knows to the new catalog's items at once, then asks for
		// prices for the catalog's paid SKUs.
		onInAppLayerItemsStatusChanged();
		loadPrices();
	}

	/**
	 * Built anew on each call from the current catalog and the subscriptions store, keeping only
	 * paid items; with neither source available it returns an empty list.
	 */
	private List<PurchasableItem> getPaidItems() {
		List<PurchasableItem> items = new ArrayList<PurchasableItem>();
		if (dataManager != null) {
			items.addAll(dataManager.getIssues());
		}
		if (SubscriptionsDataStore.getInstance().getSubscriptions() != null) {
			items.addAll(SubscriptionsDataStore.getInstance().getSubscriptions());
		}
		List<PurchasableItem> paidItems = new ArrayList<PurchasableItem>();
		for (PurchasableItem item : items) {
			if (item.isPaid()) {
				paidItems.add(item);
			}
		}
		return paidItems;
	}

	private void loadPrices() {
		if (inAppLayer != null) {
			List<String> skus = new ArrayList<String>();
			for (PurchasableItem item : getPaidItems()) {
				skus.add(item.getItemSKU());
			}
			// Asks for every paid SKU in one request, possibly with an empty list.
			inAppLayer.loadPricesForItemsWithSKUs(skus);
		}
	}

	private Set<String> getUnlockedItems() {
		// Returns an empty set when nothing is stored. A set returned by SharedPreferences must
		// not be modified, which is why unlockPurchasbleItem copies it before adding.
		return getActivity().getPreferences(Context.MODE_PRIVATE).getStringSet(UNLOCKED_ITEMS_KEY, new HashSet<String>());
	}

	@Override
	public void onInAppLayerSucessfullyStarted() {
		// Asks again once the layer is up, covering a catalog that arrived before the layer was
		// ready.
		loadPrices();
	}

	@Override
	public void onInAppLayerFailedToStart() {
	}

	@Override
	public void onInAppLayerItemsAllLoaded() {
	}

	/**
	 * Items unlocked for good stay bought; without an in-app layer paid items can't be bought.
	 */
	@Override
	public void onInAppLayerItemsStatusChanged() {
		// The layer may call after the fragment has left its activity, and the preferences need
		// the activity.
		if (getActivity() == null) {
			return;
		}
		Set<String> unlockedItems = getUnlockedItems();
		for (PurchasableItem item : getPaidItems()) {
			InAppLayerItem layerItem = inAppLayer == null ? null : inAppLayer.getItemWithSKU(item.getItemSKU());
			// Precedence: a locally unlocked SKU is BOUGHT whatever the layer says, and its
			// readable price is then not refreshed.
			if (unlockedItems.contains(item.getItemSKU())) {
				item.setItemStatus(ItemStatus.BOUGHT);
			} else if (layerItem != null) {
				item.setReadablePrice(layerItem.getPriceHumanReadable());
				item.setItemStatus(layerItem.getItemStatus());
			} else if (inAppLayer == null || inAppLayer.wereItemsLoaded()) {
				item.setItemStatus(ItemStatus.UNAVAILABE);
			}
			if (item instanceof Issue && item.getItemStatus() == ItemStatus.BOUGHT) {
				// Each bought issue is unlocked, which undoes the lock set when its sample was
				// opened.
				IssueSampleLockManager.unlockIssue((Issue) item, getActivity());
			}
		}
		SubscriptionsDataStore.getInstance().setSubscriptions(SubscriptionsDataStore.getInstance().getSubscriptions());
		// Prices have arrived only once the layer has loaded its items.
		if (inAppLayer != null && inAppLayer.wereItemsLoaded()) {
			EventBus.getDefault().post(new PricesUpdatedEvent());
		}
		// Redraws the grid so the cells' price texts reflect the new statuses.
		updateDisplayedIssues();
	}

	@Override
	public void itemWasPurchasedWithSKU(String sku) {
		for (PurchasableItem item : getPaidItems()) {
			// Every matching item is checked, so a SKU shared by several items is tracked for
			// each. Anything that isn't an Issue is cast to Subscription, the only other kind
			// getPaidItems collects.
			if (sku.equals(item.getItemSKU())) {
				if (item instanceof Issue) {
					EventTracker.getSingleton().trackIssueBought((Issue) item);
					// Only records and announces the purchase; the item's status changes through
					// onInAppLayerItemsStatusChanged.
					EventBus.getDefault().post(new IssueBoughEvent((Issue) item));
				} else {
					EventTracker.getSingleton().trackSubscriptionBought((Subscription) item);
				}
			}
		}
	}

	@Override
	public void wantToPurchaseItem(PurchasableItem item) {
		if (inAppLayer != null) {
			try {
				// With no layer the request is dropped silently; errors are only logged.
				inAppLayer.startPurchaseProcessForItem(item.getItemSKU());
			} catch (InAppLayerException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Kept in the activity's preferences, so the item stays bought across restarts.
	 */
	@Override
	public void unlockPurchasbleItem(PurchasableItem item) {
		// Works on a copy of the stored set. commit writes synchronously, so the status refresh
		// right after reads the new set back.
		Set<String> unlockedItems = new HashSet<String>(getUnlockedItems());
		unlockedItems.add(item.getItemSKU());
		getActivity().getPreferences(Context.MODE_PRIVATE).edit().putStringSet(UNLOCKED_ITEMS_KEY, unlockedItems).commit();
		onInAppLayerItemsStatusChanged();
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
			// Reloads the catalog for the chosen language; the new catalog comes back through
			// magazineChanged like the first load.
			dataManager.loadMagazineForLanguage(event.getNewLanguage().getCode());
		}
	}

	private void updateDisplayedIssues() {
		// Keeps catalog order; with no service connected the grid ends empty.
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
		// Tests in order: library mode, then the search term, then the category. Both sides are
		// lowercased, so the term "ART" matches the title "Modern Art".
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
		// The activity opens the preview dialog for this issue.
		getMainActivity().previewIssue(issue);
	}

	/**
	 * Locks the issue, so it opens in sample mode until it is bought or unlocked; one that is not
	 * on the device is downloaded first and opens when unzipped.
	 */
	@Override
	public void onSampleClickedForIssue(Issue issue) {
		// Locks before reading or downloading, so the reader opens in sample mode either way.
		IssueSampleLockManager.lockIssue(issue, getActivity());
		if (issue.isReadyToBeRead()) {
			getMainActivity().startReadingBookWithIssue(issue, LanguageUtil.getDeviceLanguage());
		} else if (dataManager != null) {
			// Only one sample can wait; a second request for a download replaces the first.
			sampleIssueToOpen = issue;
			dataManager.downloadIssue(issue);
		}
	}

	/**
	 * A paid issue that is not bought is bought first; a ready one is read; otherwise it is
	 * downloaded.
	 */
	@Override
	public void onIssueActionClickedForIssue(Issue issue) {
		// A paid issue that isn't bought and has no price yet does nothing when pressed.
		if (issue.isPaid() && issue.getItemStatus() != ItemStatus.BOUGHT) {
			if (issue.isPriceAvaible()) {
				getMainActivity().showBuyOrSubscribeFragmentForIssue(issue);
			}
		} else if (issue.isReadyToBeRead()) {
			EventTracker.getSingleton().trackIssueRead(issue);
			getMainActivity().startReadingBookWithIssue(issue, LanguageUtil.getDeviceLanguage());
		} else if (issue.isAvailableToDownloadActions() && dataManager != null) {
			dataManager.downloadIssue(issue);
		}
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
						// Stores the id on the activity before the delete call, so it knows which
						// issue to delete.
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

	/**
	 * Linear search over the whole catalog; returns null when nothing matches or no service is
	 * connected.
	 */
	private Issue getIssueWithId(long issueId) {
		if (dataManager != null) {
			for (Issue issue : dataManager.getIssues()) {
				if (issue.getId() == issueId) {
					return issue;
				}
			}
		}
		return null;
	}

	private void deleteIssueWithId(long issueId) {
		Issue issue = getIssueWithId(issueId);
		if (issue != null && getActivity() != null) {
			// dataManager is not null here, because the issue was found through it.
			Toast.makeText(getActivity(), dataManager.deleteIssue(issue) ? R.string.issue_delete_success : R.string.issue_delete_failure,
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The issue is downloadable again; a sample waiting for it is dropped.
	 */
	private void onIssueDocumentFailed(long issueId) {
		// Drops the pending sample only if it is the failed issue; a sample waiting for another
		// issue stays pending.
		if (sampleIssueToOpen != null && sampleIssueToOpen.getId() == issueId) {
			sampleIssueToOpen = null;
		}
		if (getActivity() != null) {
			Toast.makeText(getActivity(), R.string.content_failure, Toast.LENGTH_LONG).show();
		}
		updateDisplayedIssues();
	}

	@Override
	public void onDownloadQueued(long issueId) {
		updateDisplayedIssues();
	}

	@Override
	public void onDownloadStarted(long issueId) {
		updateDisplayedIssues();
	}

	@Override
	public void postDownloadProgress(int progress, long issueId) {
		// Redraws the whole grid on each report and does not use the progress value.
		updateDisplayedIssues();
	}

	@Override
	public void onDownloadFinished(long issueId) {
		updateDisplayedIssues();
	}

	@Override
	public void onDownloadFailed(long issueId) {
		onIssueDocumentFailed(issueId);
	}

	@Override
	public void onDownloadCancelled(long issueId) {
		updateDisplayedIssues();
	}

	@Override
	public void onDownloadNotStartedDueToNoInternet(long issueId) {
		onIssueDocumentFailed(issueId);
	}

	@Override
	public void onUncompressStarted(long issueId) {
		updateDisplayedIssues();
	}

	@Override
	public void onUncompressFinished(long issueId) {
		// Opens only the pending sample whose id matches and then clears it, so later unzips don't
		// reopen it. If the fragment has no activity, the sample stays pending.
		if (sampleIssueToOpen != null && sampleIssueToOpen.getId() == issueId && getActivity() != null) {
			getMainActivity().startReadingBookWithIssue(sampleIssueToOpen, LanguageUtil.getDeviceLanguage());
			sampleIssueToOpen = null;
		}
		updateDisplayedIssues();
	}

	@Override
	public void onUncompressFailed(long issueId) {
		onIssueDocumentFailed(issueId);
	}

	@Override
	public void onUncompressNotStartedDueToCongestion(long issueId) {
		// Congestion is handled like a failed unzip: toast, drop the pending sample, redraw.
		onIssueDocumentFailed(issueId);
	}

	@Override
	public void clickedHeaderIssueWithIdentifier(String identifier) {
		for (Issue issue : dataManager.getIssues()) {
			// Header identifiers are issue ids written as decimal strings, so "42" matches id 42;
			// the first match wins.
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
		// The first category whose identifier matches wins; an unknown identifier does nothing.
		for (Category category : dataManager.getCategories()) {
			if (category.getIdentifier().equals(identifier)) {
				EventBus.getDefault().post(new CurrentCategoryChangedByUserEvent(category));
				return;
			}
		}
	}

	/**
	 * Reads displayedIssues directly, so its count and items always follow the last
	 * updateDisplayedIssues.
	 */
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
			// Reuses a recycled cell when there is one. Every field, visibility and listener is
			// set again below, so nothing from its previous issue stays.
			if (issueCell == null) {
				issueCell = LayoutInflater.from(parent.getContext()).inflate(R.layout.issue_cell, parent, false);
			}
			final Issue issue = displayedIssues.get(position);

			ImageView coverImageView = (ImageView) issueCell.findViewById(R.id.issue_cover);
			// Picasso drops an earlier load into the same ImageView, so a recycled cell doesn't
			// end up with the old cover.
			Picasso.with(getActivity()).load(issue.getCover()).placeholder(R.drawable.cover_placeholder).into(coverImageView);
			coverImageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onIssueCoverClickedForIssue(issue);
				}
			});

			((TextView) issueCell.findViewById(R.id.issue_title)).setText(issue.getTitle());
			((TextView) issueCell.findViewById(R.id.issue_price_text_view)).setText(issue.isReadyToBeRead()
					? getString(R.string.read) : issue.getDescription(getActivity()));

			// The downloader does not report how far it is, so the download bar only runs.
			DocumentStatus documentStatus = issue.getDocumentStatus();
			issueCell.findViewById(R.id.issue_progress_bar).setVisibility(documentStatus == DocumentStatus.QUEUED
					|| documentStatus == DocumentStatus.DOWNLOADING ? View.VISIBLE : View.GONE);
			// COMPRESSED counts as unzipping too, so the unzip bar shows from the end of the
			// download until extraction is done.
			issueCell.findViewById(R.id.issue_cell_unzip_progress).setVisibility(documentStatus == DocumentStatus.COMPRESSED
					|| documentStatus == DocumentStatus.UNCOMPRESSING ? View.VISIBLE : View.GONE);

			View deleteView = issueCell.findViewById(R.id.issue_cell_delete_image_view);
			// The delete button needs both edit mode and a deletable issue.
			deleteView.setVisibility(GlobalSettings.isUserInEditMode && issue.canBeDeleted() ? View.VISIBLE : View.GONE);
			deleteView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onDeleteClickedForIssue(issue);
				}
			});

			return issueCell;
		}
	}
}
