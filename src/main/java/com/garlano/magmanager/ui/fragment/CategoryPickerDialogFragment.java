/*
 * Shows a list dialog of category names in the order of the list it was given and posts the chosen
 * Category on the default EventBus as a CurrentCategoryChangedByUserEvent. The list must be set
 * with setCategoriesToChooseFrom before the dialog is shown, because it isn't saved with the
 * fragment's state.
 */
package com.garlano.magmanager.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.garlano.magmanager.library.R;
import com.garlano.magmanager.model.Category;
import com.garlano.magmanager.otto.events.CurrentCategoryChangedByUserEvent;

import de.greenrobot.event.EventBus;

import java.util.List;

/**
 * Lists the categories by name; a choice is posted as the user's new category.
 */
public class CategoryPickerDialogFragment extends DialogFragment {

	private List<Category> categoriesToChooseFrom = null;

	public void setCategoriesToChooseFrom(List<Category> categories) {
		categoriesToChooseFrom = categories;
	}

	/**
	 * Re-created after a restart, the picker has nothing to list and closes.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (categoriesToChooseFrom == null) {
			dismiss();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (categoriesToChooseFrom == null) {
			// onCreateDialog must still return a dialog while the dismissed picker winds down.
			return super.onCreateDialog(savedInstanceState);
		}
		// The names keep the list's order, so which indexes the same Category.
		String[] categoryNames = new String[categoriesToChooseFrom.size()];
		for (int i = 0; i < categoryNames.length; i++) {
			categoryNames[i] = categoriesToChooseFrom.get(i).getName();
		}

		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.categories_picker_title)
				.setItems(categoryNames, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The list dialog closes itself after a choice; the fragment only posts
						// the event.
						EventBus.getDefault().post(new CurrentCategoryChangedByUserEvent(categoriesToChooseFrom.get(which)));
					}
				})
				.create();
	}
}
