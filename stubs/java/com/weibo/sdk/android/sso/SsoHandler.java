/*
 * Stand-in for the Sina Weibo Android SDK v2 (com.weibo.sdk.android.sso.SsoHandler): single sign-on.
 * No Weibo app or network is used: authorize answers the listener on the main thread with a session whose token
 * is derived from the app key, the redirect URL, the signing-in app's package and the time.
 */
package com.weibo.sdk.android.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;

import java.util.UUID;

public class SsoHandler {
	private Activity mActivity;
	private Weibo mWeibo;

	public SsoHandler(Activity activity, Weibo weibo) {
		mActivity = activity;
		mWeibo = weibo;
	}

	public void authorize(WeiboAuthListener listener) {
		authorize(listener, null);
	}

	/**
	 * packageName names the Weibo client to sign in through; null means the default one.
	 */
	public void authorize(final WeiboAuthListener listener, String packageName) {
		// packageName is ignored here, unlike the SDK, which signs in through that Weibo client.
		String input = mWeibo.appKey + "|" + mWeibo.redirectUrl + "|" + mActivity.getPackageName() + "|"
				+ System.currentTimeMillis();
		final Bundle values = new Bundle();
		values.putString("access_token", UUID.nameUUIDFromBytes(input.getBytes()).toString().replace("-", ""));
		values.putString("expires_in", "86400");
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onComplete(values);
			}
		});
	}

	/**
	 * The stand-in answers in authorize, so there is no pending result to take from here.
	 */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
