package com.garlano.agcrossselling2.action;

/**
 * When an action runs. An action with a trigger the library does not know never runs.
 */
public enum AGCrossSelling2ActionTriggerType {
	/**
	 * Runs on start, after the action's trigger delay.
	 */
	AGCrossSelling2ActionTriggerTypeStart
}
