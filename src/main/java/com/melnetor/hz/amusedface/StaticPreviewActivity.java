/*
 * Plays the frames held in mConfig.mRecorderExpand as a looping preview, then on confirmation
 * saves them as a GIF in a background job. After saving, it either sends the result back through
 * ShareUtil when mConfig.mIsFromWx is set, or opens ShareActivity with the saved path and URI. The
 * loop is driven by handler message 16387, which requeues itself every AppConfig.FRAME_INTERVAL
 * until it is removed. The recorder lives in the shared mConfig, and finish() recycles it and
 * clears it together with tempIndex and mEmojiTitle.
 */
package com.melnetor.hz.amusedface;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.melnetor.util.BitmapUtil;
import com.melnetor.util.StorageUtil;
import com.melnetor.util.Util;
import com.sns.ShareUtil;

public class StaticPreviewActivity extends BaseActivity implements View.OnClickListener{
	/**
	 * Extra key under which the saved GIF path is handed to ShareActivity.
	 */
	public static final String GIF_FILEPATH_SAVED = "gifFilePath";
	public static final String GIF_FILEPATH_PER_ARRBYTE = "gifFirstArrByte";
	private static final String TAG  = "PreviewActivity";
	

	
	private RelativeLayout mPanelViewfinder = null;
	private ImageView mImageViewOk = null;
	private ImageView mImageViewCancel = null;
	private ImageView mImageViewPreviewItems = null;
	
	private int mPreviewItemsCount = 0;
	/**
	 * Grows by one on every tick and is only reduced modulo mPreviewItemsCount where it is read.
	 */
	private int mPreviewItemIndex = 0;
	private	int	 mDisplayW = 0;
	private int  mDisplayH = 0;
	/**
	 * The frame currently shown in the ImageView; it is recycled when the next frame takes its
	 * place.
	 */
	private Bitmap mBmpDisplay = null;
	
	private String mGifPath = null;
	private String mFilePath = null;
	private Bitmap mBmpThunmb = null;
	private Intent mTmpIntent = null;
	
	private float mMatscale = 0 ;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_staticpreview);
		initControls();
	}

	private void initControls(){
		mTmpIntent = getIntent();
		mFilePath = mTmpIntent.getStringExtra("filePath");
		// When the extras are absent the default -1 equals MATCH_PARENT, so the size check below
		// still passes and the view fills its parent.
		mDisplayW = mTmpIntent.getIntExtra("view_w", -1);
		mDisplayH =mTmpIntent.getIntExtra("view_h", -1);
		Log.d(TAG, "mFilePath="+mFilePath);
		mPanelViewfinder = (RelativeLayout)findViewById(R.id.preview_rl_panel_viewfinder);
		mImageViewOk = (ImageView)findViewById(R.id.preview_imageview_ok);
		mImageViewCancel = (ImageView)findViewById(R.id.preview_imageview_cancel);
		
		mImageViewOk.setOnClickListener(this);
		mImageViewCancel.setOnClickListener(this);
		
		mImageViewPreviewItems = (ImageView)findViewById(R.id.preview_imageview);
		if (mDisplayW!=0&&mDisplayH!=0) {
			mImageViewPreviewItems.setLayoutParams(new RelativeLayout.LayoutParams(mDisplayW, mDisplayH));
		}
		Matrix matrix = new Matrix();
		matrix.setScale(mMatscale, mMatscale);
		
		// With no recorder there is nothing to preview, so the activity closes at once.
		if(mConfig.mRecorderExpand == null){
			finish();
		}else{
			mPreviewItemsCount = mConfig.mRecorderExpand.getFrameCount();
			// start the frame animation loop
			if(mPreviewItemsCount>0)
			mHandler.sendEmptyMessage(16387);
				
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		// Centres the preview in the area above the bottom bar. This runs here because the bar's
		// height is only known after layout. Example: a 1080x1920 screen, a 200 px bar and a
		// 600x600 view give a top margin of (1920-200-600)/2=560 and a left margin of
		// (1080-600)/2=240.
		if(mDisplayW!=0&&mDisplayH!=0){
			int w = getResources().getDisplayMetrics().widthPixels;
			int h = getResources().getDisplayMetrics().heightPixels;
			int bottomH = findViewById(R.id.preview_rl_bottom).getHeight();
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)mImageViewPreviewItems.getLayoutParams();
			int hh = (h-bottomH -mDisplayH)/2;
			int ww = (w-mDisplayW)/2;
			lp.topMargin = hh;
			lp.leftMargin = ww;
			mImageViewPreviewItems.setLayoutParams(lp);
		}
		
	}
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}



	@Override
	protected void onDestroy() {
		if(mFilePath==null)
			mImageViewPreviewItems.setVisibility(View.GONE);
		super.onDestroy();
	}

	@Override
	protected void handleMessage(Message msg) {
		switch(msg.what){
			case 16387:
			 {
				// finish() can null the recorder while a tick is still queued, so the loop ends
				// here instead of reading frames.
				if(mConfig.mRecorderExpand == null){
					finish();
				}else{
					// The index cycles through the frames; with 3 frames it runs 0,1,2,0,1,... The
					// next tick is queued before the current frame is drawn.
					final int index = (mPreviewItemIndex++)%mPreviewItemsCount;
					mHandler.sendEmptyMessageDelayed(16387, AppConfig.FRAME_INTERVAL);
					Bitmap temp = mConfig.mRecorderExpand.getFrame(index);
					mImageViewPreviewItems.setImageBitmap(temp);
					// The previous frame is recycled only after the ImageView has been handed the
					// new one.
					if(mBmpDisplay!=null){
						mBmpDisplay.recycle();
					}
					mBmpDisplay = temp;
				}
			}break;
			default:super.handleMessage(msg);break;
		}
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.preview_imageview_ok:{
				// Stops the preview loop so that no tick reads the recorder while save() runs.
				mHandler.removeMessages(16387);
				String msg = getString(R.string.edt_dlg_wait);
				Runnable jobToRun = new Runnable(){
					@Override
					public void run() {
						long time = System.currentTimeMillis();
						// The file is named after the current time in milliseconds, under
						// StorageUtil.DIRECTORY.
						mGifPath = StorageUtil.DIRECTORY + "/" + time + ".gif";
						Uri uri=null;
						if(mConfig.mRecorderExpand != null){
							uri = mConfig.mRecorderExpand.save(mGifPath, mConfig.mEmojiTitle);//this method is time-consuming.
							Log.d("PreviewActivity SmConfig.mIsFromWx", " "+mConfig.mIsFromWx);
							// On the Wx path the reply is built and finish() is called on the
							// handler's thread. The early return skips MSG_FINISH, because
							// finish() is already called there.
							if(mConfig.mIsFromWx){
								setDestroyMark(true);
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										setWxRsponMessage();
										finish();
									}
								});
								return;
							}else{
								// Otherwise ShareActivity is started through MSG_START_ACTIVITY,
								// and MSG_FINISH follows. MSG_FINISH is also sent when the
								// recorder was already gone.
								Intent intent = new Intent();
								intent.putExtra(GIF_FILEPATH_SAVED, mGifPath);
								intent.setData(uri);
								intent.setClass(mConfig.appContext, ShareActivity.class);
								Message msg = Message.obtain(mHandler, MSG_START_ACTIVITY, intent);
								mHandler.sendMessage(msg);
							}
						}
						mHandler.sendEmptyMessage(MSG_FINISH);
					}
				};
				// jobToRun is passed to Util.startBackgroundJob along with the wait text and
				// mHandler. Its results reach the UI only through mHandler messages and posts.
				Util.startBackgroundJob(this, "", msg, jobToRun, mHandler);
			}break;
			case R.id.preview_imageview_cancel:{
				// Cancel records false in mToDestroy, but only when the request came from Wx, and
				// then closes.
				setDestroyMark(false);
				finish();
			}break;
		}
	}
	@Override
	public void finish() {
		super.finish();
		// The recorder's frames are released here, so every exit that goes through finish() frees
		// them and resets tempIndex to 1.
		if(mConfig.mRecorderExpand != null){
			mConfig.mRecorderExpand.recycle();
			mConfig.mRecorderExpand = null;
			mConfig.tempIndex=1;
			mConfig.mEmojiTitle = null;
		}
	}
	
	private void setDestroyMark(boolean mToDestroy) {
		// This is a no-op unless mIsFromWx is set.
		if(mConfig.mIsFromWx){
			Log.d("setDestroyMark", ""+mToDestroy);
			mConfig.mToDestroy = mToDestroy;
		}
	}
	/**
	 * Wechat plugin
	 */
	private void setWxRsponMessage(){

		// Reads mRecorderExpand, so it must run before finish() clears it, as the posted Runnable
		// in onClick does.
		mBmpThunmb = mConfig.mRecorderExpand.getFrame(0);
		// 将缩略图大小设为90/90
		mBmpThunmb= BitmapUtil.createBitmap(mBmpThunmb, 90, 90);
		ShareUtil mShareutil = ShareUtil.getInstance(mConfig.appContext);
		mShareutil.snsWXpluginUploadPic(StaticPreviewActivity.this, mGifPath, mBmpThunmb, mConfig.TANSACTION);
	}
	@SuppressWarnings("unused")
	private void setWxRsponMessageFromG(){
		Log.d("PreviewActivity mFilePath", ""+mFilePath);
		// Does the same upload as setWxRsponMessage but takes the thumbnail from the file at
		// mFilePath, and does nothing when that path is null.
		if(mFilePath!=null){
			mBmpThunmb = BitmapUtil.getThumbnail(mFilePath, 90, 90, false);
			// 将缩略图大小设为90/90
			mBmpThunmb= BitmapUtil.createBitmap(mBmpThunmb, 90, 90);
			Log.d("PreviewActivity mBmpThunmb", ""+mBmpThunmb.getWidth()+" "+mBmpThunmb.getHeight());
			ShareUtil mShareutil  = ShareUtil.getInstance(mConfig.appContext);
			mShareutil.snsWXpluginUploadPic(StaticPreviewActivity.this, mFilePath, mBmpThunmb, mConfig.TANSACTION);
		}
	}
}
