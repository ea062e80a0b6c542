/*
 * Stand-in for the WeChat open SDK (com.tencent.mm.sdk.openapi.ConstantsAPI): command types, and the extras of the
 * Intent that brings a request or an answer to the app's .wxapi.WXEntryActivity (the stand-in's own format).
 */
package com.tencent.mm.sdk.openapi;

public interface ConstantsAPI {
	int COMMAND_SENDMESSAGE_TO_WX = 2;
	int COMMAND_GETMESSAGE_FROM_WX = 3;

	String EXTRA_COMMAND_TYPE = "_wxapi_command_type";
	String EXTRA_TRANSACTION = "_wxapi_transaction";
	/** present only on answers (BaseResp) */
	String EXTRA_ERRCODE = "_wxapi_baseresp_errcode";
	String EXTRA_ERRSTR = "_wxapi_baseresp_errstr";
}
