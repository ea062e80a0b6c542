/*
 * Stand-in for the WeChat open SDK (com.tencent.mm.sdk.openapi.IWXAPI); made by WXAPIFactory.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

public interface IWXAPI {
	public boolean isWXAppInstalled();

	public boolean sendReq(BaseReq req);

	public boolean sendResp(BaseResp resp);

	public boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
