/*
 * Stand-in for the WeChat open SDK (com.tencent.mm.sdk.openapi.WXAPIFactory). No WeChat is contacted:
 * - isWXAppInstalled asks the PackageManager for the WeChat package com.tencent.mm;
 * - sendReq/sendResp return false when WeChat is missing or the message is invalid; otherwise WeChat's answer
 *   (errCode ERR_OK, same command type and transaction) is started as an Intent to the app's
 *   <package>.wxapi.WXEntryActivity, with the extras named in ConstantsAPI;
 * - handleIntent rebuilds the answer (BaseResp, when the errcode extra is present) or WeChat's request
 *   (GetMessageFromWX.Req) from such an Intent and hands it to the handler.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class WXAPIFactory {
	/**
	 * appId is ignored in this stub, unlike the WeChat SDK, which uses it to identify the app to
	 * WeChat.
	 */
	public static IWXAPI createWXAPI(final Context context, String appId) {
		return new IWXAPI() {
			public boolean isWXAppInstalled() {
				try {
					context.getPackageManager().getPackageInfo("com.tencent.mm", 0);
					return true;
				} catch (PackageManager.NameNotFoundException e) {
					return false;
				}
			}

			public boolean sendReq(BaseReq req) {
				if (!isWXAppInstalled() || !req.checkArgs()) {
					return false;
				}
				answer(req.getType(), req.transaction);
				return true;
			}

			public boolean sendResp(BaseResp resp) {
				if (!isWXAppInstalled() || !resp.checkArgs()) {
					return false;
				}
				answer(resp.getType(), resp.transaction);
				return true;
			}

			private void answer(int type, String transaction) {
				Intent intent = new Intent();
				intent.setClassName(context.getPackageName(), context.getPackageName() + ".wxapi.WXEntryActivity");
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra(ConstantsAPI.EXTRA_COMMAND_TYPE, type);
				intent.putExtra(ConstantsAPI.EXTRA_ERRCODE, BaseResp.ErrCode.ERR_OK);
				intent.putExtra(ConstantsAPI.EXTRA_TRANSACTION, transaction);
				context.startActivity(intent);
			}

			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				if (intent == null || !intent.hasExtra(ConstantsAPI.EXTRA_COMMAND_TYPE)) {
					return false;
				}
				int type = intent.getIntExtra(ConstantsAPI.EXTRA_COMMAND_TYPE, 0);
				if (intent.hasExtra(ConstantsAPI.EXTRA_ERRCODE)) {
					BaseResp resp;
					if (type == ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX) {
						resp = new GetMessageFromWX.Resp();
					} else {
						resp = new SendMessageToWX.Resp();
					}
					resp.errCode = intent.getIntExtra(ConstantsAPI.EXTRA_ERRCODE, BaseResp.ErrCode.ERR_OK);
					resp.errStr = intent.getStringExtra(ConstantsAPI.EXTRA_ERRSTR);
					resp.transaction = intent.getStringExtra(ConstantsAPI.EXTRA_TRANSACTION);
					handler.onResp(resp);
					return true;
				}
				if (type == ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX) {
					BaseReq req = new GetMessageFromWX.Req();
					req.transaction = intent.getStringExtra(ConstantsAPI.EXTRA_TRANSACTION);
					handler.onReq(req);
					return true;
				}
				return false;
			}
		};
	}
}
