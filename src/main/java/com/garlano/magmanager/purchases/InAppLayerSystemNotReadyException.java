package com.garlano.magmanager.purchases;

/**
 * Ths exception happens when the InAppLayer was not completely loaded
 * and the desired method requires that the data was loaded first
 * 
 *
 */
public class InAppLayerSystemNotReadyException extends InAppLayerException {
	/**
	 * Carries no extra state; the type alone signals the not-ready case.
	 */
	private static final long serialVersionUID = 1L;
}
