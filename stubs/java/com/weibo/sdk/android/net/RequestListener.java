/*
 * Stand-in for the Sina Weibo Android SDK v2 (com.weibo.sdk.android.net.RequestListener): answer of an API call.
 */
package com.weibo.sdk.android.net;

import com.weibo.sdk.android.WeiboException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public interface RequestListener {
	public void onComplete(String response);

	public void onComplete4binary(ByteArrayOutputStream responseOS);

	public void onIOException(IOException e);

	public void onError(WeiboException e);
}
