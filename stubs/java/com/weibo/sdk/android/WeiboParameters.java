/*
 * Stand-in for the Sina Weibo Android SDK v2 (com.weibo.sdk.android.WeiboParameters): the parameters of a request.
 */
package com.weibo.sdk.android;

import java.util.LinkedHashMap;

public class WeiboParameters {
	private LinkedHashMap<String, String> mParams = new LinkedHashMap<String, String>();

	public void add(String key, String value) {
		mParams.put(key, value);
	}

	public String getValue(String key) {
		return mParams.get(key);
	}
}
