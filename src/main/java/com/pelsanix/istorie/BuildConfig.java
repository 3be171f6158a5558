package com.pelsanix.istorie;

public final class BuildConfig {
	public static final boolean DEBUG = false;
}
