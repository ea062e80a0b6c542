/*
 * Lets the user place an already warped face animation into a chosen photo frame and save the
 * result as an animated GIF. onCreate lists the frame thumbnails and shows frame 0. It also starts
 * a background job that loads the object picked on the previous screen and runs the warp. A
 * self-reposting handler message then cycles the warped frames through the preview every 200 ms.
 * The save button composes each warped frame into the selected frame on a background thread,
 * writes the GIF, registers it in the media store and opens ShareActivity through a second
 * message.
 */
package com.melnetor.facewarp;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;

import com.melnetor.gif.AnimatedGifEncoder;
import com.melnetor.hz.amusedface.BaseActivity;
import com.melnetor.hz.amusedface.R;
import com.melnetor.hz.amusedface.ShareActivity;
import com.melnetor.hz.amusedface.detect.FacialClapack;
import com.melnetor.util.StorageUtil;
import com.melnetor.util.Util;

public class FaceWarpFrameActivity extends BaseActivity implements View.OnClickListener{

	/**
	 * Preview animation tick that reposts itself; MSG_SKIP_SHARE takes the next code so the two
	 * never collide.
	 */
	private static final int MSG_REFRESH_BMP = 0X111;
	private static final int MSG_SKIP_SHARE = MSG_REFRESH_BMP+1;
	
	/**
	 * Intent extra key under which ShareActivity receives the saved GIF's file path.
	 */
	public static final String GIF_FILEPATH_SAVED = "gifFilePath"; 
	
	private WarpPreviewView mPreview = null;
	private Bitmap objBmp = null;
	private double[] makeDuff = null;
	private WarpXYUntil clapackUntil;
	private FacialClapack clapack;
	/**
	 * Set while the screen is paused or while saving; the refresh loop keeps reposting but skips
	 * drawing.
	 */
	private boolean mbPause = false;
	
	private View selectView;
	/**
	 * Position of the selected frame; it starts at 0 to match the thumbnail highlighted in
	 * loadAdapter.
	 */
	private int mCurrObj = 0;
	private LinearLayout mFrames;
	private WarpFrameBottomAdapter bgAdapter;
	private WarpFrameBottomAdapter.ClapackFrameItemListener 
	bgListener = new WarpFrameBottomAdapter.ClapackFrameItemListener() {
		
		@Override
		public void FrameItemListener(View v, int positon) {
			// Tapping the already selected frame does nothing, so the animation is not restarted.
			if(mCurrObj != positon){
				 mCurrObj = positon;
				if (selectView!=null)
					selectView.setBackgroundDrawable(null);
				selectView = v;
				selectView.setBackgroundResource(R.drawable.check);
				loadClapackView(positon);
			}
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
		view.setBackgroundColor(0x00000000);
		loadAdapter();
		
		mPreview = (WarpPreviewView)findViewById(R.id.facewrap_previewview);
		clapackUntil = new WarpXYUntil(this);
		loadClapackView(0);
		
		// The object chosen on the previous screen; it defaults to 0 when the extra is absent.
		clapackWork(getIntent().getIntExtra("clapack_index", 0));
	}
	
	private void faceWarpWork(){
		if (clapack == null)
			clapack = new FacialClapack();
	}
	
	/**
	 * Runs as a background job that loads the object's image and mark config and warps it, then
	 * hands off to the UI thread through MSG_REFRESH_BMP.
	 */
	private void clapackWork(final int positon){
		Util.startBackgroundJob(this, "", "", new Runnable(){

			@Override
			public void run() {
				// Object folders have two-digit names: position 3 gives "03", while 12 stays "12".
				String index = positon+"";
				if(positon<10)
					index = "0"+positon;
				Bitmap bmp = clapackUntil.getFrameBitmap("res/warp/object/"+index+"/image.jpg");
				makeDuff = clapackUntil.getObjectMarkBuf("res/warp/object/"+index+"/config.json");
				
				// A FacialClapack is created only after a config has been parsed.
				if (makeDuff != null)
					faceWarpWork();
				
				// The warp runs only when both the config and the image loaded. Otherwise no
				// refresh is sent and the preview shows no face. objBmp is set once the warp is
				// done, so the refresh loop never draws from an unmade warp.
				if (clapack != null && bmp!=null){
					clapack.FaceWarpWork(makeDuff, bmp);
					objBmp = bmp;
					mHandler.sendEmptyMessage(MSG_REFRESH_BMP);
				}
			}
			
		},mHandler);
		
	}
	
	private void loadAdapter() {
		mFrames.removeAllViews();
		bgAdapter = new WarpFrameBottomAdapter(this, true, bgListener,"res/warp/frame");
		// Each thumbnail view is built once and added directly; the first is highlighted to match
		// mCurrObj = 0.
		for (int i = 0; i < bgAdapter.getCount(); i++) {
			View v = bgAdapter.getView(i, null, mFrames);
			if(i == 0){
				selectView = v.findViewById(R.id.laod_fl);
				selectView.setBackgroundResource(R.drawable.check);
			}
			mFrames.addView(v);
		}
	}
	
	private int mIdxFrame = 0;
	private void loadClapackView(int index){
		// Restarts playback at the first warped frame. The pending tick is removed before a new
		// one is posted, so switching frames does not start a second refresh chain.
		mCurrentBmpIndex = 0;
		mHandler.removeMessages(MSG_REFRESH_BMP);
		// Frame folders use the plain index, unlike the zero-padded object folders.
		Bitmap frame = clapackUntil.getFrameBitmap("res/warp/frame/"+index+"/image.png");
		mPreview.setFrame(frame, clapackUntil.getFrameFaceRect(index));
		mHandler.sendEmptyMessage(MSG_REFRESH_BMP);//开始图片切换
		mIdxFrame = index;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.warp_next:{
			// No warp was made when the object's image or config failed to load: nothing to save.
			if (objBmp == null)
				break;
			Util.startBackgroundJob(this, "", "", new Runnable(){

				@Override
				public void run() {
					// Freezes the preview while this thread reads the warped frames; onResume
					// clears the flag after returning from sharing.
					mbPause = true;
					
					long date = System.currentTimeMillis();
					String title = String.format(getString(R.string.clapakc_details),getIntent().getStringExtra("obj_clapack"));
					// The file name is the current time in milliseconds, and the same value is
					// passed as the media store date.
					String path = StorageUtil.DIRECTORY+"/"+date + ".gif";
					
					AnimatedGifEncoder gif = new AnimatedGifEncoder();
					// Repeat 0 makes the GIF loop forever; the 200 ms delay set per frame matches
					// the preview tick.
					gif.setQuality(20);
					gif.setRepeat(0);
					gif.setTransparent(0);
					gif.start(path);
					
					//准备相框和遮罩图
					Bitmap frame = clapackUntil.getFrameBitmap("res/warp/frame/"+mIdxFrame+"/save.png");
					Bitmap mask = clapackUntil.getFrameBitmap("res/warp/frame/"+mIdxFrame+"/mask.png");
					//人脸评估架Rect
					Rect srcRct = clapackUntil.getImageFaceRect();
					Rect dstRct = clapackUntil.getFrameFaceRect(mIdxFrame);
					
					// Output is half the frame size: a 600x800 frame gives 300x400 GIF frames.
					int sizeTime = 2;
					Matrix mt = new Matrix();
					mt.postScale(1.0f/sizeTime, 1.0f/sizeTime);
					
					for (int i=0; i<FaceWarpObjectiveActivity.PLAY_INDEX.length; i++) {
							
						// Receives the warped output at step PLAY_INDEX[i], at the object image's
						// size.
						Bitmap outbmp =  Bitmap.createBitmap(objBmp.getWidth(),objBmp.getHeight(),Bitmap.Config.ARGB_8888);
						clapack.getBmpwithIndex(FaceWarpObjectiveActivity.PLAY_INDEX[i], outbmp);
						
						Bitmap db =  Bitmap.createBitmap(dstRct.width(),dstRct.height(),Bitmap.Config.ARGB_8888);
						Canvas cs = new Canvas(db);
						// Crops the face area and stretches it to the size of the frame's face
						// rect.
						cs.drawBitmap(outbmp, srcRct, new Rect(0, 0, dstRct.width(), dstRct.height()), null);
						
						// Wherever the mask pixel is -1 (opaque white), the face pixel is cleared
						// to transparent so the frame shows through. The mask must be at least as
						// large as dstRct.
						for(int m=0;m<db.getHeight();m++){
							for(int n=0;n<db.getWidth();n++){
								int xx = mask.getPixel(n, m);
								if(xx==-1)
									db.setPixel(n, m, 0);
							}
						}
						Bitmap dbResize =  Bitmap.createBitmap(frame.getWidth()/sizeTime,frame.getHeight()/sizeTime,Bitmap.Config.ARGB_8888);
						cs = new Canvas(dbResize);
						// Drawing uses full-frame coordinates, and the half-scale matrix shrinks
						// everything into dbResize.
						cs.concat(mt);
						cs.drawBitmap(db, null, dstRct, null);
						//画上相框
						cs.drawBitmap(frame, 0, 0,null);
						// Each pass recycles its bitmaps right after use, so memory does not build
						// up across the frames.
						outbmp.recycle();
						db.recycle();
						gif.setDelay(200);
						gif.addFrame(dbResize);
						dbResize.recycle();
					}
					
					gif.finish();
					Uri uri = StorageUtil.insertImageToMediaStore(path, date, 0, 0L, null, getContentResolver(),title);
					
					mPath = path;
					mUri = uri;
					// Opening ShareActivity needs the UI thread, so the path and URI travel
					// through fields and a message.
					mHandler.sendEmptyMessage(MSG_SKIP_SHARE);
				}
				
			},mHandler);
			break;
		}
		case R.id.warp_back:{
			resetData();
			break;
		}
		default:
			break;
		}
	}
	
	private String mPath;
	private Uri mUri;
	
	private int mCurrentBmpIndex = 0;
	private boolean is0rder = true;
	@Override
	protected void handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_REFRESH_BMP:
			// Before the warp is done the tick returns without reposting, which ends the loop;
			// clapackWork starts it again.
			if(objBmp == null)
				return;
			
			// Reposted before the pause check, so the loop survives pauses.
			mHandler.sendEmptyMessageDelayed(MSG_REFRESH_BMP, 200);
			if(mbPause)
				break;
				// Ping-pong playback: past the last entry the index steps back and plays in
				// reverse down to 0. With 14 entries the order is 0..13, 13, 12..0, 1 and so on,
				// so the last frame shows twice and the first once.
				if (mCurrentBmpIndex == FaceWarpObjectiveActivity.PLAY_INDEX.length){
					is0rder = false;
					mCurrentBmpIndex--;
				}
				else if (mCurrentBmpIndex == 0)
					is0rder = true;
				// Each tick allocates a fresh bitmap for clapack to fill with the requested frame.
				Bitmap outbmp = Bitmap.createBitmap(objBmp.getWidth(),objBmp.getHeight(),Bitmap.Config.ARGB_8888);
				clapack.getBmpwithIndex(FaceWarpObjectiveActivity.PLAY_INDEX[mCurrentBmpIndex], outbmp);
			mPreview.setImage(outbmp,clapackUntil.getImageFaceRect());
				
			if (is0rder)
				mCurrentBmpIndex++;
			else 
				mCurrentBmpIndex--;
			break;
		case MSG_SKIP_SHARE:
			Intent intent = new Intent();
			intent.putExtra(GIF_FILEPATH_SAVED, mPath);
			intent.setData(mUri);
			intent.setClass(mConfig.appContext, ShareActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}
	
	private void resetData(){
		finish();
	}

	@Override
	protected void onDestroy() {
		// Stops pending ticks so no frame is drawn after destruction.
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
