/*
 * Shows a list dialog of the languages' native names in the order of the list it was given and
 * posts the chosen Language on the default EventBus as a CurrentLanguageChangedByUserEvent. The
 * list must be set with setLanguagesToChooseFrom before the dialog is shown, because it isn't
 * saved with the fragment's state.
 */
package com.garlano.magmanager.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.garlano.magmanager.library.R;
import com.garlano.magmanager.model.Language;
import com.garlano.magmanager.otto.events.CurrentLanguageChangedByUserEvent;

import de.greenrobot.event.EventBus;

import java.util.List;

/**
 * Lists the languages by their native names; a choice is posted as the user's new language.
 */
public class LanguagePickerDialogFragment extends DialogFragment {

	private List<Language> languagesToChooseFrom = null;

	public void setLanguagesToChooseFrom(List<Language> languages) {
		languagesToChooseFrom = languages;
	}

	/**
	 * Re-created after a restart, the picker has nothing to list and closes.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (languagesToChooseFrom == null) {
			dismiss();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (languagesToChooseFrom == null) {
			// onCreateDialog must still return a dialog while the dismissed picker winds down.
			return super.onCreateDialog(savedInstanceState);
		}
		// The names keep the list's order, so which indexes the same Language.
		String[] languageNames = new String[languagesToChooseFrom.size()];
		for (int i = 0; i < languageNames.length; i++) {
			languageNames[i] = languagesToChooseFrom.get(i).getNativeName();
		}

		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.languages_picker_title)
				.setItems(languageNames, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The list dialog closes itself after a choice; the fragment only posts
						// the event.
						EventBus.getDefault().post(new CurrentLanguageChangedByUserEvent(languagesToChooseFrom.get(which)));
					}
				})
				.create();
	}
}
