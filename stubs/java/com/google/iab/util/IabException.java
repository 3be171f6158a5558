package com.google.iab.util;

/**
 * Stand-in for the Google Play in-app billing helper's exception.
 */
public class IabException extends Exception {
	private static final long serialVersionUID = 1L;
}
