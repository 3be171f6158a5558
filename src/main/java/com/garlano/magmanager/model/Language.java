/*
 * Immutable record of a language: its native name, code and icon URL, all set once in the
 * constructor.
 */
package com.garlano.magmanager.model;

public class Language {
	private String nativeName;
	private String code;
	private String iconURL;

	public Language(String nativeName, String code, String iconURL) {
		this.nativeName = nativeName;
		this.code = code;
		this.iconURL = iconURL;
	}

	public String getNativeName() {
		return nativeName;
	}

	public String getCode() {
		return code;
	}

	public String getIconURL() {
		return iconURL;
	}
}
