/*
 * Returns everything from the last dot on, so "a/b.pdf" gives ".pdf".
 */
package com.garlano.magmanager.util;

public class StringUtils {
	public static String getFileTypeFromFileURIAsString(String uriToParse) {
		return uriToParse.substring(uriToParse.lastIndexOf("."));
	}
}
