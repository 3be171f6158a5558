/*
 * Turns the server's settings into action objects and acts as the delegate of every action it
 * builds. When an action ends, its state is saved under its identifier before the result is passed
 * to the outer delegate. On the next build, settingsWithSavedState merges that saved state back
 * in. setDelegate must be called before any action ends, because forwarding to a null delegate
 * throws.
 */
package com.garlano.agcrossselling2.action;

import com.garlano.agcrossselling2.depedencylookup.AGCrossSelling2DependencyRegistry;
import com.garlano.agcrossselling2.state.AGCrossSelling2State;
import com.garlano.agcrossselling2.utils.AGCrossSelling2Keys;
import com.garlano.agcrossselling2.utils.GSONUtils;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds the actions from the server's settings and is their delegate: it keeps their state and
 * passes their results on to its own delegate (the manager).
 */
public class AGCrossSelling2ActionManagerImp implements AGCrossSelling2ActionDelegate {

	private AGCrossSelling2ActionDelegate delegate;

	public void setDelegate(AGCrossSelling2ActionDelegate delegate) {
		this.delegate = delegate;
	}

	/**
	 * One action per settings map of a known type, in the server's order; settings of an unknown
	 * type are skipped. Each action gets what its saved state adds to the server's settings.
	 */
	public List<AGCrossSelling2Action> actionsWithSettings(List<AbstractMap<String, Object>> actionsSettings) {
		List<AGCrossSelling2Action> actions = new ArrayList<AGCrossSelling2Action>();
		for (AbstractMap<String, Object> settings : actionsSettings) {
			// The type is read from the server's own settings, not from the restored ones, so a
			// type found only in the saved state is ignored and the action is skipped.
			AbstractMap<String, Object> restoredSettings = getState().settingsWithSavedState(settings);
			AGCrossSelling2ActionType type = (AGCrossSelling2ActionType) GSONUtils.getEnumFromMap(settings, AGCrossSelling2Keys.ATTR_IAM_TYPE, AGCrossSelling2ActionType.class);
			if (type == AGCrossSelling2ActionType.AGCrossSelling2ActionTypeSystem) {
				actions.add(AGCrossSelling2ActionSystem.systemActionWithSettingsAndDelegate(restoredSettings, this));
			} else if (type == AGCrossSelling2ActionType.AGCrossSelling2ActionTypeImage) {
				actions.add(AGCrossSelling2ActionImage.imageActionWithSettingsAndDelegate(restoredSettings, this));
			}
		}
		return actions;
	}

	public void actionfinishedWithButtonIdentifier(AGCrossSelling2Action action, String buttonIdentifier) {
		// The state is saved before forwarding, so it is already stored even if the delegate
		// throws.
		getState().saveAction(action);
		this.delegate.actionfinishedWithButtonIdentifier(action, buttonIdentifier);
	}

	public void actionfinishedAndDelayedWithButtonIdentifier(AGCrossSelling2Action action, String buttonIdentifier) {
		getState().saveAction(action);
		this.delegate.actionfinishedAndDelayedWithButtonIdentifier(action, buttonIdentifier);
	}

	/**
	 * Looked up on every call, so a later registration under the state key takes effect at once;
	 * with nothing registered the callers throw.
	 */
	private AGCrossSelling2State getState() {
		return (AGCrossSelling2State) AGCrossSelling2DependencyRegistry.get(AGCrossSelling2DependencyRegistry.AGCS2_DEP_STATE);
	}
}
