/*
 * Stand-in for the Sina Weibo Android SDK v2 (com.weibo.sdk.android.api.StatusesAPI): posting a status.
 * upload reads the picture file and answers with the new status (an id derived from the text and the picture);
 * a missing or unreadable file answers onIOException.
 */
package com.weibo.sdk.android.api;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.net.RequestListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.UUID;

public class StatusesAPI extends WeiboAPI {
	public StatusesAPI(Oauth2AccessToken accessToken) {
		super(accessToken);
	}

	/**
	 * lat and lon are ignored, while the SDK adds them to the status as its location.
	 */
	public void upload(String content, String file, String lat, String lon, RequestListener listener) {
		try {
			File f = new File(file);
			byte[] data = new byte[(int) f.length()];
			DataInputStream in = new DataInputStream(new FileInputStream(f));
			try {
				in.readFully(data);
			} finally {
				in.close();
			}
			byte[] text = String.valueOf(content).getBytes();
			byte[] all = new byte[text.length + data.length];
			System.arraycopy(text, 0, all, 0, text.length);
			System.arraycopy(data, 0, all, text.length, data.length);
			JSONObject status = new JSONObject();
			status.put("id", UUID.nameUUIDFromBytes(all).getMostSignificantBits() & Long.MAX_VALUE);
			status.put("text", content);
			status.put("pic_size", data.length);
			answer(listener, status.toString(), null);
		} catch (IOException e) {
			answer(listener, null, e);
		} catch (JSONException e) {
			answer(listener, null, new WeiboException(e.getMessage(), 500));
		}
	}
}
