/*
 * Stand-in for the Renren Android SDK (com.renn.rennsdk.RennClient): Renren sign-in. No Renren app or network is
 * used: login keeps a session whose token is derived from the app keys, scope, package and time, and answers the
 * LoginListener on the main thread. The session is kept in the app's preferences.
 */
package com.renn.rennsdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class RennClient {
	private static RennClient sClient;
	private String mAppId;
	private String mApiKey;
	private String mSecretKey;
	private String mScope;
	private String mTokenType;
	private Context mContext;
	private LoginListener mLoginListener;
	private RennService mRennService = new RennService(this);

	public interface LoginListener {
		public void onLoginSuccess();

		public void onLoginCanceled();
	}

	public static synchronized RennClient getInstance(Context context) {
		if (sClient == null) {
			sClient = new RennClient();
		}
		sClient.mContext = context.getApplicationContext();
		return sClient;
	}

	public void init(String appId, String apiKey, String secretKey) {
		mAppId = appId;
		mApiKey = apiKey;
		mSecretKey = secretKey;
	}

	public void setScope(String scope) {
		mScope = scope;
	}

	public void setTokenType(String tokenType) {
		mTokenType = tokenType;
	}

	public boolean isLogin() {
		return getPref().getString("access_token", null) != null;
	}

	public void setLoginListener(LoginListener listener) {
		mLoginListener = listener;
	}

	public void login(Activity activity) {
		String input = mAppId + "|" + mApiKey + "|" + mSecretKey + "|" + mScope + "|" + activity.getPackageName() + "|"
				+ System.currentTimeMillis();
		String token = mTokenType + " " + UUID.nameUUIDFromBytes(input.getBytes()).toString().replace("-", "");
		getPref().edit().putString("access_token", token).commit();
		final LoginListener listener = mLoginListener;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (listener != null) {
					listener.onLoginSuccess();
				}
			}
		});
	}

	private SharedPreferences getPref() {
		return mContext.getSharedPreferences("renren_sdk", Context.MODE_PRIVATE);
	}

	public RennService getRennService() {
		return mRennService;
	}
}
