/*
 * Previews one issue in a dialog and passes each button press to the grid fragment held through
 * the weak reference. The caller sets the issue and the handler before the dialog is shown,
 * because every click reads the handler. onCreate dismisses the dialog when no issue was set, and
 * onCreateView then builds no view. The issue's state is read once, when the view is built, so the
 * labels and the visible buttons show it as it was then. The grid fragment decides what each
 * action does; sample and delete presses also close the dialog, while action and unlock presses
 * leave it open.
 */
package com.garlano.magmanager.ui.fragment;

import android.app.DialogFragment;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlano.magmanager.library.R;
import com.garlano.magmanager.model.Issue;
import com.garlano.magmanager.model.ItemStatus;
import com.garlano.magmanager.util.UIUtils;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;

/**
 * Shows one issue: cover, title, description, price or action, and its sample, unlock and delete
 * buttons. The buttons go to the grid fragment the activity hands over.
 */
public class PreviewIssueFragment extends DialogFragment {

	private Issue issueToPreview = null;

	/**
	 * Held weakly, so the preview never keeps the grid fragment alive.
	 */
	private WeakReference<StoreIssueGridFragment> issueControllerHandler = null;

	public void setIssueToPreview(Issue issue) {
		issueToPreview = issue;
	}

	public void setIssueControllerHandler(WeakReference<StoreIssueGridFragment> handler) {
		issueControllerHandler = handler;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setStyle(STYLE_NO_TITLE, R.style.TransparentBackgroundDialog);
		// Re-created after a restart, the preview has no issue to show and closes.
		if (issueToPreview == null) {
			dismiss();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		Point size = UIUtils.getWindowSize(getActivity());
		// Sizes the dialog to 70% of the window's width and 80% of its height, so a 1280x800
		// window gives 896x640. It runs on every resume, so the size follows the window again
		// after a rotation.
		this.getDialog().getWindow().setLayout((int) (size.x * 0.7f), (int) (size.y * 0.8f));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (issueToPreview == null) {
			// onCreate has already asked for a dismiss, so no view is built for a missing issue.
			return null;
		}
		View previewView = inflater.inflate(R.layout.issue_preview, container, false);
		final Issue issue = issueToPreview;

		ImageView coverImageView = (ImageView) previewView.findViewById(R.id.issue_preview_cover_image_view);
		// Uses the preview cover when the issue has one and the grid cover otherwise; the
		// placeholder shows until the image arrives.
		Picasso.with(getActivity()).load(issue.getPreviewCover() != null ? issue.getPreviewCover() : issue.getCover())
				.placeholder(R.drawable.cover_placeholder).into(coverImageView);

		((TextView) previewView.findViewById(R.id.issue_preview_title_text_view)).setText(issue.getTitle());
		((TextView) previewView.findViewById(R.id.issue_preview_description_text_view)).setText(issue.getPreviewText());

		TextView priceAndActionTextView = (TextView) previewView.findViewById(R.id.issue_preview_price_and_action_text_view);
		priceAndActionTextView.setText(getActionText(issue));
		priceAndActionTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The grid fragment may already be gone, and then the press does nothing; every
				// listener below checks get() before calling it.
				if (issueControllerHandler.get() != null) {
					issueControllerHandler.get().onIssueActionClickedForIssue(issue);
				}
			}
		});

		// Locked means paid and not yet bought. A free issue is never locked, so its sample and
		// unlock buttons stay hidden; a paid issue with status BOUGHT is not locked either.
		boolean isLocked = issue.isPaid() && issue.getItemStatus() != ItemStatus.BOUGHT;

		TextView sampleTextView = (TextView) previewView.findViewById(R.id.issue_preview_sample_text_view);
		// The sample button needs both a locked issue and an available sample.
		sampleTextView.setVisibility(isLocked && issue.isSampleAvailable() ? View.VISIBLE : View.GONE);
		sampleTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (issueControllerHandler.get() != null) {
					issueControllerHandler.get().onSampleClickedForIssue(issue);
				}
				// The sample opens in the reader; the preview comes back after its end dialog.
				dismiss();
			}
		});

		// One unlock button: through AR when the issue has its AR files, otherwise by code.
		TextView unlockTextView = (TextView) previewView.findViewById(R.id.issue_preview_unlock_text_view);
		unlockTextView.setVisibility(isLocked ? View.VISIBLE : View.GONE);
		unlockTextView.setText(issue.isUnlockableThroughAR() ? R.string.issue_preview_unlock_button_title : R.string.unlock_the_book_with_a_code);
		unlockTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (issueControllerHandler.get() != null) {
					// Uses the same test as the label, so the route always matches the text the
					// user saw.
					if (issue.isUnlockableThroughAR()) {
						issueControllerHandler.get().onUnlockClickedForIssue(issue);
					} else {
						issueControllerHandler.get().onUnlockByCodeClickedForIssue(issue);
					}
				}
			}
		});

		TextView deleteTextView = (TextView) previewView.findViewById(R.id.issue_preview_delete_text_view);
		// Delete depends only on canBeDeleted, not on whether the issue is locked.
		deleteTextView.setVisibility(issue.canBeDeleted() ? View.VISIBLE : View.GONE);
		deleteTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (issueControllerHandler.get() != null) {
					issueControllerHandler.get().onDeleteClickedForIssue(issue);
				}
				// Closes even when the grid fragment is gone, so the press never leaves the dialog
				// stuck open.
				dismiss();
			}
		});

		return previewView;
	}

	/**
	 * "Read" for a downloaded issue, "download" for one that may be downloaded, otherwise its
	 * price or state.
	 */
	private String getActionText(Issue issue) {
		// Checked in this order, so an issue that is ready to read shows the read label even if
		// download actions are also available; the issue's own description is the fallback.
		if (issue.isReadyToBeRead()) {
			return getString(R.string.read);
		} else if (issue.isAvailableToDownloadActions()) {
			return getString(R.string.download);
		}
		return issue.getDescription(getActivity());
	}
}
