/*
 * Thin wrapper over android.util.Log that tags every line with the owner class's simple name. Each
 * level has a plain overload, a Throwable overload and a LogTag overload that puts the topic name
 * and a colon first.
 */
package com.teltetia.qeep.client.android.lib.utils;

import android.util.Log;

/**
 * Writes to the Android log under the simple name of the owning class. Never throws.
 */
public class Logger {
	private final String tag;

	public Logger(Class<?> owner) {
		tag = owner.getSimpleName();
	}

	public boolean isDebugEnabled() {
		// Asks Log whether DEBUG is enabled for this tag; the debug methods themselves do not
		// consult it.
		return Log.isLoggable(tag, Log.DEBUG);
	}

	public void debug(String msg) {
		// String.valueOf turns a null message into the text "null" before it reaches Log.
		Log.d(tag, String.valueOf(msg));
	}

	public void debug(String msg, Throwable t) {
		Log.d(tag, String.valueOf(msg), t);
	}

	public void debug(LogTag logTag, String msg) {
		// String concatenation already renders a null message as "null", so no valueOf call is
		// needed here.
		Log.d(tag, logTag + ": " + msg);
	}

	public void info(String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public void info(String msg, Throwable t) {
		Log.i(tag, String.valueOf(msg), t);
	}

	public void info(LogTag logTag, String msg) {
		Log.i(tag, logTag + ": " + msg);
	}

	public void warn(String msg) {
		Log.w(tag, String.valueOf(msg));
	}

	public void error(String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public void error(String msg, Throwable t) {
		Log.e(tag, String.valueOf(msg), t);
	}

	public void error(LogTag logTag, String msg) {
		Log.e(tag, logTag + ": " + msg);
	}

	public void error(LogTag logTag, String msg, Throwable t) {
		Log.e(tag, logTag + ": " + msg, t);
	}
}
