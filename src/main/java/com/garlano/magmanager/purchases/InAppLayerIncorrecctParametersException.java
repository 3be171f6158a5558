package com.garlano.magmanager.purchases;

/**
 * This exception represents the case where the used type of item or the type of subscription 
 * is not supported by the system.
 *
 */
public class InAppLayerIncorrecctParametersException extends InAppLayerException {
	/**
	 * A fixed serial version keeps serialized forms stable across builds.
	 */
	private static final long serialVersionUID = -7649414489627856780L;
}
