/*
 * Inflates the info layout as an untitled dialog in a transparent style and wires each button.
 * Tutorial, about us, share, the view with id info (book grades) and subscriptions only call the
 * delegate and leave the dialog open; edit and cancel close it. The delegate must be set with
 * setDelegate before any button is pressed, since every handler calls it without a check, and it
 * isn't saved with the fragment's state.
 */
package com.garlano.magmanager.ui.fragment;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garlano.magmanager.library.R;
import com.garlano.magmanager.util.GlobalSettings;

/**
 * The info dialog: tutorial, about us, share, book grades and subscriptions go to the delegate;
 * edit switches the edit mode on or off; cancel closes it.
 */
public class InfoDialogFragment extends DialogFragment {

	public interface InfoDialogFragmentDelegate {
		void clickedTutorial();
		void clickedBookGrades();
		void clickedAboutUs();
		void clickedShare();
		void clickedSubscriptionsInfo();
		void goToLibrary();
		void goToStore();
	}

	private InfoDialogFragmentDelegate delegate = null;

	public void setDelegate(final InfoDialogFragmentDelegate delegate) {
		this.delegate = delegate;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The style has to be set before the dialog is created, and onCreate runs ahead of that.
		setStyle(STYLE_NO_TITLE, R.style.TransparentBackgroundDialog);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View infoView = inflater.inflate(R.layout.info, container, false);

		infoView.findViewById(R.id.info_tutorial).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				delegate.clickedTutorial();
			}
		});
		infoView.findViewById(R.id.info_about_us).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				delegate.clickedAboutUs();
			}
		});
		infoView.findViewById(R.id.info_share).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				delegate.clickedShare();
			}
		});
		infoView.findViewById(R.id.info).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				delegate.clickedBookGrades();
			}
		});
		infoView.findViewById(R.id.info_subscriptions).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				delegate.clickedSubscriptionsInfo();
			}
		});
		infoView.findViewById(R.id.info_edit_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Edit mode is for the downloaded issues, so it opens the library; leaving it
				// goes back to the store.
				GlobalSettings.isUserInEditMode = !GlobalSettings.isUserInEditMode;
				getActivity().sendBroadcast(new Intent(GlobalSettings.BROADCAST_EDIT_ACTION));
				if (GlobalSettings.isUserInEditMode) {
					delegate.goToLibrary();
				} else {
					delegate.goToStore();
				}
				// Dismissed after the delegate call, so the delegate runs while the dialog is
				// still attached.
				dismiss();
			}
		});
		infoView.findViewById(R.id.info_cancel_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				dismiss();
			}
		});
		return infoView;
	}
}
