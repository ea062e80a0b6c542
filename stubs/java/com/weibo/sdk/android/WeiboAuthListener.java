/*
 * Stand-in for the Sina Weibo Android SDK v2 (com.weibo.sdk.android.WeiboAuthListener): answer of a sign-in.
 */
package com.weibo.sdk.android;

import android.os.Bundle;

public interface WeiboAuthListener {
	public void onComplete(Bundle values);

	public void onWeiboException(WeiboException e);

	public void onError(WeiboDialogError e);

	public void onCancel();
}
