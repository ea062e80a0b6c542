/*
 * Vibrates the device once for the given number of milliseconds through the system Vibrator
 * service.
 */
package com.melnetor.util;

import android.content.Context;
import android.os.Vibrator;

public class VibrateHelper {

	private VibrateHelper() {
	}

	public static void Vibrate(Context context, long milliseconds) {
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(milliseconds);
	}
}
