/*
 * Answers isNeonSupported through a native call into libnativeutils, which the static initializer
 * loads once per class load; if loading fails, the failure is logged and the answer is always
 * false.
 */
package com.evvera.android.nativeutils;

import java.util.logging.Logger;

public class NativeUtils
{
	private final static Logger logger = Logger.getLogger(NativeUtils.class.getName());
	private static boolean loaded = false;

	static {
		try {
			System.loadLibrary("nativeutils");
			logger.info("loaded libnativeutils");
			loaded = true;
		} catch (Throwable e) {
			logger.warning("failed to load libnativeutils: " + e);
		}
	}

	public static boolean isNeonSupported() {
		if (!loaded)
			return false;
		return nativeSupportsNEON();
	}

	private native static boolean nativeSupportsNEON();
}
