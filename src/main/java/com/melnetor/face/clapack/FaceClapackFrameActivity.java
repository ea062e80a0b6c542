/*
 * Lets the user pick a decorative frame for an animated warped face, previews the animation inside
 * that frame, and exports it as a GIF before opening the share screen. onCreate fills the frame
 * thumbnail strip, shows frame 0 and starts a background job that warps the chosen object image
 * with FacialClapack. Once objBmp is set, MSG_REFRESH_BMP ticks every 200 ms on the handler and
 * steps through PLAY_INDEX. Tapping next pauses the preview, renders each PLAY_INDEX step into a
 * half-size GIF frame in the background, and posts MSG_SKIP_SHARE, which starts ShareActivity with
 * the file path and media Uri.
 */
package com.melnetor.face.clapack;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;

import com.melnetor.facewarp.WarpPreviewView;
import com.melnetor.gif.AnimatedGifEncoder;
import com.melnetor.hz.amusedface.BaseActivity;
import com.melnetor.hz.amusedface.R;
import com.melnetor.hz.amusedface.ShareActivity;
import com.melnetor.hz.amusedface.detect.FacialClapack;
import com.melnetor.util.StorageUtil;
import com.melnetor.util.Util;

public class FaceClapackFrameActivity extends BaseActivity implements
		View.OnClickListener {
	
	private static final int MSG_REFRESH_BMP = 273;
	private static final int MSG_SKIP_SHARE = 274;
	
	private WarpPreviewView mPreview = null;
	private FacialClapack clapack;
	private Bitmap objBmp = null;
	private double[] makeDuff = null;
	private LinearLayout mFrames;
	private boolean mbPause = false;
	private int mCurrObj = 0;
	private ClapackFrameBottomAdapter bgAdapter;
	private ClapackXYUntil clapackUntil;
	
	private String mPath;
	private Uri mUri;
	
	public static final String GIF_FILEPATH_SAVED = "gifFilePath";
	
	/**
	 * Ignores a tap on the frame already shown; otherwise it moves the check background to the
	 * tapped view and loads that frame.
	 */
	private ClapackFrameBottomAdapter.ClapackFrameItemListener bgListener = new ClapackFrameBottomAdapter.ClapackFrameItemListener(){
		@Override
		public void FrameItemListener(View v, int positon) {
			if(mCurrObj==positon)
				return;
			mCurrObj = positon;
			if(selectView!=null){
				selectView.setBackgroundDrawable(null);
			}
			selectView = v;
			selectView.setBackgroundResource(R.drawable.check);
			loadClapackView(positon);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.clapack_frame_main);
		
		findViewById(R.id.warp_next).setOnClickListener(this);
		findViewById(R.id.warp_back).setOnClickListener(this);
		
		mFrames = (LinearLayout) findViewById(R.id.frame_thumb_list);
		View view = findViewById(R.id.frame_ll);
		view.setBackgroundColor(Color.TRANSPARENT);
		loadAdapter();
		mPreview = (WarpPreviewView)findViewById(R.id.facewrap_previewview);
		
		clapackUntil = new ClapackXYUntil(this);
		loadClapackView(0);
		int idx = getIntent().getIntExtra("clapack_index", 0);
		clapackWork(idx);
		
		
	}
	
	private void faceWarpWork(){
		if (clapack==null)
			clapack = new FacialClapack();
	}
	
	/**
	 * Loads the object image and warp data for the given position off the UI thread. If the data
	 * is null and no FacialClapack existed yet, nothing is warped and objBmp stays null, so the
	 * preview loop never starts.
	 */
	private void clapackWork(final int positon){
		Util.startBackgroundJob(this, "", "", new Runnable(){
			@Override
			public void run() {
				Bitmap bmp = clapackUntil.getFrameBitmap("res/clapack/object/"+positon+"/"+"image.jpg");
				makeDuff = clapackUntil.getClapackIndex(positon);
				if(makeDuff!=null)
					faceWarpWork();
				
				// objBmp is set once the warp is done, so the refresh loop never draws from an
				// unmade warp.
				if(clapack!=null && bmp!=null){
					clapack.FaceWarpWork(makeDuff, bmp);
					objBmp = bmp;
					mHandler.sendEmptyMessage(MSG_REFRESH_BMP);
				}
			}
		},mHandler);
		
	}
	
	private void loadAdapter(){
		mFrames.removeAllViews();
		bgAdapter = new ClapackFrameBottomAdapter(this, true, bgListener, "res/clapack/frame");
		for (int i = 0; i < bgAdapter.getCount(); i++) {
			View v = bgAdapter.getView(i, null, mFrames);
			if (i == 0) {
				selectView = v.findViewById(R.id.laod_fl);
				selectView.setBackgroundResource(R.drawable.check);
			}
			mFrames.addView(v);
		}
	}
	
	private View selectView;
	
	private int mIdxFrame = 0;
	/**
	 * Removing pending refreshes before sending one keeps a single 200 ms refresh chain alive, and
	 * resetting the index restarts the animation from its first step.
	 */
	private void loadClapackView(int index) {
		mCurrentBmpIndex = 0;
		mHandler.removeMessages(MSG_REFRESH_BMP);
		Bitmap frame = clapackUntil.getFrameBitmap("res/clapack/frame/"+index+"/"+"image.png");
		mPreview.setFrame(frame, clapackUntil.getFrameFaceRect(index));
		
		// If the warp is not ready yet, this tick finds objBmp null and ends; clapackWork sends a
		// fresh tick when it finishes.
		mHandler.sendEmptyMessage(MSG_REFRESH_BMP);
		mIdxFrame = index;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.warp_back:
			resetData();
			break;
		case R.id.warp_next:
			Util.startBackgroundJob(this, "", "", new Runnable(){
				@Override
				public void run() {
					// Stops the preview loop from drawing while frames are exported; only onResume
					// clears it again.
					mbPause = true;
					long date = System.currentTimeMillis();
					String title = String.format(getString(R.string.clapakc_details), getIntent().getStringExtra("obj_clapack"));
					String path = StorageUtil.DIRECTORY + "/" + date + ".gif";
					AnimatedGifEncoder gif = new AnimatedGifEncoder();
					gif.setQuality(20);
					gif.setRepeat(0);
					
					gif.setTransparent(Color.TRANSPARENT);
					gif.start(path);
					
					// build bmp
					Bitmap frame = clapackUntil.getFrameBitmap("res/clapack/frame/"+mIdxFrame+"/"+"save.png");
					Bitmap mask = clapackUntil.getFrameBitmap("res/clapack/frame/"+mIdxFrame+"/"+"mask.png");
					
					Rect src = clapackUntil.getImageFaceRect();
					Rect dst = clapackUntil.getFrameFaceRect(mIdxFrame);
					
					// Output is downscaled by this factor: a 720x960 frame image gives 360x480 GIF
					// frames.
					int sampleSize = 2;
					
					Bitmap outbmp;
					
					Matrix matSample = new Matrix();
					matSample.postScale(1.f/sampleSize, 1.f/sampleSize);
					for(int i=0; i<FaceClapackObjectiveActivity.PLAY_INDEX.length; i++){
						outbmp = Bitmap.createBitmap(objBmp.getWidth(), objBmp.getHeight(), Config.ARGB_8888);
						clapack.getBmpwithIndex(FaceClapackObjectiveActivity.PLAY_INDEX[i], outbmp);
						// The face area of the warped image (src) is stretched into a bitmap the
						// size of the frame's face hole (dst).
						Bitmap crop = Bitmap.createBitmap(dst.width(), dst.height(), Config.ARGB_8888);
						Canvas canvas = new Canvas(crop);
						canvas.drawBitmap(outbmp, src, new Rect(0,0, dst.width(), dst.height()), null);
						
						// clear pixels where the mask is white
						for(int h = 0; h<crop.getHeight(); h++){
							for(int w = 0; w<crop.getWidth(); w++){
								// The mask is read at crop coordinates, so it must be at least as
								// large as dst.
								int m = mask.getPixel(w, h);
								if(m==0xffffffff){
									crop.setPixel(w, h, 0);
								}
							}
						}
						
						Bitmap res = Bitmap.createBitmap(frame.getWidth()/sampleSize, frame.getHeight()/sampleSize, Config.ARGB_8888);
						Canvas canvas1 = new Canvas(res);
						// With the half-scale matrix applied, the crop and the frame are drawn in
						// full-frame coordinates and land at half size, with the frame on top of
						// the face.
						canvas1.concat(matSample);
						canvas1.drawBitmap(crop, null, dst, null);
						canvas1.drawBitmap(frame, 0, 0, null);
						
						outbmp.recycle();
						crop.recycle();

						// 200 ms per frame matches the preview tick rate.
						gif.setDelay(200);
						gif.addFrame(res);
						res.recycle();
					}
					gif.finish();
					
					Uri uri = StorageUtil.insertImageToMediaStore(
							path,date, 0, 0L, null, getContentResolver(),title);
					
					mPath = path;
					mUri = uri;
					mHandler.sendEmptyMessage(MSG_SKIP_SHARE);
				}
				
			},mHandler);
			
			break;
		}
	}
	
	private int mCurrentBmpIndex = 0;
	private boolean is0rder = true;
	@Override
	protected void handleMessage(Message msg) {
		switch(msg.what){
		case MSG_REFRESH_BMP:
			if(objBmp==null)
				break;
			// Reschedules before the pause check, so the loop keeps ticking while paused and
			// resumes drawing when mbPause clears; only a null objBmp ends the chain.
			mHandler.sendEmptyMessageDelayed(MSG_REFRESH_BMP, 200);
			if(mbPause)
				break;
			
			// play forward, then backward, then forward again
			if(mCurrentBmpIndex == FaceClapackObjectiveActivity.PLAY_INDEX.length){
				is0rder = false;
				mCurrentBmpIndex--;
			}else if(mCurrentBmpIndex == 0){
				is0rder = true;
			}
			Bitmap outbmp = Bitmap.createBitmap(objBmp.getWidth(), objBmp.getHeight(), Config.ARGB_8888);
			clapack.getBmpwithIndex(FaceClapackObjectiveActivity.PLAY_INDEX[mCurrentBmpIndex], outbmp);
			mPreview.setImage(outbmp, clapackUntil.getImageFaceRect());
			if(is0rder){
				mCurrentBmpIndex++;
			}else{
				mCurrentBmpIndex--;
			}
			break;
		case MSG_SKIP_SHARE:
			Intent intent = new Intent();
			intent.putExtra(GIF_FILEPATH_SAVED, mPath);
			intent.setData(mUri);
			intent.setClass(mConfig.appContext, ShareActivity.class);
			startActivity(intent);
			break;
		}
	}
	
	private void resetData(){
		FaceClapackFrameActivity.this.finish();
	}
	
	@Override
	protected void onDestroy() {
		// Drops pending ticks so that no refresh runs after the activity is gone.
		mHandler.removeMessages(MSG_REFRESH_BMP);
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
