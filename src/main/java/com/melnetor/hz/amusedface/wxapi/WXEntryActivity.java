/*
 * onCreate hands the launching intent to the WeChat API with this activity as the event handler,
 * then finishes at once, so the activity never shows. The callbacks pass results on through static
 * AppConfig fields. onResp serves only the first of preshare, share and diamond that is set, then
 * nulls it so a later response cannot reach that screen again.
 */
package com.melnetor.hz.amusedface.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.melnetor.hz.amusedface.AppConfig;
import com.melnetor.hz.amusedface.CameraActivity;
import com.sns.ShareUtil;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.ConstantsAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * WeChat calls the app back here. The answer to a message the app sent goes to the screen waiting in
 * AppConfig.preshare, share or diamond; a request for a GIF opens the camera, whose preview answers it with
 * AppConfig.TANSACTION.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WXAPIFactory.createWXAPI(this, ShareUtil.APP_ID_WX).handleIntent(getIntent(), this);
		finish();
	}

	@Override
	public void onReq(BaseReq req) {
		// A content request from WeChat: the flag and the transaction are stored before
		// CameraActivity starts, so the camera screen can read them.
		if (req.getType() == ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX) {
			AppConfig.getInstance().mIsFromWx = true;
			AppConfig.getInstance().TANSACTION = req.transaction;
			startActivity(new Intent(this, CameraActivity.class));
		}
	}

	@Override
	public void onResp(BaseResp resp) {
		// Only responses to messages this app sent are handled.
		if (resp.getType() != ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
			return;
		}
		boolean ok = resp.errCode == BaseResp.ErrCode.ERR_OK;
		if (AppConfig.preshare != null) {
			AppConfig.preshare.closeProgressDlg();
			if (ok)
				AppConfig.preshare.showShareComplete();
			AppConfig.preshare = null;
		} else if (AppConfig.share != null) {
			AppConfig.share.closeProgressDlg();
			if (ok)
				AppConfig.share.showShareComplete();
			AppConfig.share = null;
		} else if (AppConfig.diamond != null) {
			// Diamond separates outcomes: success shows the completion alert, auth denial and
			// unknown errors show toasts, and user cancellation shows nothing.
			AppConfig.diamond.hidemProgressDialog();
			if (ok)
				AppConfig.diamond.showAlertDlgComplete();
			else if (resp.errCode == BaseResp.ErrCode.ERR_AUTH_DENIED)
				AppConfig.diamond.showToastAuthDeny();
			else if (resp.errCode != BaseResp.ErrCode.ERR_USER_CANCEL)
				AppConfig.diamond.showToastUnknow();
			AppConfig.diamond = null;
		}
	}
}
