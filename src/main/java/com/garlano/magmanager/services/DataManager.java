/*
 * Loads the store's catalog for a language through JSONRequester and builds the magazine,
 * languages, categories, headers and issues from it; the subscriptions go to
 * SubscriptionsDataStore. Every load ends in notifyMagazineChanged, successful or not, and
 * getDataStatus tells the outcomes apart. Issues move through DocumentStatus as their documents
 * are handled: downloadIssue goes from AVAILABLE to QUEUED and DOWNLOADING, and the downloader's
 * callbacks lead to COMPRESSED and IssueUncompressTask, which ends in READY or back at AVAILABLE.
 * Handlers are told of each step only while they are still alive.
 */
package com.garlano.magmanager.services;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;
import android.util.MalformedJsonException;

import com.garlano.magmanager.datastore.SubscriptionsDataStore;
import com.garlano.magmanager.interfaces.IssueDownloadHandler;
import com.garlano.magmanager.interfaces.IssueUncompressHandler;
import com.garlano.magmanager.interfaces.MagazineChangesHandler;
import com.garlano.magmanager.model.Category;
import com.garlano.magmanager.model.DataStatus;
import com.garlano.magmanager.model.DocumentStatus;
import com.garlano.magmanager.model.Issue;
import com.garlano.magmanager.model.Language;
import com.garlano.magmanager.model.Magazine;
import com.garlano.magmanager.model.MagazineHeader;
import com.garlano.magmanager.model.Pack;
import com.garlano.magmanager.model.Sample;
import com.garlano.magmanager.model.Subscription;
import com.garlano.magmanager.tracking.EventTracker;
import com.garlano.magmanager.util.FileUtils;
import com.garlano.magmanager.util.JSONRequester;
import com.garlano.magmanager.util.LanguageUtil;
import com.garlano.magmanager.util.SimpleDownloader;
import com.garlano.magmanager.util.TargetSettingsUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Keeps the store's model: the catalog of the current language, loaded from the content server
 * with JSONRequester. The store starts it; the grid binds to it, registers as its
 * MagazineChangesHandler and reads the model after each change. It also downloads and unzips the
 * issues' documents, and deletes them.
 */
public class DataManager extends Service implements JSONRequester.JSONRequesterListener, SimpleDownloader.SimpleDownloaderListener {

	private final String TAG = "DataManager";

	/**
	 * The same binder is returned to every client, and it hands back this service itself.
	 */
	private final IBinder binder = new DataManagerBinder();

	/**
	 * These are weak references, so the service doesn't keep a closed screen alive; once a handler
	 * is collected, its callbacks are skipped.
	 */
	private WeakReference<MagazineChangesHandler> magazineChangesHandler = null;
	private WeakReference<IssueDownloadHandler> issueDownloadHandler = null;
	private WeakReference<IssueUncompressHandler> issueUncompressHandler = null;

	/**
	 * The issues whose documents are on their way, by the local file they are downloaded to.
	 */
	private Map<String, Issue> downloadingIssues = new HashMap<String, Issue>();

	/**
	 * The device language until the user picks another.
	 */
	private String currentLanguageCode = LanguageUtil.getDeviceLanguage();
	/**
	 * Becomes the current language when its catalog has arrived.
	 */
	private String requestedLanguageCode = null;

	private DataStatus dataStatus = DataStatus.OK;
	private Magazine magazine = null;
	private List<Issue> issues = new ArrayList<Issue>();
	private List<MagazineHeader> headers = new ArrayList<MagazineHeader>();
	private List<Language> languages = new ArrayList<Language>();
	private List<Category> categories = new ArrayList<Category>();

	public class DataManagerBinder extends Binder {
		public DataManager getService() {
			return DataManager.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * Started and bound: it keeps running while the store is away.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	public void setMagazineChangesHandler(MagazineChangesHandler handler) {
		magazineChangesHandler = new WeakReference<MagazineChangesHandler>(handler);
	}

	public void setIssueDownloadHandler(IssueDownloadHandler handler) {
		issueDownloadHandler = new WeakReference<IssueDownloadHandler>(handler);
	}

	public void setIssueUncompressHandler(IssueUncompressHandler handler) {
		issueUncompressHandler = new WeakReference<IssueUncompressHandler>(handler);
	}

	public void loadMagazine() {
		loadMagazineForLanguage(currentLanguageCode);
	}

	/**
	 * The model and the current language change when the answer arrives; a failed request keeps
	 * both.
	 */
	public void loadMagazineForLanguage(String languageCode) {
		// Only the latest requested code is remembered, and it is the one applied when an answer
		// is read.
		requestedLanguageCode = languageCode;
		JSONRequester.instance().requestJSON(this, getMagazineURL(languageCode), this);
	}

	/**
	 * For example json/1/1/en.json for magazine 1, JSON version 1, English.
	 */
	private String getMagazineURL(String languageCode) {
		return TargetSettingsUtils.CONTENT_SERVER_URL + "json/" + TargetSettingsUtils.MAGAZINE_ID + "/"
				+ TargetSettingsUtils.JSON_VERSION + "/" + languageCode + ".json";
	}

	@Override
	public void onRequestFinished(String requestedURL, JSONObject responseJSON) {
		try {
			buildModelFromJSON(responseJSON);
			// The language switches only after the whole catalog has been read without error.
			currentLanguageCode = requestedLanguageCode;
			dataStatus = DataStatus.OK;
		} catch (Exception e) {
			// The model in place is kept when the answer can't be read.
			Log.e(TAG, "catalog not readable: " + requestedURL, e);
			dataStatus = DataStatus.SERVER_RESPONSE_PROBLEM;
		}
		// Sent in both branches, with the magazine in place, which stays null until a first
		// catalog has been read.
		notifyMagazineChanged();
	}

	@Override
	public void onRequestFailed(String requestedURL) {
		Log.e(TAG, "catalog not loaded: " + requestedURL);
		// A failed request is reported as a connection problem, while an unreadable answer is a
		// server problem; in both cases the model is left as it was.
		dataStatus = DataStatus.INTERNET_PROBLEM;
		notifyMagazineChanged();
	}

	private void notifyMagazineChanged() {
		if (magazineChangesHandler != null && magazineChangesHandler.get() != null) {
			magazineChangesHandler.get().magazineChanged(magazine);
		}
	}

	private void buildModelFromJSON(JSONObject catalog) throws JSONException, MalformedJsonException {
		// magazine, languages and issues are required, so a catalog without them is rejected;
		// categories, headers and subscriptions may be absent and then give empty lists.
		JSONObject magazineJSON = catalog.getJSONObject("magazine");
		Magazine newMagazine = new Magazine(magazineJSON.getLong("id"));
		newMagazine.setName(magazineJSON.optString("name"));

		List<Language> newLanguages = new ArrayList<Language>();
		JSONArray languagesJSON = catalog.getJSONArray("languages");
		for (int i = 0; i < languagesJSON.length(); i++) {
			JSONObject languageJSON = languagesJSON.getJSONObject(i);
			// native_name and code are required for each language; icon may be missing or null.
			newLanguages.add(new Language(languageJSON.getString("native_name"), languageJSON.getString("code"),
					getURLOrNull(languageJSON, "icon")));
		}

		List<Category> newCategories = new ArrayList<Category>();
		JSONArray categoriesJSON = catalog.optJSONArray("categories");
		for (int i = 0; categoriesJSON != null && i < categoriesJSON.length(); i++) {
			JSONObject categoryJSON = categoriesJSON.getJSONObject(i);
			newCategories.add(new Category(categoryJSON.getString("identifier"), categoryJSON.getString("name"),
					categoryJSON.optBoolean("default")));
		}

		List<MagazineHeader> newHeaders = new ArrayList<MagazineHeader>();
		JSONArray headersJSON = catalog.optJSONArray("headers");
		for (int i = 0; headersJSON != null && i < headersJSON.length(); i++) {
			JSONObject headerJSON = headersJSON.getJSONObject(i);
			// The header's image is rewritten in place to its full address before MagazineHeader
			// reads the object.
			headerJSON.put("image", getURL(headerJSON.getString("image")));
			newHeaders.add(new MagazineHeader(headerJSON));
		}

		List<Subscription> newSubscriptions = new ArrayList<Subscription>();
		JSONArray subscriptionsJSON = catalog.optJSONArray("subscriptions");
		for (int i = 0; subscriptionsJSON != null && i < subscriptionsJSON.length(); i++) {
			JSONObject subscriptionJSON = subscriptionsJSON.getJSONObject(i);
			newSubscriptions.add(new Subscription(subscriptionJSON.getLong("id"), subscriptionJSON.getString("title"),
					subscriptionJSON.has("duration") ? subscriptionJSON.getInt("duration") : null,
					subscriptionJSON.getString("sku")));
		}

		String sampleFinishedMessage = getStringOrNull(catalog, "sample_finished_message");
		List<Issue> newIssues = new ArrayList<Issue>();
		JSONArray issuesJSON = catalog.getJSONArray("issues");
		for (int i = 0; i < issuesJSON.length(); i++) {
			newIssues.add(buildIssueFromJSON(issuesJSON.getJSONObject(i), sampleFinishedMessage));
		}

		// The new parts are built in locals and swapped in only here, after every read has
		// succeeded, so a catalog that fails anywhere leaves the previous model whole.
		magazine = newMagazine;
		languages = newLanguages;
		categories = newCategories;
		headers = newHeaders;
		issues = newIssues;
		// The service doesn't keep the subscriptions; SubscriptionsDataStore receives them last.
		SubscriptionsDataStore.getInstance().setSubscriptions(newSubscriptions);
	}

	private Issue buildIssueFromJSON(JSONObject issueJSON, String sampleFinishedMessage) throws JSONException {
		List<String> categoriesIdentifiers = new ArrayList<String>();
		JSONArray categoriesJSON = issueJSON.optJSONArray("categories");
		for (int i = 0; categoriesJSON != null && i < categoriesJSON.length(); i++) {
			categoriesIdentifiers.add(categoriesJSON.getString(i));
		}
		JSONObject sampleJSON = issueJSON.optJSONObject("sample");

		// id, name and title are required; sku falls back to an empty string through optString,
		// and the other text and address fields are null when missing.
		Issue issue = new Issue(issueJSON.getLong("id"), issueJSON.getString("name"), issueJSON.getString("title"),
				getURLOrNull(issueJSON, "cover"), getURLOrNull(issueJSON, "document"),
				getDateOrNull(issueJSON, "publication_date"), issueJSON.optString("sku"),
				getStringOrNull(issueJSON, "preview_text"), getURLOrNull(issueJSON, "preview_cover"),
				categoriesIdentifiers, sampleJSON != null ? new Sample(sampleJSON, sampleFinishedMessage) : null,
				new Pack(issueJSON), getURLOrNull(issueJSON, "ar_xml"), getURLOrNull(issueJSON, "ar_dat"),
				getURLOrNull(issueJSON, "ar_ref_img"), getStringOrNull(issueJSON, "ar_description"));

		// An issue whose document was unzipped before is ready to be read again.
		issue.setDocumentStatus(FileUtils.getIssueUnzippedPath(issue, this).exists() ? DocumentStatus.READY : DocumentStatus.AVAILABLE);
		return issue;
	}

	private String getStringOrNull(JSONObject json, String key) {
		// isNull is true both for a missing key and for a JSON null, so either gives null; any
		// other value comes back as text.
		return json.isNull(key) ? null : json.optString(key);
	}

	/**
	 * The catalog names its files relative to the content server, e.g. covers/1.png.
	 */
	private String getURLOrNull(JSONObject json, String key) throws JSONException {
		String path = getStringOrNull(json, key);
		return path == null ? null : getURL(path);
	}

	private String getURL(String path) throws JSONException {
		try {
			// Resolves the path against the content server as a link in a page would be: a
			// relative path is joined after the server address's last slash, and a full address in
			// the catalog is kept as given.
			return new URL(new URL(TargetSettingsUtils.CONTENT_SERVER_URL), path).toString();
		} catch (MalformedURLException e) {
			// A bad address fails the whole catalog through buildModelFromJSON's JSONException.
			throw new JSONException("bad address: " + path);
		}
	}

	private Date getDateOrNull(JSONObject json, String key) throws JSONException {
		String date = getStringOrNull(json, key);
		if (date == null) {
			return null;
		}
		try {
			// Text that doesn't begin in the yyyy-MM-dd form fails the whole catalog; the date is
			// read in the device's time zone.
			return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date);
		} catch (ParseException e) {
			throw new JSONException("bad date under " + key + ": " + date);
		}
	}

	public DataStatus getDataStatus() {
		return dataStatus;
	}

	public List<Issue> getIssues() {
		// Returns the live list; a reload assigns a new list rather than changing this one, so a
		// caller holding it keeps the old catalog until it asks again.
		return issues;
	}

	public List<MagazineHeader> getHeaders() {
		return headers;
	}

	public List<Category> getCategories() {
		return categories;
	}

	/**
	 * Null until a catalog that lists the current language has arrived.
	 */
	public Language getCurrentLanguage() {
		// Matched by code against the languages of the last catalog read.
		for (Language language : languages) {
			if (language.getCode().equals(currentLanguageCode)) {
				return language;
			}
		}
		return null;
	}

	public List<Language> getOtherLanguages() {
		// Builds a new list on each call; when the current code isn't listed, every language is
		// returned.
		List<Language> otherLanguages = new ArrayList<Language>();
		for (Language language : languages) {
			if (!language.getCode().equals(currentLanguageCode)) {
				otherLanguages.add(language);
			}
		}
		return otherLanguages;
	}

	private IssueDownloadHandler getIssueDownloadHandler() {
		return issueDownloadHandler == null ? null : issueDownloadHandler.get();
	}

	private IssueUncompressHandler getIssueUncompressHandler() {
		return issueUncompressHandler == null ? null : issueUncompressHandler.get();
	}

	/**
	 * Downloads the issue's document into the issue's folder with the content credentials, then
	 * unzips it to its unzipped folder. Only an issue that is neither on the device nor on its way
	 * is downloaded.
	 */
	public void downloadIssue(Issue issue) {
		// QUEUED, DOWNLOADING, COMPRESSED, UNCOMPRESSING and READY issues are skipped, so a second
		// tap doesn't start a second download; issues without a document address are skipped too.
		if (issue.getDocumentStatus() != DocumentStatus.AVAILABLE || issue.getDocument() == null) {
			return;
		}
		// This path is also the key of downloadingIssues, so it must be the same text the
		// downloader passes back as localURL.
		String localPath = new File(FileUtils.getIssuePath(issue, this), "document" + issue.getFileType()).getAbsolutePath();
		downloadingIssues.put(localPath, issue);
		EventTracker.getSingleton().trackIssueDownload(issue);

		// The handler hears of the queueing and then of the start, and the status is set before
		// each notice.
		issue.setDocumentStatus(DocumentStatus.QUEUED);
		if (getIssueDownloadHandler() != null) {
			getIssueDownloadHandler().onDownloadQueued(issue.getId());
		}
		SimpleDownloader.instance().downloadFile(this, issue.getDocument(), localPath, issue, this);
		issue.setDocumentStatus(DocumentStatus.DOWNLOADING);
		if (getIssueDownloadHandler() != null) {
			getIssueDownloadHandler().onDownloadStarted(issue.getId());
		}
	}

	@Override
	public void onDownloadFinished(String urlToFile, String localURL) {
		// Removal comes first, so an unknown path or a repeated callback does nothing further.
		Issue issue = downloadingIssues.remove(localURL);
		if (issue == null) {
			return;
		}
		issue.setDocumentStatus(DocumentStatus.COMPRESSED);
		if (getIssueDownloadHandler() != null) {
			getIssueDownloadHandler().onDownloadFinished(issue.getId());
		}
		// Runs on the shared thread pool, so several issues can unzip at once instead of waiting
		// in AsyncTask's single serial queue.
		new IssueUncompressTask(issue, new File(localURL)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public void onDownloadFailed(String urlToFile, String localURL) {
		Log.e(TAG, "document not downloaded: " + urlToFile);
		Issue issue = downloadingIssues.remove(localURL);
		if (issue == null) {
			return;
		}
		issue.setDocumentStatus(DocumentStatus.AVAILABLE);
		if (getIssueDownloadHandler() != null) {
			getIssueDownloadHandler().onDownloadFailed(issue.getId());
		}
	}

	/**
	 * Unzips into a folder beside the unzipped one and renames it when complete, so a broken
	 * archive never leaves an unzipped folder that would read as READY. The archive goes either
	 * way.
	 */
	private class IssueUncompressTask extends AsyncTask<Void, Void, Boolean> {

		private final Issue issue;
		private final File archive;

		IssueUncompressTask(Issue issue, File archive) {
			this.issue = issue;
			this.archive = archive;
		}

		@Override
		protected void onPreExecute() {
			// Runs on the main thread before doInBackground, so the status changes before any
			// unzipping starts.
			issue.setDocumentStatus(DocumentStatus.UNCOMPRESSING);
			if (getIssueUncompressHandler() != null) {
				getIssueUncompressHandler().onUncompressStarted(issue.getId());
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			File unzippedPath = FileUtils.getIssueUnzippedPath(issue, DataManager.this);
			File unzippingPath = new File(unzippedPath.getParentFile(), "unzipping");
			try {
				deleteRecursively(unzippingPath);
				unzip(archive, unzippingPath);
				// The old unzipped folder is removed only after the new one is complete, and the
				// rename's result decides success.
				deleteRecursively(unzippedPath);
				return unzippingPath.renameTo(unzippedPath);
			} catch (IOException e) {
				Log.e(TAG, "document not unzipped: " + archive, e);
				// Only the partial output is removed; the old unzipped folder hasn't been touched
				// at this point and stays.
				deleteRecursively(unzippingPath);
				return false;
			} finally {
				// The archive is deleted in every outcome, so an issue whose unzip failed must be
				// downloaded again.
				archive.delete();
			}
		}

		@Override
		protected void onPostExecute(Boolean unzipped) {
			// Runs on the main thread; a failure returns the issue to AVAILABLE so it can be
			// downloaded again.
			issue.setDocumentStatus(unzipped ? DocumentStatus.READY : DocumentStatus.AVAILABLE);
			if (getIssueUncompressHandler() != null) {
				if (unzipped) {
					getIssueUncompressHandler().onUncompressFinished(issue.getId());
				} else {
					getIssueUncompressHandler().onUncompressFailed(issue.getId());
				}
			}
		}
	}

	/**
	 * An archive without entries, or with an entry that points outside the folder, is broken.
	 */
	private static void unzip(File archive, File folder) throws IOException {
		// The trailing separator stops a sibling whose name only starts the same, such as
		// unzipping2 beside unzipping, from passing the prefix test.
		String folderPath = folder.getCanonicalPath() + File.separator;
		int entries = 0;
		try (ZipInputStream zip = new ZipInputStream(new FileInputStream(archive))) {
			byte[] buffer = new byte[8192];
			for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
				File file = new File(folder, entry.getName());
				// Canonical paths resolve .. and links, so an entry named ../x lands beside the
				// folder and fails here.
				if (!file.getCanonicalPath().startsWith(folderPath)) {
					throw new IOException("entry outside the archive's folder: " + entry.getName());
				}
				entries++;
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				// An archive may list a file without listing its folders, so the parent folders
				// are made here.
				file.getParentFile().mkdirs();
				try (OutputStream out = new FileOutputStream(file)) {
					// Copies 8 KB at a time until read returns -1 at the end of the current entry.
					for (int count = zip.read(buffer); count != -1; count = zip.read(buffer)) {
						out.write(buffer, 0, count);
					}
				}
			}
		}
		// ZipInputStream reports no entries for data that isn't a zip, so that case lands here as
		// well.
		if (entries == 0) {
			throw new IOException("not an archive or empty: " + archive);
		}
	}

	/**
	 * Removes all the issue's files (document and aux data); it can then be downloaded again.
	 * False when some file could not be removed, and the issue stays as the files left it.
	 */
	public boolean deleteIssue(Issue issue) {
		EventTracker.getSingleton().trackIssueDelete(issue);
		boolean deleted = deleteRecursively(FileUtils.getIssuePath(issue, this));
		// The status follows what is left on disk: if the unzipped folder survived, the issue is
		// still READY.
		issue.setDocumentStatus(FileUtils.getIssueUnzippedPath(issue, this).exists() ? DocumentStatus.READY : DocumentStatus.AVAILABLE);
		return deleted;
	}

	private static boolean deleteRecursively(File file) {
		// listFiles is null for a plain file or a missing one, which then has no children to
		// clear.
		File[] children = file.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			deleteRecursively(children[i]);
		}
		// Children go first, since a folder must be empty to be deleted; only this file's own
		// removal decides the result, and a file that is already gone counts as removed.
		return !file.exists() || file.delete();
	}
}
