/*
 * Static helpers used across the app: logging assertions, silent close and join, background jobs
 * behind a waiting dialog, escape decoding, screen brightness, and dumping bytes or NV21 frames to
 * files. startBackgroundJob runs the job on a new thread and posts the dialog's dismissal to the
 * given handler, so the dialog closes on that handler's thread even when the job throws.
 */
package com.melnetor.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.YuvImage;
import android.os.Handler;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Small static helpers shared by the whole app: silent close/join, background jobs with a
 * waiting dialog, and a few conversions.
 */
public class Util {
	private static final String TAG = "Util";
	private static final float DEFAULT_CAMERA_BRIGHTNESS = 0.7f;

	private Util() {
	}

	/**
	 * Logs a failed assertion and carries on; callers recover by themselves.
	 */
	public static void Assert(boolean cond) {
		if (!cond) {
			// Frame 1 is the caller of Assert, so the log names the call site that failed.
			LogUtil.logE(TAG, "Assertion failed at %s", new Throwable().getStackTrace()[1]);
		}
	}

	public static void closeSilently(Closeable c) {
		if (c == null)
			return;
		try {
			c.close();
		} catch (IOException e) {
			// ignore
		}
	}

	/**
	 * One join only: a thread that stops itself interrupts itself first, so its self-join returns
	 * through the InterruptedException.
	 */
	public static void joinThreadSilently(Thread t) {
		// Joining the current thread would never return, so that case returns at once.
		if (t == null || t == Thread.currentThread())
			return;
		try {
			t.join();
		} catch (InterruptedException e) {
			// ignore
		}
	}

	/**
	 * Shows a non-cancelable waiting dialog, runs job on a new thread and dismisses the dialog
	 * through handler when the job returns.
	 */
	public static void startBackgroundJob(Activity activity, String title, String message,
			final Runnable job, final Handler handler) {
		// Indeterminate and not cancelable, so the user waits until the job ends.
		final ProgressDialog dialog = ProgressDialog.show(activity, title, message, true, false);
		new Thread(new Runnable() {
			public void run() {
				try {
					job.run();
				} finally {
					// In finally, so the dialog is dismissed even when the job throws.
					handler.post(new Runnable() {
						public void run() {
							try {
								if (dialog.isShowing())
									dialog.dismiss();
							} catch (IllegalArgumentException e) {
								// the activity's window is already gone
							}
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Like the form above; without a dialog when showDialog is false.
	 */
	public static void startBackgroundJob(Activity activity, Runnable job, Handler handler, boolean showDialog) {
		if (showDialog) {
			startBackgroundJob(activity, null, "", job, handler);
		} else {
			// Without a dialog the handler is not used.
			new Thread(job).start();
		}
	}

	/**
	 * Turns literal \\uXXXX escapes into characters and leaves other text unchanged.
	 */
	public static String decodeUnicode(String s) {
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' && i + 6 <= s.length() && s.charAt(i + 1) == 'u') {
				try {
					sb.append((char) Integer.parseInt(s.substring(i + 2, i + 6), 16));
					i += 5;
					continue;
				} catch (NumberFormatException e) {
					// not an escape
				}
			}
			sb.append(c);
		}
		return sb.toString();
	}

	public static Rect RectFtoRect(RectF r) {
		Rect rect = new Rect();
		// Each edge is rounded to the nearest integer.
		r.round(rect);
		return rect;
	}

	/**
	 * With automatic brightness the window gets a fixed brightness for the camera.
	 */
	public static void initializeScreenBrightness(Window win, ContentResolver resolver) {
		// Defaults to manual when the setting is missing, leaving the window untouched.
		int mode = Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE,
				Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
		if (mode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
			WindowManager.LayoutParams lp = win.getAttributes();
			// Sets this window's brightness only, and only while it is shown.
			lp.screenBrightness = DEFAULT_CAMERA_BRIGHTNESS;
			win.setAttributes(lp);
		}
	}

	public static void deleteDir(File dir) {
		// listFiles returns null for a plain file, so the recursion stops at files and deletes
		// them. Failed deletes are ignored.
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				deleteDir(f);
			}
		}
		dir.delete();
	}

	public static void dumpToFile(byte[] data, String path) {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(path);
			out.write(data);
		} catch (IOException e) {
			LogUtil.logE(TAG, "dump %s failed", path);
		} finally {
			closeSilently(out);
		}
	}

	public static void dumpNv21ToJpeg(byte[] nv21, int width, int height, String path) {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(path);
			// JPEG quality 90. A null strides argument lets YuvImage derive the row strides from
			// the width.
			new YuvImage(nv21, ImageFormat.NV21, width, height, null).compressToJpeg(
					new Rect(0, 0, width, height), 90, out);
		} catch (IOException e) {
			LogUtil.logE(TAG, "dump %s failed", path);
		} finally {
			closeSilently(out);
		}
	}
}
