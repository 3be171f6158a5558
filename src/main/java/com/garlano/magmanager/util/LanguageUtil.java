/*
 * Returns the default locale's language code, such as "en".
 */
package com.garlano.magmanager.util;

import java.util.Locale;

public class LanguageUtil {

	public static String getDeviceLanguage() {
		String lang = Locale.getDefault().getLanguage();
		return lang;
	}
}
