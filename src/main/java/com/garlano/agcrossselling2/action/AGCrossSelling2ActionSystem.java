/*
 * Turns settings into a dialog with a list of buttons and routes the chosen one. The constructor
 * builds the buttons from the settings' button map, in that map's iteration order. It leaves out
 * reminder buttons once the user has already asked to be reminded later, and takes the dialog
 * displayer from the dependency registry. execute() passes the button texts in list order, so the
 * index the displayer returns picks the same button. A reminder choice ends the run without
 * counting it and calls the delayed callback; any other choice opens its URL if one is set, counts
 * the run and calls the finished callback.
 */
package com.garlano.agcrossselling2.action;

import com.garlano.agcrossselling2.depedencylookup.AGCrossSelling2DependencyRegistry;
import com.garlano.agcrossselling2.utils.AGCrossSelling2Keys;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AGCrossSelling2ActionSystem extends AGCrossSelling2Action implements AGCrossSelling2DialogDisplayer.AGCrossSelling2DialogDisplayerDelegate {

	protected String message;
	protected boolean alreadyRemindedLater = false;
	
	/**
	 * Static, so each new system action replaces the displayer used by all instances.
	 */
	public static AGCrossSelling2DialogDisplayer dialogDisplayer;
	
	protected List<AGCrossSelling2ActionSystemButton> buttons;

	public String getMessage() {
		return this.message;
	}

	public AGCrossSelling2ActionSystem(AbstractMap<String, Object> settings,
			AGCrossSelling2ActionDelegate delegate) {

		super(settings);
		this.delegate = delegate;
		this.type = AGCrossSelling2ActionType.AGCrossSelling2ActionTypeSystem;
		this.message = (String) settings.get(AGCrossSelling2Keys.ATTR_IAM_SYSTEM_MESSAGE);
	    
	    if (settings.get(AGCrossSelling2Keys.ATTR_IAM_ALREADY_REMIND_LATER) != null) {
	    	// Parsing toString() accepts both a Boolean and a string: Boolean.TRUE or "true" give
	    	// true, and anything else, such as "yes", gives false.
	    	this.alreadyRemindedLater = Boolean.parseBoolean(settings.get(AGCrossSelling2Keys.ATTR_IAM_ALREADY_REMIND_LATER).toString());
	    }

		AbstractMap<String, Object> givenButtons = (AbstractMap)this.settings.get(AGCrossSelling2Keys.ATTR_IAM_SYSTEM_BUTTONS);

		this.buttons = new ArrayList();
		Iterator it = givenButtons.entrySet().iterator();
		while (it.hasNext()) {
			
			Map.Entry pairs = (Map.Entry)it.next();
			
			String buttonIdentifier = (String) pairs.getKey();
			AbstractMap<String, Object> buttonSettings = (AbstractMap) pairs.getValue();

			AGCrossSelling2ActionSystemButton agCrossSelling2ActionSystemButton = new AGCrossSelling2ActionSystemButton(buttonIdentifier, buttonSettings);

			// a reminder button is not offered again once the user chose to be reminded later
			if (agCrossSelling2ActionSystemButton.type == AGCrossSelling2ActionSystemButton.AGCrossSelling2ActionSystemButtonType.AGCrossSelling2ActionSystemButtonTypeReminder && this.alreadyRemindedLater) {
			} else {
				this.buttons.add(agCrossSelling2ActionSystemButton);
			}
		}

		AGCrossSelling2ActionSystem.dialogDisplayer = (AGCrossSelling2DialogDisplayer) AGCrossSelling2DependencyRegistry
				.get(AGCrossSelling2DependencyRegistry.AGCS2_DEP_REG_DIALOG_DISPLAYER);

	}

	public static AGCrossSelling2ActionSystem systemActionWithSettingsAndDelegate(
			AbstractMap<String, Object> settings,
			AGCrossSelling2ActionDelegate delegate) {

		AGCrossSelling2ActionSystem systemAction = new AGCrossSelling2ActionSystem(
				settings, delegate);

		return systemAction;

	}

	@Override
	public void execute() {
		super.execute();

		assert (this.dialogDisplayer != null);

		// Without a title or a message, no dialog is shown and no delegate call follows.
		if ((this.title != null) && (this.message != null)) {
			List<String> messages = new ArrayList();
			for (AGCrossSelling2ActionSystemButton button : this.buttons) {
				messages.add(button.text);
			}

			this.dialogDisplayer.displayDialog(this.title, this.message,
					messages, this);
		}
	}

	public void optionWasChosenWithIndex(int buttonPosition) {
		AGCrossSelling2ActionSystemButton buttonClicked = getButtonWithIndex(buttonPosition);
		// buttonPosition is the list index from the displayer and must lie within buttons, or
		// get() throws.
		if (buttonClicked.type == AGCrossSelling2ActionSystemButton.AGCrossSelling2ActionSystemButtonType.AGCrossSelling2ActionSystemButtonTypeReminder) {
			finishedExecutingByDelaying();
			this.delegate.actionfinishedAndDelayedWithButtonIdentifier(this, buttonClicked.identifier);
		} else {
			processButtonUrlIfPresent(buttonClicked);

			finishedExecuting();
			this.delegate.actionfinishedWithButtonIdentifier(this, buttonClicked.identifier);
		}
	}

	public void noOptionWasChosen() {
	}

	private void processButtonUrlIfPresent(AGCrossSelling2ActionSystemButton buttonClicked) {
		if (buttonClicked.actionURL != null) {
			AGCrossSelling2URLProcessor urlProcessor = (AGCrossSelling2URLProcessor) AGCrossSelling2DependencyRegistry
					.get(AGCrossSelling2DependencyRegistry.AGCS2_DEP_REG_URL_PROCESSOR);

			urlProcessor.openURL(buttonClicked.actionURL);
		}
	}

	/**
	 * Setting the flag lets getSerializableState() save it, so a rebuilt action drops its reminder
	 * buttons; this instance's list is left as it was built.
	 */
	protected void finishedExecutingByDelaying() {
		super.finishedExecutingByDelaying();
		this.alreadyRemindedLater = true;
	}

	private AGCrossSelling2ActionSystemButton getButtonWithIndex(int buttonPosition) {
		return this.buttons.get(buttonPosition);
	}

	public List<AGCrossSelling2ActionSystemButton> getButtons() {
		return this.buttons;
	}
	
	  public AbstractMap<String, Object> getSerializableState() {
		  AbstractMap<String, Object> serializableState = super.getSerializableState();
		  // Writes the flag under the key the constructor reads, so a restored action keeps the
		  // reminder state.
		  serializableState.put(AGCrossSelling2Keys.ATTR_IAM_ALREADY_REMIND_LATER, this.alreadyRemindedLater);
	      return serializableState;
	   }
}
