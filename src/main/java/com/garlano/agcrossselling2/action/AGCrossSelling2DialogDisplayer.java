/*
 * Callers pass a delegate with each call, and the dialog's outcome is reported to that delegate as
 * the chosen option's index or as no choice.
 */
package com.garlano.agcrossselling2.action;

import java.util.List;

/**
 * Shows a dialog with a title, a message and a list of options.
 */
public interface AGCrossSelling2DialogDisplayer {

	void displayDialog(String title, String message, List<String> options, AGCrossSelling2DialogDisplayerDelegate delegate);

	interface AGCrossSelling2DialogDisplayerDelegate {

		/**
		 * The position of the chosen option in the list given to displayDialog.
		 */
		void optionWasChosenWithIndex(int index);

		void noOptionWasChosen();
	}
}
