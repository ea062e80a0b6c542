/*
 * Stand-in for the Sina Weibo Android SDK v2 (com.weibo.sdk.android.WeiboException): an error answer with the
 * service's status code.
 */
package com.weibo.sdk.android;

public class WeiboException extends Exception {
	private int mStatusCode;

	public WeiboException(String message, int statusCode) {
		super(message);
		mStatusCode = statusCode;
	}

	public int getStatusCode() {
		return mStatusCode;
	}
}
