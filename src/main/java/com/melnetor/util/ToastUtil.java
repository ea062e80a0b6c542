/*
 * Shows toasts from a resource id or a string, short or with a given duration; the varargs
 * overload builds its text with String.format.
 */
package com.melnetor.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {

	private ToastUtil() {
	}

	public static void showShortToast(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}

	public static void showShortToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	public static void showToast(Context context, int duration, int resId) {
		Toast.makeText(context, resId, duration).show();
	}

	public static void showToast(Context context, int duration, String format, Object... args) {
		// String.format throws when the arguments do not match the format.
		Toast.makeText(context, String.format(format, args), duration).show();
	}
}
