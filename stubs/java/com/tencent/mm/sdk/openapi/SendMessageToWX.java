/*
 * Stand-in for the WeChat open SDK (com.tencent.mm.sdk.openapi.SendMessageToWX): the app sends a message to a
 * WeChat chat (WXSceneSession) or to Moments (WXSceneTimeline).
 */
package com.tencent.mm.sdk.openapi;

public class SendMessageToWX {
	public static class Req extends BaseReq {
		public static final int WXSceneSession = 0;
		public static final int WXSceneTimeline = 1;
		public WXMediaMessage message;
		public int scene;

		public int getType() {
			return ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX;
		}

		boolean checkArgs() {
			return message != null && message.checkArgs();
		}
	}

	public static class Resp extends BaseResp {
		public int getType() {
			return ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX;
		}

		boolean checkArgs() {
			return true;
		}
	}
}
