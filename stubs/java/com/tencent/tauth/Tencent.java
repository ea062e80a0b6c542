/*
 * Stand-in for the Tencent Open SDK, old form with a state object (com.tencent.tauth.Tencent): QQ sign-in, the open
 * API and sharing to QQ. Nothing is sent; answers go to the listener on the main thread.
 * - login/reAuth answer a session: a token derived from the app id, scope, package and time; an open id derived
 *   from the app id and package.
 * - requestAsync posts the picture of the request (params "pic" or "picture"): without a valid session it answers
 *   ret 100030; without a picture the API's parameter error (ret 1); otherwise ret 0 with an id derived from the
 *   text and picture.
 * - shareToQQ reads the local image ("imageLocalUrl"), or needs a "targetUrl"; onError when it cannot.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.UUID;

public class Tencent {
	private String mAppId;
	private String mAccessToken;
	private String mOpenId;
	private long mExpiresTime;
	private Handler mHandler = new Handler(Looper.getMainLooper());

	private Tencent(String appId) {
		mAppId = appId;
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(appId);
	}

	public void setAccessToken(String token, String expiresIn) {
		mAccessToken = token;
		mExpiresTime = (token == null || expiresIn == null) ? 0 : System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
	}

	public void setOpenId(String openId) {
		mOpenId = openId;
	}

	public String getOpenId() {
		return mOpenId;
	}

	public boolean isSessionValid() {
		return mAccessToken != null && System.currentTimeMillis() < mExpiresTime;
	}

	/**
	 * Unlike the SDK, which shows the QQ sign-in and may end in onError or onCancel, this always
	 * completes with a made-up session, and scope only changes the token.
	 */
	public int login(Activity activity, String scope, final IUiListener listener) {
		String token = hash(mAppId + "|" + scope + "|" + activity.getPackageName() + "|" + System.currentTimeMillis());
		String openId = hash(mAppId + "|" + activity.getPackageName()).toUpperCase();
		setAccessToken(token, "7776000");
		setOpenId(openId);
		final JSONObject response = new JSONObject();
		try {
			response.put("ret", 0);
			response.put("access_token", token);
			response.put("openid", openId);
			response.put("expires_in", "7776000");
		} catch (JSONException e) {
		}
		mHandler.post(new Runnable() {
			public void run() {
				listener.onComplete(response);
			}
		});
		return 0;
	}

	public int reAuth(Activity activity, String scope, IUiListener listener) {
		return login(activity, scope, listener);
	}

	/**
	 * httpMethod is ignored and graphPath shows only in the no-picture message, while the SDK
	 * sends params to that open API path with that method and answers with the server's reply.
	 */
	public void requestAsync(final String graphPath, final Bundle params, String httpMethod,
			final IRequestListener listener, final Object state) {
		mHandler.post(new Runnable() {
			public void run() {
				byte[] pic = params.getByteArray("pic") != null ? params.getByteArray("pic") : params.getByteArray("picture");
				String text = params.getString("content") != null ? params.getString("content") : params.getString("photodesc");
				JSONObject response = new JSONObject();
				try {
					if (!isSessionValid()) {
						response.put("ret", 100030);
						response.put("errcode", 0);
						response.put("msg", "token invalid");
					} else if (pic == null) {
						response.put("ret", 1);
						response.put("errcode", 0);
						response.put("msg", "no picture in " + graphPath);
					} else {
						response.put("ret", 0);
						response.put("errcode", 0);
						response.put("msg", "ok");
						response.put("id", hash(text + "|" + pic.length + "|" + UUID.nameUUIDFromBytes(pic)));
					}
				} catch (JSONException e) {
					listener.onJSONException(e, state);
					return;
				}
				listener.onComplete(response, state);
			}
		});
	}

	public void shareToQQ(Activity activity, final Bundle params, final IUiListener listener) {
		mHandler.post(new Runnable() {
			public void run() {
				String path = params.getString("imageLocalUrl");
				try {
					if (path != null) {
						File f = new File(path);
						byte[] data = new byte[(int) f.length()];
						DataInputStream in = new DataInputStream(new FileInputStream(f));
						try {
							in.readFully(data);
						} finally {
							in.close();
						}
					} else if (params.getString("targetUrl") == null) {
						listener.onError(new UiError(-6, "no image and no target url"));
						return;
					}
					listener.onComplete(new JSONObject().put("ret", 0));
				} catch (IOException e) {
					listener.onError(new UiError(-6, e.getMessage()));
				} catch (JSONException e) {
					listener.onError(new UiError(-4, e.getMessage()));
				}
			}
		});
	}

	/**
	 * The stand-in answers at once, so no activity result belongs to it.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	private static String hash(String input) {
		return UUID.nameUUIDFromBytes(input.getBytes()).toString().replace("-", "");
	}
}
