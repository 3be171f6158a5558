package com.garlano.agcrossselling2.action;

/**
 * Hears how an action ended, on the cross-selling looper.
 */
public interface AGCrossSelling2ActionDelegate {

	/**
	 * The action ran to its end through the button with this identifier.
	 */
	void actionfinishedWithButtonIdentifier(AGCrossSelling2Action action, String buttonIdentifier);

	/**
	 * The user asked to be reminded later through the button with this identifier.
	 */
	void actionfinishedAndDelayedWithButtonIdentifier(AGCrossSelling2Action action, String buttonIdentifier);
}
