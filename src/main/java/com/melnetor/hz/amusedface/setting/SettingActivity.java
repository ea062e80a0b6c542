/*
 * Inflates main_setting and sends clicks from the back control and the help entry through one
 * onClick, which switches on the view id. Back finishes the screen, and the help entry starts
 * FeedBackActivity.
 */
package com.melnetor.hz.amusedface.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.melnetor.hz.amusedface.BaseActivity;
import com.melnetor.hz.amusedface.R;

/**
 * Settings screen: back, and the entry that opens the feedback screen.
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_setting);
		// The activity is the listener for both views, so onClick must tell them apart by id.
		findViewById(R.id.setting_back).setOnClickListener(this);
		findViewById(R.id.help_web_txt).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.setting_back:
			finish();
			break;
		case R.id.help_web_txt:
			startActivity(new Intent(this, FeedBackActivity.class));
			break;
		}
	}
}
