/*
 * Stand-in for ShareSDK (cn.sharesdk.framework.Platform): one social platform. Nothing is sent: share writes the
 * post to the log under the tag "ShareSDK" and answers the listener on the main thread with the new post (an id
 * derived from the platform, text and link), or onError when there is nothing to post or the text repeats the
 * platform's previous post (a duplicate status).
 */
package cn.sharesdk.framework;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.UUID;

public abstract class Platform {
	public static final int ACTION_SHARE = 9;
	private static HashMap<String, String> sLastText = new HashMap<String, String>();
	private PlatformActionListener mListener;

	public static class ShareParams {
		private String mText;
		private String mTitle;
		private String mUrl;

		public void setText(String text) {
			mText = text;
		}

		public void setTitle(String title) {
			mTitle = title;
		}

		public void setUrl(String url) {
			mUrl = url;
		}
	}

	public Platform(Context context) {
	}

	public abstract String getName();

	public void setPlatformActionListener(PlatformActionListener listener) {
		mListener = listener;
	}

	public void share(final ShareParams params) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (mListener == null) {
					return;
				}
				if (TextUtils.isEmpty(params.mText) && TextUtils.isEmpty(params.mUrl)) {
					mListener.onError(Platform.this, ACTION_SHARE, new Throwable("nothing to share"));
				} else if (params.mText != null && params.mText.equals(sLastText.get(getName()))) {
					mListener.onError(Platform.this, ACTION_SHARE, new Throwable("duplicate status"));
				} else {
					sLastText.put(getName(), params.mText);
					Log.i("ShareSDK", getName() + " share " + params.mText + " " + params.mUrl);
					HashMap<String, Object> res = new HashMap<String, Object>();
					String input = getName() + "|" + params.mTitle + "|" + params.mText + "|" + params.mUrl;
					res.put("id", UUID.nameUUIDFromBytes(input.getBytes()).toString().replace("-", ""));
					res.put("text", params.mText);
					mListener.onComplete(Platform.this, ACTION_SHARE, res);
				}
			}
		});
	}
}
