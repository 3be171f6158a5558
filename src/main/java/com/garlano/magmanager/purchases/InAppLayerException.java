/*
 * Checked exception with no fields of its own, named in the throws clauses above.
 */
package com.garlano.magmanager.purchases;

public class InAppLayerException extends Exception {

	private static final long serialVersionUID = 1L;
}
