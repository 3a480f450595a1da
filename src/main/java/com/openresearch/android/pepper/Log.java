package com.openresearch.android.pepper;

/**
 * android.util.Log, tagged by the class of the object that logs.
 */
public final class Log {

	private Log() {
	}

	public static void d(final Object pSource, final String pMessage) {
		android.util.Log.d(pSource.getClass().getName(), pMessage);
	}

	public static void w(final Object pSource, final String pMessage) {
		android.util.Log.w(pSource.getClass().getName(), pMessage);
	}
}
