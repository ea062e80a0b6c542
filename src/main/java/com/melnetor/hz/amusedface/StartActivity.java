/*
 * Splash screen that checks for free storage and then prepares resources on a background thread.
 * That thread initialises the emoji data source and, on the first run after an update or when
 * AppConfig.RES_PATH is missing, unzips asset archives into it and updates the database. The
 * handler waits 1.5 s, then polls every 50 ms while the thread runs, showing a wait animation.
 * Once the thread has ended it joins it and opens MainActivity.
 */
package com.melnetor.hz.amusedface;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.melnetor.emoji.EmojiDataSource;
import com.melnetor.util.CompatibilityUtil;
import com.melnetor.util.SoundUtil;
import com.melnetor.util.StorageUtil;
import com.melnetor.util.ToastUtil;
import com.melnetor.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class StartActivity extends Activity {
	private static final int MSG_ENTER_MAIN = 0x1001;
	
	private boolean mIsSpecialVersion = true;
	private Intent mTmpintent = null;
	private Thread mInitThread = null;
	private ImageView mViewWaiting = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start);
		
		mViewWaiting = (ImageView) findViewById(R.id.act_start_waiting);
		mTmpintent = getIntent();
		String chl = CompatibilityUtil.getUMengChannel(getApplicationContext());
		// This channel gets its own bottom label.
		if (chl.equalsIgnoreCase("CHL_360A")) {
			ImageView viewImg = (ImageView) findViewById(R.id.act_start_rl_img_bottom);
			viewImg.setImageResource(R.drawable.start_home_bottom_label_360);
			viewImg.setVisibility(View.VISIBLE);
		}
		long availableSize = StorageUtil.getSystemAvailableSize();
		// With under 1 MiB free, the activity ends before the thread starts or any message is
		// queued, so mInitThread is never read while null.
		if (availableSize < 1024 * 1024) {//1M
			ToastUtil.showShortToast(getApplicationContext(), R.string.common_sys_storage_full);
			finish();
		}
		else if (!StorageUtil.checkStorage()) {
			ToastUtil.showShortToast(getApplicationContext(), R.string.common_ext_storage_full);
			finish();
		}
		else {
			mInitThread = new InitResourceThread();
			mInitThread.start();
			
			SoundUtil.getInstance();
			
			// First readiness check after 1500 ms.
			mHandler.sendEmptyMessageDelayed(MSG_ENTER_MAIN, 1500);
		}
	}
	
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {	
			switch (msg.what) {
				case MSG_ENTER_MAIN:
								
					if (mInitThread.isAlive()) {
						
						// The animation is started on the first poll only; later polls just
						// reschedule.
						if (mViewWaiting.getVisibility() != View.VISIBLE) {
							mViewWaiting.setVisibility(View.VISIBLE);
							mViewWaiting.setBackgroundResource(R.drawable.waiting_anim);
							AnimationDrawable anim = (AnimationDrawable) mViewWaiting.getBackground();
							// Stopping before starting restarts the animation from its first
							// frame.
							anim.stop();
							anim.start();
						}
						
						mHandler.sendEmptyMessageDelayed(MSG_ENTER_MAIN, 50);
					}
					else {
						// The thread has already ended, so the join does not block.
						Util.joinThreadSilently(mInitThread);
						
						Intent intent = new Intent();
						intent.setClass(getApplicationContext(), MainActivity.class);
						
						startActivity(intent);
						overridePendingTransition(R.anim.fade, R.anim.hold);  
						finish();
					}
					
					break;
			}
		}
	};
	
	private class InitResourceThread extends Thread {
		public InitResourceThread() {
			setName("InitResThread");
		}
		
		@Override
		public void run() {	
			boolean mFileExisted = new File(AppConfig.RES_PATH).exists();
			EmojiDataSource.getInstance().initialize();
			boolean isUpgradeMode = AppConfig.getInstance().isFirstLoadAfterUpdate("init_res");
			try {
				if (isUpgradeMode || !mFileExisted) {
					String[] matches = getAssets().list("res");
					for (String src : matches) {
						// Archives starting with "all" go to every channel; the others are
						// unpacked only when their name starts with the current channel name.
						if (src.startsWith("all")) {
							unzipResources("res/" + src);
						}
						else {
							String chl = CompatibilityUtil.getUMengChannel(getApplicationContext());
							if (src.startsWith(chl)) {
								unzipResources("res/" + src);
							}
						}
					}
					EmojiDataSource.getInstance().updateDatabase();
				}
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void unzipResources(String path) {
		InputStream is = null;
		ZipInputStream inZip = null;
		
		try {
			is = getAssets().open(path);
			inZip = new ZipInputStream(is);
			
			byte[] buffer = new byte[512];
			String name;
			ZipEntry ze;
			while ((ze = inZip.getNextEntry()) != null) {
				// Entry paths are joined onto RES_PATH. Folders are created only for directory
				// entries, so files must come after their folder entries.
				name = AppConfig.RES_PATH + "/" +ze.getName();
				if (ze.isDirectory()) {
					File file = new File(name);
					file.mkdirs();
				}
				else {
					FileOutputStream out = new FileOutputStream(name);
					
					int count;
					try {
						// Copies in 512-byte chunks until the entry is exhausted.
						while((count = inZip.read(buffer)) > 0) {
							out.write(buffer, 0, count);
						}
					}
					finally {
						// Each output file is closed even when the copy fails; the zip and asset
						// streams are closed in the outer finally.
						Util.closeSilently(out);
					}
				}
			}
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		finally {
			Util.closeSilently(inZip);
			Util.closeSilently(is);
		}
	}
}
