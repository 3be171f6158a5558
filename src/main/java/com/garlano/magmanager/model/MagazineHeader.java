/*
 * Builds one tappable banner from a JSON object: an image URL, a link identifier, and a type that
 * says whether the link points to an issue or a category.
 */
package com.garlano.magmanager.model;

import android.util.MalformedJsonException;

import org.json.JSONObject;

public class MagazineHeader {

	private HeaderType headerType;
	private String imageURL;
	private String linkIdentifier;

	/**
	 * Order matters: the JSON "type" is an index, so "0" maps to HeaderLinkIssue and "1" to
	 * HeaderLinkCategory.
	 */
	public enum HeaderType {
		HeaderLinkIssue,
		HeaderLinkCategory
	}

	public HeaderType getHeaderType() {
		return headerType;
	}

	public String getImageURL() {
		return imageURL;
	}

	public String getLinkIdentifier() {
		return linkIdentifier;
	}

	public MagazineHeader(JSONObject headerSettings) throws MalformedJsonException {
		imageURL = headerSettings.optString("image");
		linkIdentifier = headerSettings.optString("link_identifier");

		String headerTypeString = headerSettings.optString("type");
		if (headerTypeString == null) {
			throw new MalformedJsonException("header type required");
		}
		// A non-numeric type, including the empty string optString returns for a missing key, or
		// an index outside the enum, is rethrown as MalformedJsonException.
		try {
			Integer valueOfHeaderType = Integer.valueOf(headerTypeString);
			headerType = HeaderType.values()[valueOfHeaderType];
		} catch (Exception e) {
			throw new MalformedJsonException("incorrect header type");
		}
	}

	public boolean isIssue() {
		return headerType == HeaderType.HeaderLinkIssue;
	}

	public boolean isCategory() {
		return headerType == HeaderType.HeaderLinkCategory;
	}
}
