/*
 * Stand-in for ShareSDK (cn.sharesdk.framework.ShareSDK): start and stop of the SDK. Nothing is set up or sent.
 */
package cn.sharesdk.framework;

import android.content.Context;
import android.util.Log;

public class ShareSDK {
	public static void initSDK(Context context) {
		Log.i("ShareSDK", "init " + context.getPackageName());
	}

	public static void stopSDK(Context context) {
		Log.i("ShareSDK", "stop " + context.getPackageName());
	}
}
