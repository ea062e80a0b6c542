/*
 * Stand-in for the Sina Weibo Android SDK v2 (com.weibo.sdk.android.api.FriendshipsAPI): following an account.
 * create writes the follow to the log under the tag "WeiboAPI" and answers with the followed user (an id derived
 * from the screen name, following = true).
 */
package com.weibo.sdk.android.api;

import android.util.Log;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.net.RequestListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class FriendshipsAPI extends WeiboAPI {
	public FriendshipsAPI(Oauth2AccessToken accessToken) {
		super(accessToken);
	}

	public void create(String screen_name, RequestListener listener) {
		Log.i("WeiboAPI", "follow " + screen_name);
		try {
			JSONObject user = new JSONObject();
			user.put("id", UUID.nameUUIDFromBytes(screen_name.getBytes()).getMostSignificantBits() & Long.MAX_VALUE);
			user.put("screen_name", screen_name);
			user.put("following", true);
			answer(listener, user.toString(), null);
		} catch (JSONException e) {
			answer(listener, null, new WeiboException(e.getMessage(), 500));
		}
	}
}
