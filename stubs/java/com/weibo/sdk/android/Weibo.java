/*
 * Stand-in for the Sina Weibo Android SDK v2 (com.weibo.sdk.android.Weibo): holds the app key and redirect URL
 * that SsoHandler signs in with.
 */
package com.weibo.sdk.android;

public class Weibo {
	private static Weibo sWeibo;
	public String appKey;
	public String redirectUrl;

	public static synchronized Weibo getInstance(String appKey, String redirectUrl) {
		if (sWeibo == null) {
			sWeibo = new Weibo();
		}
		sWeibo.appKey = appKey;
		sWeibo.redirectUrl = redirectUrl;
		return sWeibo;
	}
}
