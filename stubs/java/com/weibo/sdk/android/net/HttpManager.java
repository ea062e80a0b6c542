/*
 * Stand-in for the Sina Weibo Android SDK v2 (com.weibo.sdk.android.net.HttpManager). Nothing goes over the
 * network: openUrl answers the OAuth2 code exchange itself, with a token derived from the client id and the code.
 */
package com.weibo.sdk.android.net;

import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.WeiboParameters;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class HttpManager {
	/**
	 * url, method and file are ignored, while the SDK sends the request to url.
	 */
	public static String openUrl(String url, String method, WeiboParameters params, String file) throws WeiboException {
		String code = params.getValue("code");
		if (code == null) {
			throw new WeiboException("invalid_request", 400);
		}
		String input = params.getValue("client_id") + "|" + code;
		try {
			JSONObject json = new JSONObject();
			json.put("access_token", UUID.nameUUIDFromBytes(input.getBytes()).toString().replace("-", ""));
			json.put("expires_in", "86400");
			return json.toString();
		} catch (JSONException e) {
			throw new WeiboException(e.getMessage(), 500);
		}
	}
}
