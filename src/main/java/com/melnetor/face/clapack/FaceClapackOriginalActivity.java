/*
 * Shows a live camera preview framed at 4:3 inside a panel, captures one preview frame when the
 * capture button is pressed, and redraws it upright into a 480x640 bitmap. Face detection and
 * landmark tracking then run on a background thread, and the resulting point array is handed to
 * FaceClapackObjectiveActivity. CameraOpenThread opens the camera from onCreate, and
 * surfaceChanged joins that thread before starting the preview, so the camera and its preview size
 * are set first. Handler messages drive the animations: an optional first-run frame sequence and
 * stamp (RESURE_VIEW), then two light frames (LIGHT_VIEW), then an endless eye fade loop
 * (EYE_VIEW). Switching cameras finishes this activity and starts a new one with the next camera
 * id.
 */
package com.melnetor.face.clapack;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import com.melnetor.util.SoundUtil;
import com.melnetor.util.ToastUtil;
import com.melnetor.util.Util;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class FaceClapackOriginalActivity extends BaseActivity implements SurfaceHolder.Callback, View.OnClickListener {
	
	private SurfaceHolder mSurfaceHolder = null;
	protected Camera mCameraDevice = null;
	/**
	 * Holds PREVIEW_STOPPED or IDLE; stopPreview touches the camera only when the state is not
	 * PREVIEW_STOPPED.
	 */
	private int mCameraState = PREVIEW_STOPPED;
	/**
	 * Copied from mConfig.cameraId in onCreate before the open thread starts, which reads it;
	 * loadCameraBmp also reads it to decide whether to mirror the capture.
	 */
	private int cameraId = 1;
	/**
	 * Set in onPause and cleared in doOnResume; the camera is reopened on resume only while it is
	 * set, and camera switching is ignored while it is set.
	 */
	private boolean mPausing = false;
	private FaceDetectThread mPreviewDetectThread = null;
	/**
	 * Used as height over width when sizing the viewfinder, and as width over height when
	 * filtering camera preview sizes.
	 */
	private static double ASPECT_RATIO = 4.0d / 3.0d;
	private static final int BEST_PREVIEW_WIDTH = 640;
	private static final int BEST_PREVIEW_HEIGHT = 480;
	private static final int PREVIEW_STOPPED = 0;
	private static final int IDLE = 1;
	/**
	 * Degrees in 0..359, the picture correction plus the display orientation; loadCameraBmp
	 * rotates the captured frame by it.
	 */
	private int mPictureRotation = 0;
	/**
	 * Kept across onPause so the reopened camera gets the same parameters back in
	 * CameraOpenThread.
	 */
	private Camera.Parameters mParams = null;
	private SurfaceView mSurfaceView;
	private RelativeLayout mPanelViewfinder;

	private ImageView clapackImageView;
	private ImageView checkBmpImage;
	private ImageView eyeImage;
	/**
	 * The upright captured frame, written on the UI thread before FaceDetectThread starts and read
	 * by that thread.
	 */
	private Bitmap mBmp;
	/**
	 * True while the first-run intro is showing; onClick returns early so buttons do nothing until
	 * the intro is dismissed.
	 */
	private boolean isClick = false;
	/**
	 * Created once; started in onCreate, and on resume its run() is called directly on the calling
	 * thread.
	 */
	private Thread mCameraOpenThread = new CameraOpenThread();
	
	private FaceDetect					mFaceDetectorBmp = null;
	private FacialMarkTrack				mFaceMarksDetector = null;
	
	private ImageView animImage;
	/**
	 * Shared by the RESURE_VIEW and LIGHT_VIEW sequences, so it must be reset to 0 between them.
	 */
	private int mCurrentAnimIndex = 0;
	private RelativeLayout maAnimLayout;
	private RelativeLayout stampLayout;
	private ImageView stampImage;
	/**
	 * Played in order at 100 ms per frame, so the 35 entries last about 3.5 s; repeated entries
	 * make those frames show more than once.
	 */
	private int[] animRes = new int[] {
		R.drawable.ma_level1,  		R.drawable.ma_level2,          R.drawable.ma_level3,
		R.drawable.ma_level4,       R.drawable.ma_level5,          R.drawable.ma_level6,
		R.drawable.ma_level7,       R.drawable.ma_level8,          R.drawable.ma_level9,
		R.drawable.ma_level10,      R.drawable.ma_level11,         R.drawable.ma_level12,
		R.drawable.ma_level13,      R.drawable.ma_level14,         R.drawable.ma_level15,
		R.drawable.ma_level16,      R.drawable.ma_level15,         R.drawable.ma_level16,
		R.drawable.ma_level17,      R.drawable.ma_level18,         R.drawable.ma_level19,
		R.drawable.ma_level20,      R.drawable.ma_level21,         R.drawable.ma_level22,
		R.drawable.ma_level21,      R.drawable.ma_level22,         R.drawable.ma_level23,
		R.drawable.ma_level24,      R.drawable.ma_level25,         R.drawable.ma_level26,
		R.drawable.ma_level27,      R.drawable.ma_level28,         R.drawable.ma_level29,
		R.drawable.ma_level28,      R.drawable.ma_level29, 
	};
	private ImageView lightImage;
	private int[] lightRes = new int[] { R.drawable.clapack_light1, R.drawable.clapack_light2 };
	private ImageView flashImage;
	private static final int LIGHT_VIEW = 1;
	private static final int RESURE_VIEW = 0;
	private static final int EYE_VIEW = 2;
	/**
	 * Flipped after each EYE_VIEW message so fade-in and fade-out alternate.
	 */
	private boolean isAlph = true;
	private Animation alphaAnim = null;
	private Animation eyeAlphaAnim = null;
	private ClapackXYUntil clapackXYUntil;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		SoundUtil.getInstance().playSound(4);
		
		// With a single camera the id is forced to the back camera, so a stored front id cannot be
		// used.
		mConfig.cameraNumber = Camera.getNumberOfCameras();
		if (mConfig.cameraNumber == 1) {
			mConfig.cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
			MobclickAgent.onEvent(mConfig.appContext, "CameraId", "OnFront");		
		} else {
			if (mConfig.cameraId == Camera.CameraInfo.CAMERA_FACING_BACK) 
				MobclickAgent.onEvent(mConfig.appContext, "CameraId", "Back");		
			else
				MobclickAgent.onEvent(mConfig.appContext, "CameraId", "Front");	
		}
		// Must be copied before mCameraOpenThread.start(), because the thread opens the camera by
		// this field.
		cameraId = mConfig.cameraId;
        super.onCreate(savedInstanceState);
		// Opening the camera in parallel with layout inflation; surfaceChanged waits for it with
		// join before using mCameraDevice.
		mCameraOpenThread.start();
        
		setContentView(R.layout.trans_src_main);
		
		// On first run the intro plays and isClick blocks the buttons; either the ignore text or a
		// tap on the stamp ends it.
		if (mConfig.isFirstLoad("clapack_original")) {
			maAnimLayout = (RelativeLayout) this.findViewById(R.id.anim_rl);
			animImage = (ImageView)this.findViewById(R.id.load_anim_ma);
			isClick = true;
			mHandler.sendEmptyMessage(RESURE_VIEW);
			findViewById(R.id.ignore_txt).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Removing the pending frame message stops RESURE_VIEW from making the intro
					// layout visible again.
					mHandler.removeMessages(RESURE_VIEW);
					maAnimLayout.setVisibility(View.GONE);
					stampLayout.setVisibility(View.GONE);
					isClick = false;
					mCurrentAnimIndex = 0;
					mHandler.sendEmptyMessageDelayed(LIGHT_VIEW, 300);
				}
			});
			stampLayout = (RelativeLayout) this.findViewById(R.id.anim_rl1);
			stampImage = (ImageView) this.findViewById(R.id.ma_stamp);
			stampLayout.setVisibility(View.GONE);
			
		}
		
		mPanelViewfinder = (RelativeLayout) this.findViewById(R.id.view_rl);
		Rect vfRect = calcViewfinderRect();
		RelativeLayout.LayoutParams param = 
				new RelativeLayout.LayoutParams(vfRect.width(), vfRect.height());
		
		// Posted so calcViewfinderRect runs after the panel may have a measured height. The views
		// stack in add order: the preview surface, then the captured image, the clapack overlay,
		// and the eye overlay on top.
		mHandler.post(new Runnable(){
			@Override
			public void run() {
				Rect vfRect = calcViewfinderRect();
				RelativeLayout.LayoutParams param = 
						new RelativeLayout.LayoutParams(vfRect.width(), vfRect.height());
				param.addRule(RelativeLayout.CENTER_IN_PARENT);
				
				mSurfaceView = new SurfaceView(mConfig.appContext);
				mPanelViewfinder.addView(mSurfaceView, param);
				// Push-buffer surfaces are what the camera preview needs on older platform
				// versions.
				mSurfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
				// Registering this activity makes surfaceChanged start the preview once the
				// surface exists.
				mSurfaceView.getHolder().addCallback(FaceClapackOriginalActivity.this);
				
				checkBmpImage = new ImageView(mConfig.appContext);
        		mPanelViewfinder.addView(checkBmpImage, param);
				checkBmpImage.setVisibility(View.INVISIBLE);
				
				clapackImageView = new ImageView(mConfig.appContext);
				clapackImageView.setBackgroundResource(R.drawable.clapack_main);
        		mPanelViewfinder.addView(clapackImageView, param);
				
				eyeImage = new ImageView(mConfig.appContext);
				eyeImage.setBackgroundResource(R.drawable.eyes);
				mPanelViewfinder.addView(eyeImage, param);
				
			}
		});
		
		findViewById(R.id.next_btn).setOnClickListener(this);
		findViewById(R.id.warp_back).setOnClickListener(this);
		flashImage = (ImageView) this.findViewById(R.id.warp_flash);
		flashImage.setOnClickListener(this);
		ImageView switchImage = (ImageView) this.findViewById(R.id.warp_switch);
		switchImage.setOnClickListener(this);
		// Switching is offered only with more than one camera, and the flash button only for the
		// back camera.
		if (mConfig.cameraNumber > 1) {
			switchImage.setVisibility(View.VISIBLE);
		} else {
			switchImage.setVisibility(View.GONE);
		}
		if (mConfig.cameraId == Camera.CameraInfo.CAMERA_FACING_BACK) {
			flashImage.setVisibility(View.VISIBLE);
		} else {
			flashImage.setVisibility(View.GONE);
		}
		clapackXYUntil = new ClapackXYUntil(this);
		lightImage = (ImageView)this.findViewById(R.id.light_anim_image);
		
		// During the first-run intro the light is started when the intro is dismissed.
		if (!isClick)
			mHandler.sendEmptyMessageDelayed(LIGHT_VIEW, 300);
		
		Util.initializeScreenBrightness(this.getWindow(), getContentResolver());
	}
	
	/**
	 * Fits a rect with height:width of 4:3 into the panel. Example: width 1080 and panel height
	 * 1920 give a ratio of 1.78 > 1.33, so width 1080, height 1440, top 240. With a panel height
	 * of 1200 the ratio is 1.11, so height 1200, width 900, left 90.
	 */
	protected Rect calcViewfinderRect() {
		Rect res = new Rect();
		
		// The panel reports height 0 before layout, so the screen height is used instead.
		int maxHeight = mPanelViewfinder.getHeight();
		if (0 == maxHeight)
			maxHeight = mConfig.screenHeight;
		
		double mainRatio = (double)maxHeight / (double)mConfig.screenWidth;
    	if (mainRatio > ASPECT_RATIO) {
    		int width = mConfig.screenWidth, height = (int)(width * ASPECT_RATIO);
    		res.left = 0;
    		res.top = (maxHeight - height) / 2;
    		res.right = width;
    		res.bottom = res.top + height;
    	} else {
    		int height = maxHeight, width = (int)(height / ASPECT_RATIO);
    		res.left = (mConfig.screenWidth - width) / 2;
    		res.right = res.left + width;
    		res.bottom = height;
    	}
    	
    	return res;
	}
	
	/**
	 * Example: a display orientation of 270 plus a picture correction of 180 gives 450, and % 360
	 * leaves a mPictureRotation of 90.
	 */
	protected void setDisplayOrientation(int cameraId) {
		int displayOrientation = calcDisplayOrientation(cameraId);
		displayOrientation %= 360;
		mCameraDevice.setDisplayOrientation(displayOrientation);
		mPictureRotation = mConfig.getPictureCorrect() + displayOrientation;
		mPictureRotation %= 360;
	}
	
	private int calcDisplayOrientation(int cameraId) {
		int degrees = CameraUtil.getDisplayRotation(this);
		
		int result = CameraUtil.getDisplayOrientation(degrees, cameraId);
		
		// Adding the preview correction can push the sum past 359, which is why the caller reduces
		// it modulo 360.
		return result + mConfig.getPreviewCorrect();
	}
	
	protected void startPreview() {
    	String currentFocusMode = mCameraDevice.getParameters().getFocusMode();
		// A continuous-picture focus cycle is cancelled before the preview is restarted.
		if (Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE.equals(currentFocusMode)) {
			mCameraDevice.cancelAutoFocus();
		}
	    
		try {			

			// Orientation and preview display must both be set before startPreview is called.
			setDisplayOrientation(mConfig.cameraId);
			mCameraDevice.setPreviewDisplay(mSurfaceHolder);
			mCameraDevice.startPreview();
			
			// IDLE is set only when every call above returned; on an exception the state is left
			// as it was.
			mCameraState = IDLE;
			
			
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

	}

	protected void stopPreview() {
		if (mCameraDevice != null && mCameraState != PREVIEW_STOPPED) {
			try {
				// Exceptions from cancelAutoFocus are swallowed so that stopPreview still runs.
				mCameraDevice.cancelAutoFocus();
			} catch (Exception e) {
			}
			
			
			mCameraDevice.stopPreview();
		}
		// Reset even when there is no camera, so the next stopPreview is a no-op.
		mCameraState = PREVIEW_STOPPED;

	}
	
	@Override
	public void onClick(View v) {
		if (isClick) {
			return;
		}
		String clickName = null;
		switch (v.getId()) {
		case R.id.next_btn:
			clickName = "Capture";
			// The one-shot callback delivers only the next preview frame, so one press captures
			// one frame.
			mCameraDevice.setOneShotPreviewCallback(new Camera.PreviewCallback() {
				@Override
				public void onPreviewFrame(byte[] data, Camera camera) {
					loadCameraBmp(data, camera);
				}
			});
    		
    		break;
		case R.id.warp_back:
			clickName = "Back";
			finish();
    		break;
		case R.id.warp_switch:
			clickName = "SwitchCamera";
			onBtnFrontBackClick();
    		break;
		case R.id.warp_flash:
			clickName = "Flash";
			onBtnFlashClick();
    		break;
		}
		// Only the four known buttons set clickName; any other id logs no event.
		if (clickName != null) {
        	MobclickAgent.onEvent(mConfig.appContext, "FortuneCameraClick", clickName);
        }
	}
	
	/**
	 * Toggles between torch and off only when both modes are supported; otherwise the current mode
	 * is reapplied. Returns without changes when the camera lists no flash modes or reports no
	 * current mode.
	 */
	private void onBtnFlashClick() {
		Camera.Parameters params = mCameraDevice.getParameters();
		List<String> lstFlash = params.getSupportedFlashModes();
		String nowMode = params.getFlashMode();
		if (lstFlash == null || nowMode == null)
			return;
		
		if (lstFlash.contains(Camera.Parameters.FLASH_MODE_TORCH) && lstFlash.contains(Camera.Parameters.FLASH_MODE_OFF)) {
			if (nowMode.equals(Camera.Parameters.FLASH_MODE_OFF)) {
				nowMode = Camera.Parameters.FLASH_MODE_TORCH;
			} else
				nowMode = Camera.Parameters.FLASH_MODE_OFF;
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
	protected void onBtnFrontBackClick() {
		if (mPausing == false)
		{
			// Cycles the id: with two cameras, 0 becomes 1 and 1 becomes 0. The new instance opens
			// that camera in its own CameraOpenThread.
			mConfig.cameraId = (mConfig.cameraId+1) % mConfig.cameraNumber;
			finish();
			Intent intent = new Intent();
			intent.setClass(mConfig.appContext, FaceClapackOriginalActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.fade, R.anim.hold);
			
		}
	}
	
	/**
	 * Maps the NV21 frame into a 480x640 bitmap: center it at the origin, mirror for the front
	 * camera, rotate, scale to the target, then move the center to (240, 320). Example: a 640x480
	 * preview at 90 degrees gives w=480, h=640, and both scales are 1.
	 */
	private void loadCameraBmp(byte[] data, Camera camera) {
		int w, h;
		Camera.Parameters params = camera.getParameters();
    	Camera.Size previewSize = params.getPreviewSize();
    	int width = previewSize.width, height = previewSize.height;
    	Bitmap bmp = NV21Sampler.toBitmap(data, width, height);
    	
    	// w and h are the frame size after rotation, swapped for 90 and 270 degrees.
    	if (mPictureRotation % 180 != 0) {
    		w = height;
    		h = width;
    	} else {
    		w = width;
    		h = height;
    	}
    	checkBmpImage.setVisibility(View.VISIBLE);
    	mBmp = Bitmap.createBitmap(BEST_PREVIEW_HEIGHT, BEST_PREVIEW_WIDTH, Bitmap.Config.ARGB_8888);
    	Canvas cs = new Canvas(mBmp);
    	Matrix matPreview = new Matrix();
		matPreview.postTranslate(-width / 2f, -height / 2f);
		if (cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT)	// mirror only when preview mirrored
			matPreview.postScale(-1, 1);
		matPreview.postRotate(mPictureRotation);
		matPreview.postScale(BEST_PREVIEW_HEIGHT / (float)w, BEST_PREVIEW_WIDTH / (float)h);
		matPreview.postTranslate(BEST_PREVIEW_HEIGHT / 2f, BEST_PREVIEW_WIDTH / 2f);
		cs.drawBitmap(bmp, matPreview, null);
		
		checkBmpImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
		checkBmpImage.setImageBitmap(mBmp);
		// Stored in the shared config so the next activity can read the same bitmap.
		mConfig.setFaceWarpBmp(mBmp);
		// The preview is stopped and the surface hidden so the captured still stays on screen
		// during detection.
		stopPreview();
		mSurfaceView.setVisibility(View.GONE);
		// Detection runs off the UI thread; FaceDetectThread either starts the next activity or
		// restarts the preview.
		Util.startBackgroundJob(this, new FaceDetectThread(), mHandler, false);
    	
	}
	
	/**
	 * Called from FaceDetectThread with the remapped point array, passed as the "makeDuff" extra.
	 */
	private void onBtnToFaceWarpObject(double[] makeDuff){
		Intent intent =new Intent();
    	intent.putExtra("makeDuff", makeDuff);
    	intent.setClass(this, FaceClapackObjectiveActivity.class);
    	startActivity(intent);
	}
	
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int arg1, int arg2, int arg3) {
		mSurfaceHolder = holder;
		
        try{
			// Waits for CameraOpenThread to finish; if opening failed, mCameraDevice stays null
			// and the preview is skipped.
			mCameraOpenThread.join();
        }catch(InterruptedException ex){
			ex.printStackTrace();        	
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
     * Returns 720x960 as soon as it is listed. Otherwise it picks, among sizes whose width:height
     * is within 0.001 of 4:3, the width closest to 640. Example: from 1280x960, 800x600 and
     * 640x480, the 640x480 size wins with diff 0.
     */
    private Camera.Size calcPreviewSize(Camera.Parameters p) {
    	Camera.Size s = null;	// short for optimal

    	// iterate all supported preview size
		int minDiff = Integer.MAX_VALUE;
    	List<Camera.Size> list = p.getSupportedPreviewSizes();  
		for(Camera.Size size : list){
        	if (size.width == 720 && size.height == 960)
        		return size;

        	// filter other screen ratio
        	double ratio = (double)size.width / (double)size.height;
        	if (Math.abs(ratio - ASPECT_RATIO) > 1e-3)
        		continue;

        	int diff = Math.abs(size.width - BEST_PREVIEW_WIDTH);
        	// With <=, a later size at the same distance from 640 wins. When no size passes the
        	// filter, the camera's current preview size is kept.
        	if (diff <= minDiff) {
        		s = size;
        		minDiff = diff;
        	}
		}
		
    	return s != null ? s : p.getPreviewSize();
    }
    
    
    /**
     * Creates and initializes the detector on first use; after that, every call reuses it.
     */
    public FaceInfo[] detectFace(Bitmap bmp) {
		if (mFaceDetectorBmp == null) {
			mFaceDetectorBmp = new FaceDetect();
			mFaceDetectorBmp.initialize();
		}
		
		return mFaceDetectorBmp.dectectFeatures(bmp);    	
    }
    
    /**
     * Initializes the landmark tracker lazily, then traces landmarks inside the given face rect.
     */
    public double[] detectFaceTracks(Bitmap bmp, Rect face) {
		if (mFaceMarksDetector == null) {
			mFaceMarksDetector = new FacialMarkTrack();
			mFaceMarksDetector.initialize();
		}
    	
    	return mFaceMarksDetector.figureOutline13(bmp, face);
    }

	@Override
	protected void onResume() {
		// doOnResume runs before the finish check, so the camera is reopened even when the
		// activity is about to finish.
		doOnResume();
		// The flag is cleared here so it finishes only one resumed instance.
		if (mConfig.isFaceOriginalFinish()) {
			mConfig.setFaceOriginalFinish(false);
			finish();
		}
		
		super.onResume();
	}
	
	/**
	 * After a pause, the camera is reopened on the calling thread, the live preview is shown again
	 * instead of the captured still, and the preview restarts if the surface still exists.
	 */
	private void doOnResume() {
		this.keepScreenOnAwhile();
		if (mPausing){
			mCameraOpenThread.run();

    		mSurfaceView.setVisibility(View.VISIBLE);
    		checkBmpImage.setVisibility(View.GONE);
			if(mSurfaceHolder != null && mCameraDevice != null){
				startPreview();
			}
			mPausing = false;
		}					
	}

	@Override
	protected void onPause() {	
		if (mCameraDevice != null) {
			stopPreview();
			// Parameters are saved before release; CameraOpenThread then reuses them instead of
			// reading the defaults.
			mParams = mCameraDevice.getParameters();
			CameraHolder.instance().release();
			mCameraDevice = null;		
		}
		super.onPause();
		// Set after super.onPause so doOnResume knows the camera was released.
		mPausing = true;
	}

	@Override
	protected void onDestroy(){
		
		super.onDestroy();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		// Resizes the preview and captured-image views to the viewfinder rect once the window has
		// focus and the panel height is known; the params are changed in place and the panel
		// invalidated.
		Rect vfRect = calcViewfinderRect();
		if (mSurfaceView != null){
			
			RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) mSurfaceView.getLayoutParams();
			param.width = vfRect.width();
			param.height = vfRect.height();
			param.topMargin = vfRect.top;
		}
		if (checkBmpImage != null) {
			
			RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) checkBmpImage.getLayoutParams();
			param.width = vfRect.width();
			param.height = vfRect.height();
			param.topMargin = vfRect.top;
		}
		if (checkBmpImage != null) {
			
			RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams)checkBmpImage.getLayoutParams();
			param.width = vfRect.width();
			param.height = vfRect.height();
			param.topMargin = vfRect.top;
		}
		mPanelViewfinder.invalidate();
		
	}
	@Override
	protected void handleMessage(Message message) {
		switch (message.what) {
		case RESURE_VIEW:
			// Decodes one frame per message and schedules the next one after 100 ms; after the
			// last frame the stamp layout replaces the frame layout.
			if (mCurrentAnimIndex < animRes.length) {
				maAnimLayout.setVisibility(View.VISIBLE);
				Bitmap maAnimBmp = BitmapFactory.decodeResource(getResources(), animRes[mCurrentAnimIndex]);
				animImage.setImageBitmap(maAnimBmp);
				mCurrentAnimIndex++;
				mHandler.sendEmptyMessageDelayed(RESURE_VIEW, 100);
			}else {
				maAnimLayout.setVisibility(View.GONE);
				stampLayout.setVisibility(View.VISIBLE);
				initStampAnim();
			}
			break;
		case LIGHT_VIEW:
			// Shares mCurrentAnimIndex with RESURE_VIEW, which is why both intro-dismiss paths reset
			// it to 0 before sending LIGHT_VIEW. Two frames at 300 ms are followed by the eye
			// loop.
			if (mCurrentAnimIndex < 2) {
				lightImage.setVisibility(View.VISIBLE);
				lightImage.setBackgroundResource(lightRes[mCurrentAnimIndex]);
				mCurrentAnimIndex++;
				mHandler.sendEmptyMessageDelayed(LIGHT_VIEW, 300);
			} else {
				lightImage.setVisibility(View.GONE);
				
				mHandler.sendEmptyMessage(EYE_VIEW);
			}
			break;
		case EYE_VIEW:
			
			// Each animation's end posts another EYE_VIEW, so fade-in and fade-out repeat for as
			// long as messages are handled.
			eyeAlphaAnim = null;
			if (isAlph) {
				eyeAlphaAnim = AnimationUtils.loadAnimation(this, R.anim.eye_fade_in);
			} else {
				eyeAlphaAnim = AnimationUtils.loadAnimation(this, R.anim.eye_fade_out);
			}
			eyeAlphaAnim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					
				}
	
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
	
				@Override
				public void onAnimationEnd(Animation animation) {
					mHandler.sendEmptyMessage(EYE_VIEW);
				}
				
			});
			eyeImage.startAnimation(eyeAlphaAnim);
			isAlph = !isAlph?true:false;
			break;
		default:
			super.handleMessage(message);
		}
		
	}

	
	
	/**
	 * Shows the final background frame and plays the stamp animation; fill-after keeps the stamp
	 * in its end state.
	 */
	private void initStampAnim() {
		ImageView bgImage = (ImageView) this.findViewById(R.id.mama_level30);
		Bitmap maAnimBmp = BitmapFactory.decodeResource(getResources(), R.drawable.ma_level30);
		bgImage.setImageBitmap(maAnimBmp);
		stampImage.setImageResource(R.drawable.ma_level31);
		alphaAnim = AnimationUtils.loadAnimation(this, R.anim.ma_stamp_scale);
		alphaAnim.setFillEnabled(true); 
		alphaAnim.setFillAfter(true); 
		alphaAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				
				
			}
			
		});
		stampImage.startAnimation(alphaAnim);
		// Tapping the stamp ends the intro the same way as the ignore text: it unblocks the
		// buttons, resets the shared index and starts the light frames.
		stampLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				stampLayout.setVisibility(View.GONE);
				isClick = false;
				mCurrentAnimIndex = 0;
				mHandler.sendEmptyMessageDelayed(LIGHT_VIEW, 300);
			}
		});
	}
	private class CameraOpenThread extends Thread {
		public CameraOpenThread() {
			setName("CameraOpenThread");
		}
		
		@Override
		public void run() {
			try {
			// On failure, a toast message is posted to the handler and the activity finishes,
			// leaving mCameraDevice null.
			mCameraDevice = CameraUtil.openCamera(FaceClapackOriginalActivity.this, cameraId);
			} catch (Exception e) {
				Message.obtain(mHandler, MSG_SHOW_TOAST, R.string.camera_start_failed, 0).sendToTarget();
				finish();
				return;
			}
			
			// A non-null mParams means parameters saved in onPause, which are reapplied here.
			if (mParams == null)
				mParams = mCameraDevice.getParameters();
			Camera.Size previewSize = calcPreviewSize(mParams);
			mParams.setPreviewSize(previewSize.width, previewSize.height);
			mCameraDevice.setParameters(mParams);
			
			// The chosen preview size is recorded in the shared config.
			mConfig.previewWidth = previewSize.width;
			mConfig.previewHeight = previewSize.height;
			
		}
	}
    /**
     * Detects faces in mBmp, traces landmarks on the first face, remaps them, and either starts
     * the next activity or returns to the live preview.
     */
    private class FaceDetectThread extends Thread {
    	@Override
		public void run() {
    		
    		LogUtil.startLogTime("FaceDetect detect");
    		FaceInfo[] faces = detectFace(mBmp);
    		LogUtil.stopLogTime("FaceDetect detect");
    		
    		// no face found: fall back to a default face area
    		if (faces == null || faces.length == 0) {
    			faces = new FaceInfo[1];
    			faces[0] = new FaceInfo();
    			int faceW = 280;
    			int faceLeft = (BEST_PREVIEW_HEIGHT - faceW) / 2;
    			int faceRight = faceLeft + faceW;
    			int faceH = 400;
    			int faceTop = 200;
    			int faceBottom = faceTop + faceH;
    			faces[0].face.set(faceLeft, faceTop, faceRight, faceBottom);
    		}
    			
    		double[] makeDuff;
    		if (faces != null && faces.length > 0) {
    			LogUtil.startLogTime("detectFaceMarks");
    			makeDuff = detectFaceTracks(mBmp, faces[0].face);
    			LogUtil.stopLogTime("detectFaceMarks");
    			if (makeDuff != null) {
    				// The landmark array is converted by clapackXYUntil before being passed on.
    				makeDuff = clapackXYUntil.getCalpackOrgIndex(makeDuff);
    	        	mConfig.setFaceWarpBmp(mBmp);
    	        	
    	        	onBtnToFaceWarpObject(makeDuff);
        		} else {
        			// UI changes must run on the main thread, so the toast and the preview restart
        			// are posted to the handler.
        			mHandler.post(new Runnable() {
        				@Override
        				public void run() {
        					ToastUtil.showShortToast(FaceClapackOriginalActivity.this, getString(R.string.noface_alter));
        					mSurfaceView.setVisibility(View.VISIBLE);
        		    		checkBmpImage.setVisibility(View.GONE);
        		    		startPreview();
        				}
        			});
        			
        		}
    		}
    	}
    }
	
}
