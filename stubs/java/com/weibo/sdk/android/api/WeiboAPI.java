/*
 * Stand-in for the Sina Weibo Android SDK v2 (com.weibo.sdk.android.api.WeiboAPI): base of the API classes.
 * Nothing is sent; answers go to the listener on the main thread, and a call without a valid session gets the
 * service's invalid-token error (21332).
 */
package com.weibo.sdk.android.api;

import android.os.Handler;
import android.os.Looper;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.net.RequestListener;

import java.io.IOException;

public abstract class WeiboAPI {
	protected Oauth2AccessToken mAccessToken;

	public WeiboAPI(Oauth2AccessToken accessToken) {
		mAccessToken = accessToken;
	}

	/**
	 * Answers with response, or with error (an IOException or a WeiboException) when it is not null.
	 */
	protected void answer(final RequestListener listener, final String response, final Exception error) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (!mAccessToken.isSessionValid()) {
					listener.onError(new WeiboException("invalid_access_token", 21332));
				} else if (error instanceof IOException) {
					listener.onIOException((IOException) error);
				} else if (error != null) {
					listener.onError((WeiboException) error);
				} else {
					listener.onComplete(response);
				}
			}
		});
	}
}
