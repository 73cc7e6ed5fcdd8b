package com;

import com.tm.mms.TeleMessageClientApp.data.Log;

/**
 * Tags and formatted logging for the messaging classes. Each line is prefixed with the id of the
 * thread that logged it, e.g. "[12] saveDraft".
 */
public class LogTag {
	public static final String TAG = "Mms";
	public static final String APP = "Mms:app";

	/**
	 * With no arguments the text is logged as it is, so a '%' in it needs no escaping.
	 */
	private static String logFormat(String format, Object... args) {
		String s = (args == null || args.length == 0) ? format : String.format(format, args);
		return "[" + Thread.currentThread().getId() + "] " + s;
	}

	public static void debug(String format, Object... args) {
		Log.d(TAG, logFormat(format, args));
	}

	public static void error(String format, Object... args) {
		Log.e(TAG, logFormat(format, args));
	}
}
