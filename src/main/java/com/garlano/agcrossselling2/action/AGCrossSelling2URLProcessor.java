/*
 * Returns nothing, so callers cannot learn whether the URL was opened.
 */
package com.garlano.agcrossselling2.action;

/**
 * Opens the URL of a button or an image.
 */
public interface AGCrossSelling2URLProcessor {

	void openURL(String urlToOpen);
}
