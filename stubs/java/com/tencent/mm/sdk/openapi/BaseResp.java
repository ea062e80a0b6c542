/*
 * Stand-in for the WeChat open SDK (com.tencent.mm.sdk.openapi.BaseResp): an answer between the app and WeChat.
 */
package com.tencent.mm.sdk.openapi;

public abstract class BaseResp {
	/**
	 * The WeChat SDK also defines ERR_COMM, ERR_SENT_FAILED and ERR_UNSUPPORT, which this stub
	 * leaves out.
	 */
	public interface ErrCode {
		int ERR_OK = 0;
		int ERR_USER_CANCEL = -2;
		int ERR_AUTH_DENIED = -4;
	}

	public int errCode;
	public String errStr;
	public String transaction;

	public abstract int getType();

	abstract boolean checkArgs();
}
