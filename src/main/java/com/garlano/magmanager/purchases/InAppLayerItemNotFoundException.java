/*
 * InAppLayerException subclass for an item that cannot be found.
 */
package com.garlano.magmanager.purchases;

public class InAppLayerItemNotFoundException extends InAppLayerException {
	private static final long serialVersionUID = 4650210940850329053L;
}
