/*
 * Fetches the app's in-app actions from the cross-selling server on each start and schedules the
 * ones that are due, then reschedules actions as their results come back through the delegate
 * methods. The constructor takes its four collaborators from the dependency registry, so they must
 * be registered before the manager is built. The setters must run before start, because start
 * reads the app id, ost, sender id and push flag directly from the fields. The action list is the
 * only state kept between starts, and it is replaced on each answer from the server.
 */
package com.garlano.agcrossselling2;

import com.garlano.agcrossselling2.action.AGCrossSelling2Action;
import com.garlano.agcrossselling2.action.AGCrossSelling2ActionDelegate;
import com.garlano.agcrossselling2.action.AGCrossSelling2ActionManagerImp;
import com.garlano.agcrossselling2.action.AGCrossSelling2ActionTriggerType;
import com.garlano.agcrossselling2.depedencylookup.AGCrossSelling2DependencyRegistry;
import com.garlano.agcrossselling2.developerinfo.AGCrossSelling2DeveloperInfo;
import com.garlano.agcrossselling2.gcm.AGCrossSelling2GCMManagerImp;
import com.garlano.agcrossselling2.server.AGCrossSelling2ServerBridge;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the app's in-app actions: on each start it fetches them from the cross-selling server and
 * runs those whose trigger is due. Lives on the cross-selling looper; every method runs there.
 */
public class AGCrossSelling2Manager implements AGCrossSelling2ActionDelegate {

	/**
	 * Passed as it is to the server bridge, which sends it as a query parameter; a null value goes
	 * out as the text null.
	 */
	private Long ost;
	private long appId;
	/**
	 * When null, push registration is skipped and only an id cached earlier, if any, is logged.
	 */
	private String GCMSenderId;
	private boolean shouldRegisterForPushNotifications;

	private final AGCrossSelling2ServerBridge serverBridge;
	private final AGCrossSelling2ActionManagerImp actionManager;
	private final AGCrossSelling2GCMManagerImp gcmManager;
	private final AGCrossSelling2DeveloperInfo developerInfo;

	/**
	 * The actions of the last answer. An action the server sends again keeps its instance, so one
	 * that is showing, scheduled or done is not run twice.
	 */
	private List<AGCrossSelling2Action> actions = new ArrayList<AGCrossSelling2Action>();

	/**
	 * Each lookup is cast to a concrete class, so a wrong object under a key throws here; a
	 * missing key leaves the field null until it is first used.
	 */
	public AGCrossSelling2Manager() {
		this.serverBridge = (AGCrossSelling2ServerBridge) AGCrossSelling2DependencyRegistry.get(AGCrossSelling2DependencyRegistry.AGCS2_SERVER_BRIDGE);
		this.actionManager = (AGCrossSelling2ActionManagerImp) AGCrossSelling2DependencyRegistry.get(AGCrossSelling2DependencyRegistry.AGCS2_ACTION_MANAGER);
		this.gcmManager = (AGCrossSelling2GCMManagerImp) AGCrossSelling2DependencyRegistry.get(AGCrossSelling2DependencyRegistry.AGCS2_GCM_MANAGER);
		this.developerInfo = (AGCrossSelling2DeveloperInfo) AGCrossSelling2DependencyRegistry.get(AGCrossSelling2DependencyRegistry.AGCS2_DEP_DEVELOPER_INFO);
	}

	public void setOst(Long ost) {
		this.ost = ost;
	}

	public void setAppId(long appId) {
		this.appId = appId;
	}

	public void setGCMSenderId(String GCMSenderId) {
		this.GCMSenderId = GCMSenderId;
	}

	public void setShouldRegisterForPushNotifications(boolean shouldRegisterForPushNotifications) {
		this.shouldRegisterForPushNotifications = shouldRegisterForPushNotifications;
	}

	/**
	 * Push registration blocks before the fetch, so a slow registration also delays the actions.
	 * When the server gives no answer, the known actions stay as they were and nothing new is
	 * scheduled.
	 */
	public void start() {
		if (this.shouldRegisterForPushNotifications) {
			String registrationId = this.gcmManager.registerForPushNotifications(this.GCMSenderId);
			this.developerInfo.inform("push registration: " + registrationId);
		}

		List<AbstractMap<String, Object>> actionsSettings = this.serverBridge.getInAppActions(this.appId, this.ost);
		if (actionsSettings == null) {
			this.developerInfo.inform("no answer from the cross-selling server");
			return;
		}

		// An action equal to one already known keeps the old instance and its running state. For
		// example, known [A] and served [A', B] with A' equal to A give [A, B]. Known actions the
		// server no longer sends fall out of the list.
		List<AGCrossSelling2Action> servedActions = new ArrayList<AGCrossSelling2Action>();
		for (AGCrossSelling2Action action : this.actionManager.actionsWithSettings(actionsSettings)) {
			int knownIndex = this.actions.indexOf(action);
			servedActions.add(knownIndex >= 0 ? this.actions.get(knownIndex) : action);
		}
		this.actions = servedActions;
		this.developerInfo.inform(this.actions.size() + " in-app actions for app " + this.appId);

		for (AGCrossSelling2Action action : this.actions) {
			if (isDueOnStart(action)) {
				// A null trigger delay runs the action after a zero delay.
				action.executeAfterDelay(valueOrZero(action.getTriggerDelay()));
			}
		}
	}

	/**
	 * A start-triggered action that is not showing or waiting and has runs left (one when the
	 * server gives no repeat count).
	 */
	private boolean isDueOnStart(AGCrossSelling2Action action) {
		// With no repeat count an action runs once on start. With a count of 3 and 2 runs done it
		// is still due; with 3 runs done it is not.
		long runs = (action.getTriggerRepeatN() != null) ? action.getTriggerRepeatN() : 1L;
		return action.getTriggerType() == AGCrossSelling2ActionTriggerType.AGCrossSelling2ActionTriggerTypeStart
				&& !action.isExecuting() && !action.isScheduled() && action.getTimesExecuted() < runs;
	}

	/**
	 * A finished action with runs left runs again after its repeat delay.
	 */
	public void actionfinishedWithButtonIdentifier(AGCrossSelling2Action action, String buttonIdentifier) {
		this.developerInfo.inform("action " + action.getIdentifier() + " finished with button " + buttonIdentifier);
		// Only a non-null repeat count allows another run. For example, a count of 2 with 1 run
		// done runs again, while a missing count never does, even though isDueOnStart counts a
		// missing count as one run.
		if (action.getTriggerRepeatN() != null && action.getTimesExecuted() < action.getTriggerRepeatN()) {
			action.executeAfterDelay(valueOrZero(action.getTriggerRepeatDelay()));
		}
	}

	/**
	 * A postponed action shows again after its repeat delay.
	 */
	public void actionfinishedAndDelayedWithButtonIdentifier(AGCrossSelling2Action action, String buttonIdentifier) {
		this.developerInfo.inform("action " + action.getIdentifier() + " postponed with button " + buttonIdentifier);
		// Rescheduled whatever the run count is, so postponing is never limited by the repeat
		// count.
		action.executeAfterDelay(valueOrZero(action.getTriggerRepeatDelay()));
	}

	/**
	 * Keeps null delays out of executeAfterDelay.
	 */
	private static Long valueOrZero(Long value) {
		return (value != null) ? value : 0L;
	}
}
