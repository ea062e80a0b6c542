/*
 * Shows the user's face animating into the shape of a chosen object and lets the user pick that
 * object before moving on to framing. The face bitmap comes from mConfig and its marks from the
 * makeDuff extra; the screen closes if either is missing. Each pick runs clapackWork on a
 * background job, which loads that object's image and marks and warps the face toward them. It
 * then posts MSG_REFRESH for a 200 ms ping-pong animation and MSG_DEBUGVIEW to draw both mark
 * sets. Next passes the marks, the object position and the object name to FaceWarpFrameActivity.
 */
package com.melnetor.facewarp;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.melnetor.hz.amusedface.BaseActivity;
import com.melnetor.hz.amusedface.R;
import com.melnetor.hz.amusedface.detect.FacialClapack;
import com.melnetor.util.Util;

public class FaceWarpObjectiveActivity extends BaseActivity implements View.OnClickListener{
	
	
	/**
	 * Animation tick that reposts itself every 200 ms.
	 */
	private static final int MSG_REFRESH = 4097;
	private static final int MSG_DEBUGVIEW = MSG_REFRESH+1; 
	
	private WarpDebugView mDebugView = null;
	private ImageView mLoadImage = null;
	private boolean mbPause = false;
	
	
	private double[] orgBuf = null;
	private double[] makeDuff = null;
	private WarpXYUntil clapackUntil;
	private FacialClapack clapack;
	/**
	 * Warp steps played in order, shared with FaceWarpFrameActivity; the largest entry sets how
	 * many frames FacialClapack is initialized with.
	 */
	public static int[] PLAY_INDEX = new int[] { 0, 1, 3, 6, 10, 13, 15, 16, 18, 21,
		       25, 28, 30, 31 };
	
	private View selectView;
	private LinearLayout mFrames;
	private WarpFrameBottomAdapter bgAdapter;
	private WarpFrameBottomAdapter.ClapackFrameItemListener 
	bgListener = new WarpFrameBottomAdapter.ClapackFrameItemListener() {
		
		@Override
		public void FrameItemListener(View v, int positon) {
			if(mCurrObj != positon){
				 mCurrObj = positon;
				 // Playback restarts at the first entry going forward, and the old tick chain is
				 // removed before the new warp posts its own.
				 count = 0;
				 mCurrentBmpIndex = count;
				 is0rder = true;
				mHandler.removeMessages(MSG_REFRESH);
				if (selectView!=null)
					selectView.setBackgroundDrawable(null);
				selectView = v;
				selectView.setBackgroundResource(R.drawable.check);
				clapackWork(positon);
			}
		}
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.face_warp_object);
		
		findViewById(R.id.warp_back).setOnClickListener(this);
		findViewById(R.id.warp_next).setOnClickListener(this);
		
		mLoadImage = (ImageView)findViewById(R.id.load_image);
		// The plain face stays visible until the first warped frame replaces it.
		mLoadImage.setImageBitmap(mConfig.getFaceWarpBmp());
		
		ImageView clapackImageView = (ImageView)findViewById(R.id.clapack_image);
		Bitmap baBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.warp_main2);
		clapackImageView.setImageBitmap(baBitmap);
		
		mDebugView = (WarpDebugView)findViewById(R.id.debug_view);
		mFrames = (LinearLayout) findViewById(R.id.obj_thumb_list);
		loadAdapter();
		clapackUntil = new WarpXYUntil(this);
		
		// Marks of the user's face; without them or the face bitmap there is nothing to warp.
		orgBuf = getIntent().getDoubleArrayExtra("makeDuff");
		if (orgBuf == null || mConfig.getFaceWarpBmp() == null){
			finish();
			return;
		}
		clapackWork(0);
	}
	
	private void loadAdapter() {
		mFrames.removeAllViews();
		bgAdapter = new WarpFrameBottomAdapter(this, false, bgListener, "res/warp/object");
		for (int i = 0; i < bgAdapter.getCount(); i++) {
			View v = bgAdapter.getView(i, null, mFrames);
			if(i == 0){
				selectView = v.findViewById(R.id.laod_fl);
				selectView.setBackgroundResource(R.drawable.check);
			}
			mFrames.addView(v);
		}
	}
	
	/**
	 * Runs as a background job that loads the object at positon and warps toward its marks, then
	 * posts the refresh and debug messages to the UI thread.
	 */
	private void clapackWork(final int positon){
		Util.startBackgroundJob(this, "", "", new Runnable(){

			@Override
			public void run() {
				String index = positon+"";
				// Zero-pads the folder name: position 7 reads res/warp/object/07.
				if(positon<10)
					index = "0"+positon;
				objBmp = clapackUntil.getFrameBitmap("res/warp/object/"+index+"/image.jpg");
				makeDuff = clapackUntil.getObjectMarkBuf("res/warp/object/"+index+"/config.json");
				
				if (makeDuff != null)
					faceWarpWork();
				
				// Both messages are sent only after the warp, so their handlers can use objBmp and
				// clapack.
				if (clapack != null && makeDuff != null && objBmp != null){
					clapack.FaceWarpWork(makeDuff, objBmp);
					mHandler.sendEmptyMessage(MSG_REFRESH);
					mHandler.sendEmptyMessage(MSG_DEBUGVIEW);
				}
			}
			
		},mHandler);
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.warp_back:
			finish();
			break;
		case R.id.warp_next:{
			Intent intent = new Intent();
			// The face marks are passed on under the "org_bug" key, with the object position and
			// its display name.
			intent.putExtra("org_bug", orgBuf);
			intent.putExtra("clapack_index", mCurrObj);
			intent.putExtra("obj_clapack", getString(bgAdapter.getSelectObj(mCurrObj)));
			intent.setClass(this, FaceWarpFrameActivity.class);
			startActivity(intent);
			break;
		}
		default:
			break;
		}
	}

	private Bitmap objBmp = null;
	int mCurrentBmpIndex = 0;
	private int mCurrObj = 0;
	int count = 0;
	private boolean is0rder = true;
	
	@Override
	protected void handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_REFRESH:
			// Reposted before the pause check, so pausing freezes the picture but keeps the loop
			// alive until onResume lets it draw again.
			mHandler.sendEmptyMessageDelayed(MSG_REFRESH, 200);
			if(mbPause)
				break;
				// Same ping-pong as the framing screen: the index bounces between 0 and
				// PLAY_INDEX.length - 1.
				if (mCurrentBmpIndex == PLAY_INDEX.length){
					is0rder = false;
					mCurrentBmpIndex--;
				}
				else if (mCurrentBmpIndex == 0)
					is0rder = true;
				Bitmap outbmp = Bitmap.createBitmap(objBmp.getWidth(),objBmp.getHeight(),Bitmap.Config.ARGB_8888);
				clapack.getBmpwithIndex(PLAY_INDEX[mCurrentBmpIndex], outbmp);
			mLoadImage.setImageBitmap(outbmp);
				
			if (is0rder)
				mCurrentBmpIndex++;
			else 
				mCurrentBmpIndex--;
			break;
		case MSG_DEBUGVIEW:
			// Sizes the overlay to the object image and draws the face's source marks next to the
			// object's target marks.
			mDebugView.setImageSize(objBmp.getWidth(),objBmp.getHeight());
			mDebugView.setFacialMarksSrc(orgBuf);
			mDebugView.setFacialMarksDst(makeDuff);
			mDebugView.invalidate();
			break;
		default:
			break;
		}
	}

	private void faceWarpWork(){
		if (clapack == null){
			clapack = new FacialClapack();
			// Created once with 31 + 1 = 32 frames; later selections reuse this instance and only
			// call FaceWarpWork with new marks.
			clapack.initialize(PLAY_INDEX[PLAY_INDEX.length-1]+1,orgBuf, mConfig.getFaceWarpBmp());
		}
	}

	@Override
	protected void onDestroy() {
		// Stops the ticks before clapack is uninitialized, so no tick uses it afterwards.
		mHandler.removeMessages(MSG_REFRESH);
		if (clapack!=null) 
		{
			clapack.uninitialize();
			clapack = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mbPause = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		mbPause = false;
	}
	
}
