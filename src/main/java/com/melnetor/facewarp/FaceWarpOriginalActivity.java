/*
 * Shows a camera preview through a 4:3 viewfinder, captures one frame when the next button is
 * pressed, finds a face and its outline marks in it, and hands those marks to
 * FaceWarpObjectiveActivity. A CameraOpenThread opens the camera at creation, and surfaceChanged
 * waits for it before starting the preview. The capture path runs from the one-shot preview
 * callback to loadCameraBmp, which rotates the frame into mBmp, stops the preview and starts
 * FaceDetectThread. mCameraDevice, mBmp and mConfig are shared between the UI thread and these two
 * threads. onPause releases the camera and onResume reopens it.
 */
package com.melnetor.facewarp;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.melnetor.hz.amusedface.BaseActivity;
import com.melnetor.hz.amusedface.CameraHolder;
import com.melnetor.hz.amusedface.R;
import com.melnetor.hz.amusedface.detect.FaceDetect;
import com.melnetor.hz.amusedface.detect.FaceInfo;
import com.melnetor.hz.amusedface.detect.FacialMarkTrack;
import com.melnetor.hz.amusedface.detect.NV21Sampler;
import com.melnetor.util.CameraUtil;
import com.melnetor.util.LogUtil;
import com.melnetor.util.ToastUtil;

import java.util.List;

@SuppressWarnings("deprecation")
public class FaceWarpOriginalActivity extends BaseActivity implements SurfaceHolder.Callback, View.OnClickListener{

	/**
	 * Set on surface creation and change and cleared on destruction; startPreview binds the camera
	 * to whatever holder it holds at that moment.
	 */
	private SurfaceHolder mSurfaceHolder = null;
	private RelativeLayout mPanelViewfinder;
	private SurfaceView mSurfaceView;
	protected Camera mCameraDevice = null;

	/**
	 * PREVIEW_STOPPED and IDLE track whether stopPreview has anything to stop.
	 */
	private static final int PREVIEW_STOPPED = 0;
	private static final int IDLE = 1;
	
	private static final int EYE_VIEW = 1;	

	private static final int BEST_PREVIEW_WIDTH = 640;
	private static final int BEST_PREVIEW_HEIGHT = 480;
	/**
	 * Used as height over width for the portrait viewfinder, but as width over height when
	 * matching camera preview sizes.
	 */
	private static double ASPECT_RATIO = 4.0/3;

	private int mCameraState = PREVIEW_STOPPED;
	
	/**
	 * Read by CameraOpenThread, so it must be set from mConfig before that thread starts.
	 */
	private int cameraId = Camera.CameraInfo.CAMERA_FACING_FRONT; // default camera is front
	private boolean mPausing = false;
	private ImageView checkBmpImage;
	private FaceDetectThread mPreviewDetectThread = null;
	private ImageView flashImage;
	private ImageView clapackImageView;
	private WarpXYUntil clapackXYUntil;
	/**
	 * Clockwise degrees applied to a captured frame so it appears upright, derived in
	 * setDisplayOrientation.
	 */
	private int mPictureRotation = 0;
	private Bitmap mBmp;
	private Thread mCameraOpenThread = new CameraOpenThread();

	private FaceDetect mFaceDetectorBmp = null;
	private FacialMarkTrack mFaceMarksDetector = null;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		
		// The camera count and id go into mConfig before super.onCreate, and the open thread
		// starts right after, so the camera opens while the layout inflates.
		mConfig.cameraNumber = Camera.getNumberOfCameras();
		if(mConfig.cameraNumber == 1){
			//no front camera
			mConfig.cameraId = 0;
		}
		cameraId = mConfig.cameraId;
		super.onCreate(savedInstanceState);	

		mCameraOpenThread.start();
		
	    setContentView(R.layout.trans_src_main);

		mPanelViewfinder = (RelativeLayout) findViewById(R.id.view_rl);
		
		Rect vfRect = calcViewfinderRect();
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
				vfRect.width(), vfRect.height());
		
		// Views are added in a posted task so they go in after the content view is attached; the
		// surface view, the captured-image view, the overlay and the eye image share one size and
		// stack in that order.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Rect vfRect = calcViewfinderRect();
				RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
						vfRect.width(), vfRect.height());	
				param.addRule(RelativeLayout.CENTER_IN_PARENT);
				mSurfaceView = new SurfaceView(mConfig.appContext);
				mPanelViewfinder.addView(mSurfaceView, param);
				mSurfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
				mSurfaceView.getHolder().addCallback(FaceWarpOriginalActivity.this);
				
				checkBmpImage = new ImageView(mConfig.appContext);
				mPanelViewfinder.addView(checkBmpImage, param);
				checkBmpImage.setVisibility(View.INVISIBLE);
				
				// set the clapack
				clapackImageView = new ImageView(mConfig.appContext);
				clapackImageView.setBackgroundResource(R.drawable.warp_main3);
				mPanelViewfinder.addView(clapackImageView, param);
				
				eyeImage = new ImageView(mConfig.appContext);
				eyeImage.setBackgroundResource(R.drawable.eyes);
				mPanelViewfinder.addView(eyeImage, param);
				
				// Starts the eye fade loop in handleMessage once eyeImage exists.
				mHandler.sendEmptyMessage(EYE_VIEW);				
			}
		});

		findViewById(R.id.next_btn).setOnClickListener(this);
		findViewById(R.id.warp_back).setOnClickListener(this);
		
		flashImage = (ImageView)findViewById(R.id.warp_flash);
		flashImage.setOnClickListener(this);
		
		ImageView switchImage = (ImageView) findViewById(R.id.warp_switch);
		switchImage.setOnClickListener(this);
		if (mConfig.cameraNumber > 1) {			
			switchImage.setVisibility(View.VISIBLE);
		}else{
			switchImage.setVisibility(View.GONE);
		}

		if (mConfig.cameraId == Camera.CameraInfo.CAMERA_FACING_BACK) {
			flashImage.setVisibility(View.VISIBLE);
		}else{
			flashImage.setVisibility(View.GONE);
		}
		
		clapackXYUntil = new WarpXYUntil(this);
	}
	  
	/**
	 * Before layout the panel height is 0, so the screen height stands in. For a 1080x1920 screen
	 * the ratio 1.78 exceeds 4/3, giving width 1080, height 1440 and top (1920-1440)/2 = 240. On a
	 * wider screen the height fills the panel and the width is centred horizontally.
	 */
	protected Rect calcViewfinderRect() {
		Rect res = new Rect();
		int maxHeight = mPanelViewfinder.getHeight();
		if (maxHeight == 0) maxHeight = mConfig.screenHeight;
		
		double maxRatio = (double)maxHeight / (double)mConfig.screenWidth;
		
		if (maxRatio > ASPECT_RATIO) {
			int width = mConfig.screenWidth;
			int height = (int)(width * ASPECT_RATIO);
			res.left = 0;
			res.top = (maxHeight - height) / 2;
			res.right = width;
			res.bottom = res.top + height;
		} else {
			int height = maxHeight;
			int width = (int)(height / ASPECT_RATIO);
			res.left = (mConfig.screenWidth - width) / 2;
			res.right = res.left + width;
			res.bottom = height;
		}
		
		return res;
	}

    /**
     * Example: with a picture correction of 270 and a display orientation of 180, mPictureRotation
     * is (270+180) % 360 = 90.
     */
    protected void setDisplayOrientation(int cameraId) {
		int displayOrientation = calcDisplayOrientation(cameraId);
		
		displayOrientation = displayOrientation % 360;
		mCameraDevice.setDisplayOrientation(displayOrientation);
		
		mPictureRotation = mConfig.getPictureCorrect() + displayOrientation;
		mPictureRotation = mPictureRotation % 360;
	}

	private int calcDisplayOrientation(int cameraId) {
		int displayRotation = CameraUtil.getDisplayRotation(this);
		int displayOrientation = CameraUtil.getDisplayOrientation(displayRotation, cameraId);
		
		displayOrientation += mConfig.getPreviewCorrect();

		return displayOrientation;
	}
	
	/** start preview */
    protected void startPreview() {
    	// Continuous-picture focus is cancelled before the preview is restarted.
    	Camera.Parameters param = mCameraDevice.getParameters();
    	if(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE.equals(param.getFocusMode()))
    		mCameraDevice.cancelAutoFocus();
        
    	try {
        	setDisplayOrientation(mConfig.cameraId);
    		mCameraDevice.setPreviewDisplay(mSurfaceHolder);
    		
    		mCameraDevice.startPreview();
    		
			// Only reached when the preview started, so a failed start leaves the state unchanged.
			mCameraState = IDLE;
    	} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Stops the camera preview. */
	protected void stopPreview() {
		if (mCameraDevice != null && mCameraState != PREVIEW_STOPPED) {
			try {
				mCameraDevice.cancelAutoFocus();
			}catch(Exception e){
			}
			mCameraDevice.stopPreview();
		}
		mCameraState = PREVIEW_STOPPED;
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.warp_back:
			finish();
			break;
		case R.id.warp_switch:
			// change the front and back camera
			onBtnFrontBackClick();
			break;
		case R.id.warp_flash:
			onBtnFlashClick();
			break;
		case R.id.next_btn:		
			// A one-shot callback delivers only the next preview frame, so each press captures a
			// single picture.
			final Camera.PreviewCallback cb = new Camera.PreviewCallback() {
				@Override
				public void onPreviewFrame(byte[] data, Camera camera) {
					loadCameraBmp(data, camera);
				}
			};
			mCameraDevice.setOneShotPreviewCallback(cb);					
			break;
		}
	}

	private void onBtnFlashClick() {
		Camera.Parameters params = mCameraDevice.getParameters();
		List<String> lstFlash = params.getSupportedFlashModes();
		
		String nowMode = params.getFlashMode();
		// A camera without a flash unit has no flash modes: there is nothing to toggle.
		if (lstFlash == null || nowMode == null)
			return;
		// The mode toggles only when both torch and off are supported; otherwise the current mode
		// is kept and set again.
		if (lstFlash.contains(Camera.Parameters.FLASH_MODE_TORCH) && lstFlash.contains(Camera.Parameters.FLASH_MODE_OFF)) {
			if (nowMode.equals(Camera.Parameters.FLASH_MODE_OFF)) {
				nowMode = Camera.Parameters.FLASH_MODE_TORCH;
			} else {
				nowMode = Camera.Parameters.FLASH_MODE_OFF;
			}
		}

		if (nowMode.equals(Camera.Parameters.FLASH_MODE_OFF)) {
			flashImage.setImageResource(R.drawable.camera_flash_off);
		}

		if (nowMode.equals(Camera.Parameters.FLASH_MODE_TORCH)) {
			flashImage.setImageResource(R.drawable.camera_flash_on);
		}

		params.setFlashMode(nowMode);
		mCameraDevice.setParameters(params);
	}

	/** Called when switching front/back camera. */
	protected void onBtnFrontBackClick() {
		if (mPausing) return;

		// Cycles through the cameras, e.g. with two cameras id 1 becomes 0. The activity is
		// restarted because the camera is opened only once, in onCreate.
		mConfig.cameraId = (mConfig.cameraId + 1) % mConfig.cameraNumber;		
		
		this.finish();
		Intent intent = new Intent();
		intent.setClass(mConfig.appContext, FaceWarpOriginalActivity.class);
		startActivity(intent);

		overridePendingTransition(R.anim.fade, R.anim.hold);
	}

	/**
	 * Converts the NV21 frame to a bitmap and draws it into mBmp, rotated and mirrored for the
	 * front camera. Example: a 640x480 preview with rotation 90 gives a 480x640 output. The
	 * frame's centre moves to the origin (-320,-240), is flipped horizontally if front-facing,
	 * rotated 90 degrees, then moved to the output centre (240,320).
	 */
	private void loadCameraBmp(byte[] data, Camera camera){
		Camera.Parameters param = camera.getParameters();
		Camera.Size previewSize = param.getPreviewSize();
		int width = previewSize.width;
		int height = previewSize.height;
		
		Bitmap res = NV21Sampler.toBitmap(data, width, height);

		int w = width;
		int h = height;
		if (mPictureRotation % 180 != 0) {
			w = height;
			h = width;
		}
		
		checkBmpImage.setVisibility(View.VISIBLE);
		
		mBmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(mBmp);
		
		Matrix matPreview = new Matrix();
		matPreview.postTranslate(-width / 2.0f, -height / 2.0f);
		if (cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			matPreview.postScale(-1, 1);
		}
		matPreview.postRotate(mPictureRotation);
		matPreview.postTranslate(w/2.0f, h/2.0f);
		
		canvas.drawBitmap(res, matPreview, null);

		checkBmpImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
		checkBmpImage.setImageBitmap(mBmp);
		
		mConfig.setFaceWarpBmp(mBmp);
		
		// The preview stops and its surface is hidden so the still image shows while detection
		// runs on its own thread.
		stopPreview();
		
		mSurfaceView.setVisibility(SurfaceView.GONE);
		mPreviewDetectThread = new FaceDetectThread();
		mPreviewDetectThread.start();
	}
	
	private void onBtnToFaceWarpObject(double[] makeDuff) {
		Intent intent = new Intent();
		intent.putExtra("makeDuff", makeDuff);				
		intent.setClass(this, FaceWarpObjectiveActivity.class);					
		startActivity(intent);	
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		mSurfaceHolder = holder;

		try {
			mCameraOpenThread.join();
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		if (mCameraDevice != null) {
			startPreview();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mSurfaceHolder = holder;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mSurfaceHolder = null;
	}

	/**
	 * A 720x960 size is taken at once if listed, before the ratio test. Otherwise only sizes
	 * within 0.001 of 4:3 are kept, and the one whose width is nearest 640 wins, ties going to the
	 * later entry. Example: from 1280x960 (diff 640) and 640x480 (diff 0), 640x480 is picked. With
	 * no match the result is null.
	 */
	private Camera.Size calcPreviewSize(Camera.Parameters p) {
		List<Camera.Size> list = p.getSupportedPreviewSizes();
		Camera.Size optimalSize = null;
		
		int targetWidth = BEST_PREVIEW_WIDTH;
		int minDiff = Integer.MAX_VALUE;

		for (Camera.Size s : list){
			if(s.width == 720 && s.height == 960){
				optimalSize = s;
				break;
			}

			double ratio = (double)s.width / s.height;
			if(Math.abs(ratio - ASPECT_RATIO) > 0.001)
				continue;
			int diff = Math.abs(s.width - targetWidth);
			if (diff <= minDiff) {
				optimalSize = s;
				minDiff = diff;
			}
		}

		return optimalSize;
	}

	private class CameraOpenThread extends Thread {	
		public CameraOpenThread() {
			setName("CameraOpenThread");
		}

		@Override
		public void run() {		
			try {
				mCameraDevice = CameraUtil.openCamera(FaceWarpOriginalActivity.this, cameraId);
			} catch (Exception ex) {
				// On failure the toast is sent through mHandler and the activity ends.
				// mCameraDevice stays null, so surfaceChanged skips the preview.
				Message.obtain(mHandler, MSG_SHOW_TOAST, R.string.camera_start_failed, 0).sendToTarget();
				finish();
				return;
			}
			
			Camera.Parameters params = mCameraDevice.getParameters();
			Camera.Size previewSize = calcPreviewSize(params);
			// Without a 4:3 size the camera keeps its current preview size.
			if (previewSize == null)
				previewSize = params.getPreviewSize();
			params.setPreviewSize(previewSize.width, previewSize.height);
			mCameraDevice.setParameters(params);

			// The chosen size is stored in mConfig for use outside this activity.
			mConfig.previewWidth = previewSize.width;
			mConfig.previewHeight = previewSize.height;
		}
	};
	
	private class FaceDetectThread extends Thread {
		@Override
		public void run() {
			LogUtil.startLogTime("FaceDetect detect");
			FaceInfo[] faces = detectFace(mBmp);
			LogUtil.stopLogTime("FaceDetect detect");
			        
			if (faces == null || faces.length == 0) {
				faces = new FaceInfo[1];
				faces[0] = new FaceInfo();
				faces[0].face.set(100, 200, 380, 600);
			}
			
			if (faces != null && faces.length > 0) {
				LogUtil.startLogTime("detectFaceMarks");
				double[] makeDuff = detectFaceTracks(mBmp, faces[0].face);
				LogUtil.stopLogTime("detectFaceMarks");
				
				// A null result from the mark tracker means no outline was found. The UI is then
				// reset on the handler thread and the preview resumed, so the user can capture
				// again.
				if (makeDuff != null) {
					makeDuff = clapackXYUntil.getCalpackOrgIndex(makeDuff);
					mConfig.setFaceWarpBmp(mBmp);
					onBtnToFaceWarpObject(makeDuff);
				}else{
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							ToastUtil.showShortToast(FaceWarpOriginalActivity.this, getString(R.string.noface_alter));
							mSurfaceView.setVisibility(SurfaceView.VISIBLE);
							checkBmpImage.setVisibility(ImageView.GONE);
							// Once paused the camera is released; onResume restarts the preview.
							if (mCameraDevice != null)
								startPreview();
						}
					});
				}
			}
		}
	};

	/** 
     * @param bmp picture to scan for faces
     * @return detected faces
     */
	public FaceInfo[] detectFace(Bitmap bmp) {	
		// The detector is created and initialized on first use and reused by later captures.
		if(mFaceDetectorBmp == null) {
			mFaceDetectorBmp = new FaceDetect();
			mFaceDetectorBmp.initialize();
		}
		return mFaceDetectorBmp.dectectFeatures(bmp);
	}	        
	     
	public double[] detectFaceTracks(Bitmap bmp, Rect face){
		// Same lazy set-up as detectFace, for the outline tracker.
		if(mFaceMarksDetector == null){
			mFaceMarksDetector = new FacialMarkTrack();
			mFaceMarksDetector.initialize();
		}		
		return mFaceMarksDetector.figureOutline13(bmp, face);
	}
	
	@Override
	protected void onResume() {
		doOnResume();
		super.onResume();
	}

	private void doOnResume() {    				
		keepScreenOnAwhile();
		
		// Only after a pause. run() is called directly, so the camera opens synchronously on this
		// thread and mCameraDevice is set before the preview check below. If the surface is not
		// ready yet, surfaceChanged starts the preview later.
		if (mPausing) {
			mCameraOpenThread.run();
			mSurfaceView.setVisibility(SurfaceView.VISIBLE);
			checkBmpImage.setVisibility(ImageView.GONE);
			
			if (mSurfaceHolder != null && mCameraDevice != null) {
				startPreview();
			}
			mPausing = false;
		}
	}

	@Override
	protected void onPause() {
		if (mCameraDevice != null) {
			// The preview is stopped before the camera is released and the reference dropped;
			// mPausing then tells onResume to reopen.
			stopPreview();
			CameraHolder.instance().release();
			mCameraDevice = null;				
		}
		
		super.onPause();
		
		mPausing = true;
	}	
	
	private Animation eyeAlphaAnim = null;
	private ImageView eyeImage;
	private boolean isAlph = true;
	@Override
	protected void handleMessage(Message msg) {
		switch (msg.what) {
		// Fade-in and fade-out alternate. Each end posts EYE_VIEW again, so the loop runs until the
		// activity goes away.
		case EYE_VIEW:
			eyeAlphaAnim = null;
			if(isAlph){
				eyeAlphaAnim = AnimationUtils.loadAnimation(this, R.anim.eye_fade_in);
			}else{
				eyeAlphaAnim = AnimationUtils.loadAnimation(this, R.anim.eye_fade_out);
			}
			eyeAlphaAnim.setAnimationListener(new Animation.AnimationListener() {				
				@Override
				public void onAnimationStart(Animation arg0) {
				}
				
				@Override
				public void onAnimationRepeat(Animation arg0) {
				}
				
				@Override
				public void onAnimationEnd(Animation arg0) {
					mHandler.sendEmptyMessage(EYE_VIEW);
				}
			});
			
			eyeImage.startAnimation(eyeAlphaAnim);
			// Flipped after starting, so the next EYE_VIEW loads the opposite fade.
			isAlph = !isAlph;
			break;
		default:
			super.handleMessage(msg);
			break;
		}
	}
	
	@Override
    public void onWindowFocusChanged(boolean hasFocus){ 
		super.onWindowFocusChanged(hasFocus);
		
		// By the time the window has focus the panel has been laid out, so the rect uses its real
		// height rather than the screen height.
		Rect vfRect = calcViewfinderRect();

		if (mSurfaceView != null) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mSurfaceView.getLayoutParams();
			params.width = vfRect.width();
			params.height = vfRect.height();
			params.topMargin = vfRect.top;
		}
		
		if (checkBmpImage != null) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) checkBmpImage.getLayoutParams();
			params.width = vfRect.width();
			params.height = vfRect.height();
			params.topMargin = vfRect.top;
		}

		if (checkBmpImage != null) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) checkBmpImage.getLayoutParams();
			params.width = vfRect.width();
			params.height = vfRect.height();
			params.topMargin = vfRect.top;
		}

		mPanelViewfinder.invalidate();
     } 
}
