/*
 * Lets subclasses post the MSG_ codes to mHandler from any thread. The work then runs on the main
 * thread in handleMessage, which subclasses can override to add their own codes. onCreate records
 * the display size into the shared config each time a screen is created, so the config holds the
 * latest screen's values. keepScreenOnAwhile and resetScreenOn both control the
 * FLAG_KEEP_SCREEN_ON window flag.
 */
package com.melnetor.hz.amusedface;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.melnetor.util.ToastUtil;

/**
 * Base of every screen: the shared AppConfig, a main-looper handler with the common messages, the screen size and
 * the keep-screen-on timer.
 */
public class BaseActivity extends Activity {
	public static final int MSG_START_ACTIVITY = 0x1001;
	public static final int MSG_FINISH = 0x1002;
	public static final int MSG_CLEAR_SCREEN_ON = 0x1003;
	public static final int MSG_SHOW_TOAST = 0x1004;
	/**
	 * 2 × 60 × 1000 = 120000 ms, which is two minutes.
	 */
	private static final int SCREEN_ON_DELAY = 2 * 60 * 1000;

	protected AppConfig mConfig = AppConfig.getInstance();
	/**
	 * Tied to the main looper, so messages run on the UI thread no matter which thread created the
	 * activity.
	 */
	protected Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			BaseActivity.this.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		mConfig.screenWidth = dm.widthPixels;
		mConfig.screenHeight = dm.heightPixels;
	}

	/**
	 * MSG_START_ACTIVITY expects an Intent in obj, and MSG_SHOW_TOAST passes arg1 to ToastUtil.
	 * Unknown codes are ignored here.
	 */
	protected void handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_START_ACTIVITY:
			startActivity((Intent) msg.obj);
			break;
		case MSG_FINISH:
			finish();
			break;
		case MSG_CLEAR_SCREEN_ON:
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			break;
		case MSG_SHOW_TOAST:
			ToastUtil.showShortToast(this, msg.arg1);
			break;
		}
	}

	protected void keepScreenOnAwhile() {
		// Removing the pending clear first restarts the two-minute countdown, so an earlier
		// message cannot switch the flag off early.
		mHandler.removeMessages(MSG_CLEAR_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		mHandler.sendEmptyMessageDelayed(MSG_CLEAR_SCREEN_ON, SCREEN_ON_DELAY);
	}

	/**
	 * Cancels the countdown and drops the flag straight away.
	 */
	protected void resetScreenOn() {
		mHandler.removeMessages(MSG_CLEAR_SCREEN_ON);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
}
