package com.garlano.kidsbookreader;

/**
 * The reader's renderer settings.
 */
public class KidsRenderer {

	/**
	 * True while the reader's background is transparent, so the views behind it show.
	 */
	public static boolean bTransparentBackground = false;
}
