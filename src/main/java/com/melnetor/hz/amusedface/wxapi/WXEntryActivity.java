package com.melnetor.hz.amusedface.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.melnetor.hz.amusedface.AppConfig;
import com.melnetor.hz.amusedface.DiamondActivity;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * WeChat answers the app's requests here. The diamond screen's Moments share is paid when WeChat reports it sent.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WXAPIFactory.createWXAPI(this, null).handleIntent(getIntent(), this);
		finish();
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		DiamondActivity diamond = AppConfig.diamond;
		if (diamond != null) {
			AppConfig.diamond = null;
			diamond.hidemProgressDialog();
			if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
				diamond.showAlertDlgComplete();
			}
		}
	}
}
