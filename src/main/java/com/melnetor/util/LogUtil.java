/*
 * Wraps android.util.Log with format-string messages; verbose lines and timings are dropped
 * outside debug builds. startLogTime stores a label's start time, and stopLogTime removes it and
 * logs the elapsed milliseconds.
 */
package com.melnetor.util;

import android.util.Log;

import com.melnetor.hz.amusedface.BuildConfig;

import java.util.HashMap;

/**
 * Log helpers with String.format messages. Verbose logs and timings only in DEBUG builds.
 */
public class LogUtil {
	public static final boolean DEBUG = BuildConfig.DEBUG;

	/**
	 * Shared across threads, so guarded by locking. Each label is one-shot: a second stopLogTime
	 * logs nothing.
	 */
	private static final HashMap<String, Long> sStartTimes = new HashMap<String, Long>();

	private LogUtil() {
	}

	public static void logV(String tag, String fmt, Object... args) {
		if (DEBUG) {
			Log.v(tag, format(fmt, args));
		}
	}

	public static void logE(String tag, String fmt, Object... args) {
		Log.e(tag, format(fmt, args));
	}

	public static void startLogTime(String label) {
		synchronized (sStartTimes) {
			sStartTimes.put(label, System.currentTimeMillis());
		}
	}

	public static void stopLogTime(String label) {
		Long start;
		synchronized (sStartTimes) {
			start = sStartTimes.remove(label);
		}
		if (start != null) {
			logV("LogTime", "%s: %d ms", label, System.currentTimeMillis() - start);
		}
	}

	private static String format(String fmt, Object... args) {
		// With no args, fmt is printed as is, so a message holding % is not parsed; a null fmt
		// prints "null".
		if (fmt == null || args.length == 0)
			return String.valueOf(fmt);
		return String.format(fmt, args);
	}
}
