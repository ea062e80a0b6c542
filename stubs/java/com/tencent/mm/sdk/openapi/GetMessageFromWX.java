/*
 * Stand-in for the WeChat open SDK (com.tencent.mm.sdk.openapi.GetMessageFromWX): WeChat asks the app for a message
 * (Req) and the app answers with it (Resp).
 */
package com.tencent.mm.sdk.openapi;

public class GetMessageFromWX {
	public static class Req extends BaseReq {
		public int getType() {
			return ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX;
		}

		boolean checkArgs() {
			return true;
		}
	}

	public static class Resp extends BaseResp {
		public WXMediaMessage message;

		public int getType() {
			return ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX;
		}

		boolean checkArgs() {
			return message != null && message.checkArgs();
		}
	}
}
