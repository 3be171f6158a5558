package com.garlano.magmanager.model;

/**
 * Issue.isPriceReady treats every value except LOADING as having a known price.
 */
public enum ItemStatus {
	FREE, // purchase not required
	AVAILABLE_TO_BUY, // available to be bought
	BOUGHT, // bought
	UNAVAILABE,
	LOADING
}
