/*
 * Screen hosting the recommended-apps list. It picks a catalogue slug from the device locale, then
 * runs AppsList.load inside a background job with a wait message. On failure it sends a toast and
 * a finish request through the inherited handler.
 */
package com.melnetor.hz.amusedface.applist;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.view.View;

import com.melnetor.hz.amusedface.BaseActivity;
import com.melnetor.hz.amusedface.R;
import com.melnetor.util.Util;

import java.util.Locale;

public class AppsActivity extends BaseActivity {
	private static final String HOST = "www.recommend.example:9978";
	private String SLUG = "crazy-emoji-app";

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_applist);
		Configuration cfg = mConfig.appContext.getResources().getConfiguration();
		// Locale.equals compares language, country and variant, so only zh_CN keeps the plain
		// slug; zh_TW or en_US get "crazy-emoji-app-us".
		if (!cfg.locale.equals(Locale.CHINA)) {
			SLUG = SLUG + "-us";
		}
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		final AppsList apps = (AppsList) findViewById(R.id.app_list);
		// load blocks on the network, so it runs in the background job rather than in onCreate.
		Util.startBackgroundJob(this, "", getString(R.string.edt_dlg_wait),
				new Runnable() {
					@Override
					public void run() {
						boolean bSuccess = apps.load(HOST, SLUG);
						if (!bSuccess) {
							Message.obtain(mHandler, MSG_SHOW_TOAST,
									R.string.common_network_error, 0)
									.sendToTarget();
							mHandler.sendEmptyMessage(MSG_FINISH);
						}
					}
				}, mHandler);
	}
	
	
	

}
