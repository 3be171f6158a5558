/*
 * InAppLayerException subclass with no state beyond its serial id.
 */
package com.garlano.magmanager.purchases;

public class InAppLayerNotCorrectlyInitializedException extends InAppLayerException {
	private static final long serialVersionUID = 1L;
}
