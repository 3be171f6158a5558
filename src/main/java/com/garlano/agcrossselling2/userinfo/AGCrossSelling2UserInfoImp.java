/*
 * Reads the default locale on every call, so a locale change reaches the next request; the result
 * is a lowercase language code.
 */
package com.garlano.agcrossselling2.userinfo;

import java.util.Locale;

/**
 * What the server is told about the user: the device language, for actions in that language.
 */
public class AGCrossSelling2UserInfoImp {

	public String getLanguage() {
		return Locale.getDefault().getLanguage();
	}
}
