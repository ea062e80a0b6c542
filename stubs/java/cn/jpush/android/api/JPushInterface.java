/*
 * Stand-in for the JPush push SDK (cn.jpush.android.api.JPushInterface).
 * No push service is started and nothing is sent; the calls are logged under the tag "JPushInterface".
 */
package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

public class JPushInterface {
	private static final String TAG = "JPushInterface";

	public static void setDebugMode(boolean debug) {
		Log.i(TAG, "debug " + debug);
	}

	public static void init(Context context) {
		Log.i(TAG, "init " + context.getPackageName());
	}
}
