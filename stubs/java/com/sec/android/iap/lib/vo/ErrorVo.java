package com.sec.android.iap.lib.vo;

/**
 * Stand-in for the Samsung in-app purchase library's error: a code (0 is none) and its text.
 */
public class ErrorVo {
	private final int errorCode;
	private final String errorString;

	public ErrorVo(int errorCode, String errorString) {
		this.errorCode = errorCode;
		this.errorString = errorString;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorString() {
		return errorString;
	}
}
