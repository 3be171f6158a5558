/*
 * Dialog where the user types an unlock code for one issue, and a remote JSON request checks that
 * code. A click on the unlock button switches to loading mode, builds the request URL and calls
 * JSONRequester with this fragment as the listener. onRequestFinished or onRequestFailed then
 * restores the action area. A true result unlocks the issue through PurchaseManager, closes the
 * dialog and asks the activity to show the success page; anything else shows an error line.
 */
package com.garlano.magmanager.ui.fragment;

import android.app.DialogFragment;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garlano.magmanager.depedencylookup.ServiceProvider;
import com.garlano.magmanager.interfaces.MainActivityInterface;
import com.garlano.magmanager.library.R;
import com.garlano.magmanager.model.Issue;
import com.garlano.magmanager.purchases.PurchaseManager;
import com.garlano.magmanager.util.DeviceUtils;
import com.garlano.magmanager.util.JSONRequester;
import com.garlano.magmanager.util.TargetSettingsUtils;
import com.garlano.magmanager.util.UIUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Questo fragment viene usato per mostrare lo sblocco con codice
 * 
 * 
 */
public class CodeUnlockFragment extends DialogFragment implements JSONRequester.JSONRequesterListener {

	private View actionAreaView;
	private TextView unlockButton;
	private EditText unlockCodeEditText;
	private TextView unlockStatusTextView;
	private ProgressBar progressBar;
	/**
	 * Set only by the constructor; used for the URL path and for the unlock.
	 */
	private Issue issue;

	public CodeUnlockFragment(Issue issue) {
		super();
		this.issue = issue;
	}

	private void tryToUnlockIssueWithCode(String code) {
		enterLoadingMode();

		JSONRequester.instance().requestJSON(getActivity(), getIssueUnlockURL(code), this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// change background style
		setStyle(STYLE_NO_TITLE, R.style.TransparentBackgroundDialog);
	}
	
	/**
	 * Hides the status line too, so a message from a previous attempt is cleared while the request
	 * runs.
	 */
	private void enterLoadingMode() {
		actionAreaView.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
		unlockStatusTextView.setVisibility(View.GONE);
	}

	private String getIssueUnlockURL(String code) {
		// The URL is the unlock base, the issue id and the code as typed, followed by device_id
		// and device_model query values. Only those query values pass through URLEncoder, which
		// turns the space between manufacturer and model into a plus sign.
		String baseURL = TargetSettingsUtils.UNLOCK_CODES_URL + this.issue.getId() + "/" + code;

		String deviceID = DeviceUtils.getDeviceID(getActivity());
		String deviceModel = Build.MANUFACTURER + " " + Build.MODEL;

		try {
			baseURL += "?device_id=" + URLEncoder.encode(deviceID, "UTF-8");
			baseURL += "&device_model=" + URLEncoder.encode(deviceModel, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return baseURL;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View unlockView = inflater.inflate(R.layout.unlock_code, container, false);

		try {
			unlockButton = (TextView) unlockView.findViewById(R.id.unlock_code_button);
			unlockButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Reads the edit text at click time, so it does not matter that this field is
					// looked up after the listener is attached.
					tryToUnlockIssueWithCode(unlockCodeEditText.getText().toString());
				}
			});
		} catch (Exception e) {
		}

		try {
			unlockCodeEditText = (EditText) unlockView.findViewById(R.id.unlock_code_edit_text);
		} catch (Exception e) {
		}

		try {
			unlockStatusTextView = (TextView) unlockView.findViewById(R.id.unlock_code_status_text);
		} catch (Exception e) {
		}

		try {
			progressBar = (ProgressBar) unlockView.findViewById(R.id.unlock_code_progress_bar);
		} catch (Exception e) {
		}

		try {
			actionAreaView = unlockView.findViewById(R.id.unlock_code_action_area);
		} catch (Exception e) {
		}

		return unlockView;
	}

	@Override
	public void onRequestFinished(String remoteURL, JSONObject response) {
		stopLoadingMode();

		// A missing or false result key counts as an incorrect code.
		if (response.optBoolean("result", false) == true) {
			unlockCodeIsCorrect();
		} else {
			unlockCodeIsIncorrect();
		}
	}

	/**
	 * Leaves the status line alone; the outcome handlers decide whether to show it.
	 */
	private void stopLoadingMode() {
		actionAreaView.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
	}

	private void unlockCodeIsIncorrect() {
		unlockStatusTextView.setVisibility(View.VISIBLE);
		unlockStatusTextView.setText(R.string.unlock_status_incorrect_code);
	}

	private void unlockCodeIsCorrect() {
		unlockIssue();
	}

	@Override
	public void onResume() {
		super.onResume();

		Point size = UIUtils.getWindowSize(getActivity());
		int windowWidth = size.x;
		int windowHeight = size.y;

		// Uses 70% of the window width and 60% of its height, e.g. 1000x800 gives 700x480.
		this.getDialog().getWindow().setLayout((int) (windowWidth * 0.7f), (int) (windowHeight * 0.6f));
	}

	@Override
	public void onRequestFailed(String remoteURL) {
		stopLoadingMode();

		unlockStatusTextView.setVisibility(View.VISIBLE);
		unlockStatusTextView.setText(R.string.unable_to_unlock_the_book_please_try_again_later);
	}

	private void unlockIssue() {
		PurchaseManager purchaseManager = (PurchaseManager) ServiceProvider.getInstance().getServiceWithName(ServiceProvider.PURCHASE_MANAGER);
		// Records the unlock before the dialog closes; the host activity must implement
		// MainActivityInterface for the success page call that follows.
		purchaseManager.unlockPurchasbleItem(this.issue);

		// Dismissed first: the dialog sits on the back stack, and popping it after the success
		// page was added would pop that page too.
		this.dismiss();

		((MainActivityInterface) getActivity()).showUnlockSuccedeedWebViewForIssue(issue);
	}
}
