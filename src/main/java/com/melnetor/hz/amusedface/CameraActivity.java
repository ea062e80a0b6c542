/*
 * Runs a camera screen that records short emoji-overlay clips from face detection. A worker thread
 * opens the camera while the layout inflates, and surfaceChanged waits for it before starting the
 * preview. DetectEngine reads preview frames and reports faces to onDetectFace, which keeps the
 * latest NV21 frame. Holding the shutter starts a handler loop that passes that frame and a copy
 * of the selected emoji to a MovieMaker kept in mConfig. The recorder reports frame counts back
 * until MAX_FRAME_SIZE is reached, which stops it and opens PreviewActivity. Category and emoji
 * strips are rebuilt from adapters on each resume, and mConfig carries selections across activity
 * restarts.
 */
package com.melnetor.hz.amusedface;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.melnetor.emoji.AnimatedEmoji;
import com.melnetor.emoji.CategoryAdapter;
import com.melnetor.emoji.CategoryItem;
import com.melnetor.emoji.EmojiAdapter;
import com.melnetor.emoji.EmojiItem;
import com.melnetor.emoji.MovieMaker;
import com.melnetor.emoji.NumRefreshListener;
import com.melnetor.hz.amusedface.detect.DetectEngine;
import com.melnetor.hz.amusedface.detect.DetectView;
import com.melnetor.hz.amusedface.detect.FaceInfo;
import com.melnetor.hz.amusedface.detect.OnDetectListener;
import com.melnetor.hz.amusedface.gallery.Defaultgallery;
import com.melnetor.store.LocalCategory;
import com.melnetor.store.StoreCategoryActivity;
import com.melnetor.util.CameraUtil;
import com.melnetor.util.DensityUtil;
import com.melnetor.util.LogUtil;
import com.melnetor.util.StorageUtil;
import com.melnetor.util.ToastUtil;
import com.melnetor.util.Util;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as its own surface, touch, click, detection and frame-count listener, so every callback
 * lands on the fields below.
 */
public class CameraActivity extends BaseActivity implements 
		SurfaceHolder.Callback, View.OnTouchListener, View.OnClickListener, OnDetectListener, NumRefreshListener
{
	private static final String TAG = "CameraActivity";

	/**
	 * Preferred preview size; calcPreviewSize returns it at once when the camera lists it.
	 */
	private static final int BEST_PREVIEW_WIDTH = 640;
	private static final int BEST_PREVIEW_HEIGHT = 480;

	/**
	 * Tags the PreviewActivity launch in refreshRecordingProgress so onActivityResult knows to
	 * empty the progress bar.
	 */
	private static final int REQUEST_CODE_PREVIEW = 0x1001;

	/**
	 * Both the preview-size filter and the viewfinder height use 4:3, so a viewfinder as wide as
	 * the screen is 4/3 of the screen width tall.
	 */
	private static final double ASPECT_RATIO = 4./3;

	/**
	 * Camera states: PREVIEW_STOPPED until startPreview succeeds, IDLE while previewing, RECORDING
	 * while the frame loop runs; onTouch ignores input in SNAPSHOT_IN_PROGRESS.
	 */
	private static final int PREVIEW_STOPPED = 0;
	private static final int IDLE = 1;
	private static final int RECORDING = 2;
	private static final int SNAPSHOT_IN_PROGRESS = 3;
	
	private static final String appfirstload = "FIRSTLOAD"; 
	private Dialog mGetDiamondDlg;
	
	private EmojiItem mSelectedEmoji = null;
	private CategoryItem mSelectedCate = null;
	private TextView mTvCategory = null;
	private EmojiAdapter mEmojiAdp = null;
	
	/**
	 * Latest NV21 preview frame from onDetectFace; recordFrame skips until it is set.
	 */
	private byte[] mLastFrame = null;
	
	private int mCameraState = PREVIEW_STOPPED; 

	private boolean mHasFace = false;
	/**
	 * True while the repeating no-face TimerTask is scheduled, so only one task runs and
	 * task.cancel is only called on a live task.
	 */
	private boolean mIsTaskRunning = false;
	
	protected Camera mCameraDevice = null;
	private Camera.Parameters mCameraParams = null;
	protected DetectEngine mDetectEngine = null;
	
	private SurfaceHolder mSurfaceHolder = null;
	
	/**
	 * Set in onPause and in startActivityForResult; doOnResume uses it to reopen the camera and
	 * clears it afterwards.
	 */
	protected boolean mPausing = false;
	protected boolean mIsDiamondVisiable = true;
	/**
	 * True when the shutter may record; false while a priced emoji is selected, and then pressing
	 * the shutter opens the unlock dialog.
	 */
	protected boolean mHasLockMarked = true;
	/**
	 * Makes surfaceChanged post initHWDependControls only after the first successful preview
	 * start.
	 */
	private boolean mbFirstLoad=true;
	private boolean mIsGalleryVisiable = true;
	/**
	 * Intent extra; when true, onCreate keeps mConfig's temporary settings. The camera switch sets
	 * it so an ongoing clip survives the restart.
	 */
	protected static final String INTENT_EXTRA_REMAIN_TEMPCONFIG = "RemainTempConfig";
	private Intent mTmpIntent = null;

	
	protected SurfaceView mSurfaceView = null;
	protected DetectView mDetectView = null;
	
	private String[] mEmojiCategorySlug = null;

	
	protected RelativeLayout mPanelViewfinder = null;
	protected RelativeLayout mNofaceAlter = null;
	protected RelativeLayout mRoot = null;
	protected RelativeLayout mRlhelp = null;
	
	private Button mBtnFlash = null;
	private Button mBtnShutter = null;
	private Button mBtnOk = null;
	private Button mBtnCancel = null;
	private Button mBtnFrontBack = null;
	private Button mBtnToHome = null;
		
	private LinearLayout mHscrLout = null;
	private LinearLayout mHscrCateLout = null;
	private HorizontalScrollView mHscoll = null;
	private HorizontalScrollView mHscrollCate = null;
	
	private ProgressBar mProgressIndicate = null;
	private ProgressBar mProgressShowIncrease = null;
	
	private Dialog mDlgUnlock = null;
	
	private int mCorrection = 0;
	
	/**
	 * Last rounded device orientation; it is kept when the sensor reports unknown, for example
	 * when the phone is held flat.
	 */
	private int mOrientation = OrientationEventListener.ORIENTATION_UNKNOWN;
	private int mOrientationCompensation = 0;
	private MyOrientationEventListener mOrientationListener;
	/**
	 * Started once in onCreate and joined in surfaceChanged; doOnResume calls run() directly, so
	 * the reopen then happens on the UI thread.
	 */
	private Thread mCameraOpenThread = new CameraOpenThread();
	private CategoryAdapter mCateAdpter = null;
	private Configuration mCfg = null;
	
	/**
	 * Set only by the camera switch, so finish keeps the category and emoji selection for the new
	 * instance.
	 */
	private boolean mIsClickFrontBack = false; 
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The camera open thread starts before setContentView so opening the camera overlaps
		// layout inflation.
		LogUtil.logV(TAG, "onCreate");
		
		super.onCreate(savedInstanceState);
		// open camera as soon as possible 
		mCameraOpenThread.start();
                
		setContentView(R.layout.activity_camera);

		mTmpIntent = getIntent();
		if(mTmpIntent != null){
            	        boolean bRemain = mTmpIntent
            		.getBooleanExtra(INTENT_EXTRA_REMAIN_TEMPCONFIG, false);
            		Log.d("CameraActivityonCreate", mConfig.mIsFromWx + " "+ mConfig.TANSACTION +"");
            		// Without the extra, as on a normal entry from elsewhere, the temporary
            		// recording settings start fresh.
            		if(!bRemain){
            			mConfig.resetTempConfig();
            		}
		}

		initControls();
		
		// The true argument makes the timer's thread a daemon, so it does not keep the process
		// alive; it drives the no-face alert.
		timer = new Timer(true);

		mCorrection = mConfig.getPreviewCorrect();
	}
	
	private void addDiamond(int mCount){
		mConfig.setDiamondAccount(mCount);
	}
	
	
	/**
	 * Both the close and the confirm button only dismiss the dialog.
	 */
	private void showGetDiamondDialog(){
		mGetDiamondDlg = new Dialog(this, R.style.Theme_dialog);
		mGetDiamondDlg.setContentView(R.layout.dialog_getdiamond);
		mGetDiamondDlg.findViewById(R.id.dialog_getdiamond_img_close).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				closeDialog(mGetDiamondDlg);
				 
			}
		});
		mGetDiamondDlg.findViewById(R.id.dialog_getdiamond_img_sure).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				closeDialog(mGetDiamondDlg);
			}
		});
		mGetDiamondDlg.show();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
	super.onNewIntent(intent);
	// Replaces the stored intent so later getIntent calls see the new one; onCreate does not run
	// again, so the temp-config check is not repeated.
	setIntent(intent);
	Log.d("CameraActivityonNewIntent", mConfig.mIsFromWx + " "+ mConfig.TANSACTION +"");
 	 }

	
	private void closeDialog(Dialog dialog){
		if(dialog != null){
			dialog.dismiss();
		}
	}

	/**
	 * Looks up views, builds the viewfinder overlay and detection engine, restores recording UI
	 * from a surviving recorder, and wires listeners; run from onCreate after setContentView.
	 */
	private void initControls() {
		mCfg = getResources().getConfiguration();
		mRlhelp = (RelativeLayout)findViewById(R.id.help_rl);
		mHscoll = (HorizontalScrollView)findViewById(R.id.camera_hscroll);
		mHscrollCate = (HorizontalScrollView)findViewById(R.id.camera_cate_hscroll);
		mRoot = (RelativeLayout) findViewById(R.id.camera_layout_main);
		mBtnFrontBack = (Button) findViewById(R.id.camera_btn_frontback);
		mBtnToHome = (Button)findViewById(R.id.camera_btn_tomain);
		mBtnFlash = (Button) findViewById(R.id.camera_btn_flash);
		mPanelViewfinder = (RelativeLayout) findViewById(R.id.camera_panel_viewfinder);
		mNofaceAlter = (RelativeLayout)findViewById(R.id.camera_alter_noface_rl);
		
		mHscrLout = (LinearLayout)findViewById(R.id.camera_hscrool_ll_facialitems);
		mHscrCateLout = (LinearLayout)findViewById(R.id.camera_hscrool_ll_cateitems);
		mProgressIndicate = (ProgressBar)findViewById(R.id.camera_progressbar_pressIndicate);
		mProgressShowIncrease = (ProgressBar)findViewById(R.id.camera_progressbar_pressEffect);
		
		mBtnOk = (Button)findViewById(R.id.camera_btn_ok);
		mBtnCancel = (Button)findViewById(R.id.camera_btn_cancel);
		mBtnShutter = (Button) findViewById(R.id.camera_btn_shutter);
		
		// Outside the China locale the slug gets "-us" once; the endsWith check stops repeats
		// across re-creation, so "abc" becomes "abc-us" and "abc-us" stays as is.
		if (!mCfg.locale.equals(Locale.CHINA)) {
			// not in china
			if (!mConfig.mCategorySlug.endsWith("-us")) {
				mConfig.mCategorySlug += "-us";
			}
		}
		
		mCateAdpter = new CategoryAdapter(mConfig.appContext);
		mCateAdpter.setmCateSlug(mConfig.mCategorySlug);
		
		findViewById(R.id.help_fl).setOnClickListener(this);

		// Layout is not measured yet, so the visible panel height may read 0 and the rect starts
		// at top 0; onWindowFocusChanged computes it again with real sizes.
		Rect vfRect = calcViewfinderRect();
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(vfRect.width(), vfRect.height());
		param.topMargin = vfRect.top;

		mDetectView = new DetectView(mConfig.appContext);
		mPanelViewfinder.addView(mDetectView, param);

		mBtnFrontBack.setOnClickListener(this);
		mBtnFlash.setOnClickListener(this);
		mBtnOk.setOnClickListener(this);
		mBtnCancel.setOnClickListener(this);
		mBtnShutter.setOnTouchListener(this);
		mNofaceAlter.setOnClickListener(this);
		mBtnToHome.setOnClickListener(this);
		mRlhelp.setOnClickListener(this);
		
		mDetectEngine = new DetectEngine();
		mDetectEngine.addOnDetectListener(this);
		// The engine gets the same size as the DetectView so face coordinates map onto the
		// overlay.
		mDetectEngine.setDisplaySize(param.width, param.height);
		mDetectEngine.setDetectType(DetectEngine.DETECT_TYPE_BOTH_EYE_MOUTH);

		// Posting defers the SurfaceView until after the current message, when the rest of
		// initialisation has finished.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				addViewfinder();
			}
		});
		
		mOrientationListener = new MyOrientationEventListener(mConfig.appContext);
		mOrientationListener.enable();
		
		mDetectView.setEngine(mDetectEngine);
		// A recorder still in mConfig, for example after a camera switch, means a clip is in
		// progress, so OK and discard are shown. The bar width is mFrameNumUI * screenWidth /
		// MAX_FRAME_SIZE, so a quarter of the frames on a 1080-pixel screen gives 270.
		if (mConfig.mRecorder != null) {
			mIsDiamondVisiable = false;
			mIsGalleryVisiable = false;
			mBtnOk.setBackgroundResource(R.drawable.camera_btn_ok_select);
			mBtnOk.setVisibility(View.VISIBLE);
			mBtnCancel.setBackgroundResource(R.drawable.camera_btn_cancel_select);
			int maxProgress = mConfig.screenWidth;
			int progress = mConfig.mFrameNumUI * maxProgress / AppConfig.MAX_FRAME_SIZE;
			LayoutParams pa = new LayoutParams(
					progress,
					LayoutParams.MATCH_PARENT);
			mProgressShowIncrease.setLayoutParams(pa);
		}
		
		// The help overlay is shown on the first load after an update and hidden by any of its
		// click targets.
		if(mConfig.isFirstLoadAfterUpdate("need_camera_help")){
			mRlhelp.bringToFront();
			mRlhelp.setVisibility(View.VISIBLE);
		}
		
		Util.initializeScreenBrightness(getWindow(), getContentResolver());
	}
	
	/**
	 * Selecting another item clears the old selection, detaches its emoji from DetectView before
	 * recycling it so the view never draws a recycled emoji, then attaches the new one. The
	 * visible height is capped at the width, so a 1080x1400 panel gives 1080x1080. The item must
	 * not be null.
	 */
	private void selectEmoji(EmojiItem item) {

		// Selecting the same item again (a long press also fires a click) keeps its emoji.
		if (mSelectedEmoji != null && mSelectedEmoji != item) {
			mSelectedEmoji.setSelected(false);
			mDetectView.setEmoji(null);
			mSelectedEmoji.getEmoji().recycle();
		}
		mSelectedEmoji = item;
		mSelectedEmoji.setSelected(true);

		mDetectView.setEmoji(mSelectedEmoji.getEmoji());
		
		mConfig.emojiId = item.getId();
		
		View visiablePreview = findViewById(R.id.camera_panel_visiable);
		int visW = visiablePreview.getWidth();
		int visH = Math.min(visW, visiablePreview.getHeight());
		mSelectedEmoji.getEmoji().setVisibleSize(visW, visH);
	}
	
	/**
	 * A true resetEmojiId is passed for user clicks; refreshCate passes false so a restored emoji
	 * id survives. It rebuilds the emoji strip through refreshEmoji, then scrolls it.
	 */
	private void selectCateItem(CategoryItem item,boolean resetEmojiId) {
		
		if (resetEmojiId) {
			mConfig.resetEmojiId();
		}
		
		if (mSelectedCate != null) {
			mSelectedCate.setSelected(false);
		}
		mSelectedCate = item;
		mSelectedCate.setSelected(true);
		Log.d(TAG, "item.getCategorySlug()="+item.getCategorySlug());
		mConfig.mCategorySlug = item.getCategorySlug();
		mConfig.mCateName = item.getText();
		mCateAdpter.setmCateSlug(mConfig.mCategorySlug);
		mConfig.cateId = item.getId();
		Log.d(TAG, "mCategorySlug="+mConfig.mCategorySlug+" mConfig.cateId="+mConfig.cateId);
		refreshEmoji();
		
		doEmojiScrollTo();
	}

	/**
	 * The switch button appears only with more than one camera, and the flash button only with
	 * more than one flash mode, so a camera listing only "off" hides it. It needs the open camera.
	 */
	private void initHWDependControls() {
		int camNum = Camera.getNumberOfCameras();
		if (camNum > 1) {
			mBtnFrontBack.setVisibility(View.VISIBLE);
		}
		
		if(mCameraDevice != null) {
			List<String> flashModes = mCameraDevice.getParameters().getSupportedFlashModes();
			if (null != flashModes && flashModes.size() > 1) {
				mBtnFlash.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * The SurfaceView goes in at index 0 so it sits beneath DetectView. The buttons are raised
	 * again afterwards so they stay above it.
	 */
	protected void addViewfinder() {
		Rect vfRect = calcViewfinderRect();
		LayoutParams param = new RelativeLayout.LayoutParams(vfRect.width(),
				vfRect.height());
		param.topMargin = vfRect.top;
		
		mSurfaceView = new SurfaceView(mConfig.appContext);
		mPanelViewfinder.addView(mSurfaceView, 0);
		mSurfaceView.setLayoutParams(param);
		
		// Push-buffer type is needed for camera preview on old Android versions and ignored on
		// newer ones.
		mSurfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		mSurfaceView.getHolder().addCallback(this);
		mBtnFrontBack.bringToFront();
		mBtnFlash.bringToFront();
		mBtnToHome.bringToFront();
	}

	/**
	 * Frees the detection engine and stops the no-face timer task before the activity is torn
	 * down.
	 */
	protected void onDestroy() 
	{
		if (mDetectEngine != null) {
			mDetectEngine.destroy();
			mDetectEngine = null;
		}
		
		if(mIsTaskRunning){
			task.cancel();
			mIsTaskRunning = false;
		}
		
		super.onDestroy();
	}
	
	/**
	 * Releases the selected emoji, and unless this finish is part of a camera switch, drops the
	 * category and emoji selection from mConfig. The switch flag is cleared here so a later finish
	 * behaves normally.
	 */
	public void finish(){
		Log.d(TAG, "finish");
		
		if (mSelectedEmoji != null) {
			mSelectedEmoji.setSelected(false);
			mDetectView.recycle();
			mSelectedEmoji.getEmoji().recycle();
			mSelectedEmoji = null;
		}
		
		if(!mIsClickFrontBack){
			mConfig.resetCategory();
			mConfig.resetEmojiId();
			
		}
		mIsClickFrontBack = false;
		if(mConfig.mIsFromWx)
			mConfig.mIsFromWx = false;
		super.finish();
	}

	/**
	 * doOnResume runs before super.onResume. With no recorder in mConfig the screen returns to
	 * gallery mode and the UI frame counter restarts at 0.
	 */
	protected void onResume() {
		LogUtil.logV(TAG, "onResume");
		doOnResume();
		if (mConfig.mRecorder == null) {
			mIsDiamondVisiable = true;
			mIsGalleryVisiable = true;
			mBtnOk.setVisibility(View.GONE);
			mBtnCancel.setBackgroundResource(R.drawable.gallery_icn_select);
			mConfig.mFrameNumUI = 0;
		}
		
		mNofaceAlter.setVisibility(View.GONE);
		
		super.onResume();
	}
	
	protected void onRestart()
	{
		LogUtil.logV(TAG, "onRestart");
		
		super.onRestart();
	}
	
	protected void onStop()
	{
		LogUtil.logV(TAG, "onStop");		
		
		super.onStop();
	}

	protected void onPause() {
		LogUtil.logV(TAG, "onPause");
		
		// Pending handler messages 8193, 8196 and the 16386 recording tick are dropped so none
		// run after the camera is released. 8193 calls onShutterClick.
		mHandler.removeMessages(8193);
		mHandler.removeMessages(8196);
		mHandler.removeMessages(16386);
		// Parameters are saved before release so doOnResume can reapply the same preview size and
		// flash state to the reopened camera.
		if (mCameraDevice != null) {
			stopPreview();
			mCameraParams = mCameraDevice.getParameters();
			CameraHolder.instance().release();
			mCameraDevice = null;
		}
		
		
		mOrientationListener.disable();
		resetScreenOn();
		super.onPause();
		// mPausing is set after super.onPause; doOnResume reads it to decide whether to reopen the
		// camera.
		mPausing = true;

		if(mIsTaskRunning){
			task.cancel();
			mIsTaskRunning = false;
		}
		
	}
	
	/**
	 * Rebuilds the strips on every resume so emoji added in the store appear.
	 */
	private void doOnResume() {
		initCategory();

		boolean isSmartShotOn = mConfig.isSmartShotOn;

		keepScreenOnAwhile();

		// Only after a pause: the first resume leaves opening to the worker thread and
		// surfaceChanged. Preview restarts only if the surface still exists; otherwise
		// surfaceChanged starts it when the surface returns.
		if (mPausing) {
			// reopen the camera synchronously on resume
			mCameraOpenThread.run();

			if (mCameraParams != null && mCameraDevice != null) {
				mCameraDevice.setParameters(mCameraParams);
			}
			
			if (mSurfaceHolder != null && mCameraDevice != null) {
				startPreview();
			}

			mOrientationListener.enable();

			mPausing = false;
		}
		
	}
	
	/**
	 * Picks continuous-picture focus when listed, leaves other modes untouched, and reports
	 * whether it set one.
	 */
	private boolean setFocusMode(Camera.Parameters params) {
		boolean result = false;
		
		List<String> list = params.getSupportedFocusModes();
		for (String mode : list) {
			if (mode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
				params.setFocusMode(mode);
				result = true;
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * Returns 640x480 as soon as it is listed. Otherwise it returns the 4:3 size whose width is
	 * closest to 640, and because of <= the later of two equal distances wins. Example: 800x600
	 * (160 away) beats 320x240 (320 away). With no 4:3 size listed it returns the first listed one.
	 */
	private Size calcPreviewSize(Parameters params) {
		Size res = null;
		int minDiff = Integer.MAX_VALUE;
		
		List<Size> list = params.getSupportedPreviewSizes();
		for (Size size : list) {
			if (size.width == BEST_PREVIEW_WIDTH && size.height == BEST_PREVIEW_HEIGHT) {
				res = size;
				break;
			}
			
			double ratio = (double)size.width / size.height;
			// A 0.001 tolerance lets through sizes that are 4:3 within rounding; 1280x720 (1.778)
			// is skipped.
			if (Math.abs(ratio - ASPECT_RATIO) > 0.001) {
				continue;
			}
			
			int diff = Math.abs(size.width - BEST_PREVIEW_WIDTH);
			if (diff <= minDiff) {
				res = size;
				minDiff = diff;
			}
		}
		
		return res != null ? res : list.get(0);
	}
	
	/**
	 * Top is the visible panel height minus the screen width, floored at 0, and the height is
	 * width * 4/3. With a 1200-pixel panel on a 1080-pixel screen, top is 120 and bottom 1560. The
	 * button margin is half of top minus half the home button height, but at least 5dp.
	 */
	protected Rect calcViewfinderRect() {
		int visHeight = findViewById(R.id.camera_panel_visiable).getHeight();
		
		Rect res = new Rect();
		res.left = 0;
		res.top = visHeight - mConfig.screenWidth;
		if (res.top < 0) {
			res.top = 0;
		}
		
		res.right = mConfig.screenWidth;
		res.bottom = res.top + (int) (res.width() * ASPECT_RATIO);
		
		//calc button margin
		int margin = res.top / 2;
		margin -= mBtnToHome.getHeight() / 2;
		int minMargin = DensityUtil.dip2px(mConfig.appContext, 5);
		margin = Math.max(margin, minMargin);
		
		// It also sets the top margin of the flash, home and switch buttons; the change shows on
		// the next layout pass.
		RelativeLayout.LayoutParams params = (LayoutParams) mBtnFlash.getLayoutParams();
		params.topMargin = margin;
		
		params = (LayoutParams) mBtnToHome.getLayoutParams();
		params.topMargin = margin;
		
		params = (LayoutParams) mBtnFrontBack.getLayoutParams();
		params.topMargin = margin;
		
		return res;
	}
	
	/**
	 * Needs an open camera and a live engine. If setting orientation, display or starting the
	 * preview throws, the error is printed, the state stays unchanged and detection is still
	 * started.
	 */
	protected void startPreview() {
		LogUtil.logV(TAG, "startPreview");
		
		if ("continuous-picture".equals(mCameraDevice.getParameters().getFocusMode())) {
			mCameraDevice.cancelAutoFocus();
		}
		
		try {
			setDisplayOrientation(mConfig.cameraId);
			mCameraDevice.setPreviewDisplay(mSurfaceHolder);
			mCameraDevice.startPreview();
			mCameraState = IDLE;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		mDetectEngine.startDetect(mCameraDevice);
	}
	
	/**
	 * Detection stops first so the engine no longer reads a preview that is about to stop.
	 * cancelAutoFocus errors are only logged so stopPreview still runs. The state becomes
	 * PREVIEW_STOPPED even if the camera was already released.
	 */
	protected void stopPreview() {
		LogUtil.logV(TAG, "stopPreview");
		
		mDetectEngine.stopDetect();
		
		if (mCameraDevice != null && mCameraState != PREVIEW_STOPPED) {
			try {
				mCameraDevice.cancelAutoFocus();
			}
			catch (Exception ex) {
				LogUtil.logE(TAG, ex.getMessage());
			}
			mCameraDevice.stopPreview();
		}
		mCameraState = PREVIEW_STOPPED;
	}
	
	/**
	 * The front camera is mirrored. The recorder and engine get (display + picture correction) %
	 * 360, so a 90-degree display with a 180 correction gives 270.
	 */
	protected void setDisplayOrientation(int cameraId) {
		boolean mirror = (cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT);
		
		int displayOrientation = calcDisplayOrientation(cameraId);
		displayOrientation = displayOrientation % 360;

		mCameraDevice.setDisplayOrientation(displayOrientation);
		
		int pictureOrientations = (displayOrientation + mConfig.getPictureCorrect()) % 360;
		if (mConfig.mRecorder != null) {
			mConfig.mRecorder.setDisplayOrientation(pictureOrientations, mirror);
		}
		
		mDetectEngine.setDisplayOritation(pictureOrientations);
		mDetectEngine.setMirror(mirror);
	}
	
	/**
	 * The result is not reduced modulo 360; callers apply % 360 themselves.
	 */
	private int calcDisplayOrientation(int cameraId) {
		int displayRotation = CameraUtil.getDisplayRotation(this);
		int displayOrientation = CameraUtil.getDisplayOrientation(displayRotation, cameraId);
		return displayOrientation + mConfig.getPreviewCorrect();
	}
	
	/**
	 * Works only while resumed, with an open camera and no snapshot running. Pressing down starts
	 * recording, and lifting or cancelling stops it. Returning true consumes the gesture.
	 */
	public boolean onTouch(View view, MotionEvent e) {
		if (!mPausing && mCameraDevice != null && mCameraState != SNAPSHOT_IN_PROGRESS) {
			switch (e.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// A locked emoji opens the unlock dialog instead. Returning false on the down
					// event means this view gets no further events from the gesture.
					if(!mHasLockMarked){
							if (mDlgUnlock != null && mDlgUnlock.isShowing()) {
								mDlgUnlock.dismiss();
							}
							mDlgUnlock = new UnlockDialog(CameraActivity.this, mSelectedEmoji);
							mDlgUnlock.setOnDismissListener(new DialogInterface.OnDismissListener() {

								@Override
								public void onDismiss(DialogInterface arg0) {
									// On dismiss the price is read again; a price below 1 means
									// the emoji was unlocked, so the shutter is enabled.
									if (mSelectedEmoji.getPrice() < 1) {
											mHasLockMarked = true;
											mBtnShutter.setBackgroundResource(R.drawable.icn_camera_shutter_normal);
									}else {
										mHasLockMarked = false;
									}
								}
							});
					
							mDlgUnlock.show();
						return false;
					}
					else{
						// Reached only when the state is not SNAPSHOT_IN_PROGRESS; the assertion
						// states that it should be IDLE here.
						Util.Assert(mCameraState == IDLE);
						mBtnShutter.setBackgroundResource(R.drawable.icn_camera_shutter_press);
						onShutterClick();
					}
					
					break;
					
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					if (mCameraState == RECORDING) {
						mBtnShutter.setBackgroundResource(R.drawable.icn_camera_shutter_normal);
						onShutterClick();
					} 
					break;
			}
			return true;
		}

		return false;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		LogUtil.logV(TAG, "surfaceDestroyed");
		
		// Clearing the holder stops doOnResume from starting a preview without a surface.
		mSurfaceHolder = null;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		LogUtil.logV(TAG, "surfaceCreated");
		
		mSurfaceHolder = holder;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
		int height) {
			LogUtil.logV(TAG, "surfaceChanged size=%d,%d", width, height);
		
		// Once pausing or finishing, no preview is started for a surface that is going away.
		if (mPausing || isFinishing()) {
			// now we are finishing.
		} else {
			mSurfaceHolder = holder;
			
			// wait for finish open camera.
			try {
				// Blocks until the open thread finishes so mCameraDevice and the preview size are
				// set; after the first run the join returns at once.
				mCameraOpenThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			if (mCameraDevice != null) {
				startPreview();
				
				if(mbFirstLoad){
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							initHWDependControls();
						}
					});
					mbFirstLoad = false;
				}
			}
		}
		
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.camera_btn_cancel:
				// The cancel button doubles as the gallery button while no clip is in progress.
				if(mIsGalleryVisiable){//gallery
					onBtnToGallery();
				}else{
					onBtnCancelClick();
				}
				break;
			case R.id.camera_btn_ok:
				onBtnOkClick();
				break;
			case R.id.camera_btn_shutter:
				onShutterClick();
				break;
			// Tapping the no-face alert stops its repeating timer and hides it; a new timer starts
			// on the next frame without a face.
			case R.id.camera_alter_noface_rl:
				if(mIsTaskRunning){
					task.cancel();
					mIsTaskRunning = false;
				}
				view.setVisibility(View.GONE);
				break;
				//back
			case R.id.camera_btn_tomain:
				finish();
				break;
			case R.id.camera_btn_flash:
				//flash control
				onBtnFlashClick();
				break;
			case R.id.camera_btn_frontback:
				//turn camera
				onBtnFrontBackClick();
				break;
			case R.id.help_rl:
				mRlhelp.setVisibility(View.GONE);
				break;
			case R.id.help_f2:
				mRlhelp.setVisibility(View.GONE);
				break;
			case R.id.help_f3:
				mRlhelp.setVisibility(View.GONE);
				break;
			case R.id.help_fl:
				mRlhelp.setVisibility(View.GONE);
				break;
			default:
				// Any other id is registered by mistake, so it fails loudly.
				throw new RuntimeException("Can not find button: " + view);
		}
	}

	private void onBtnToGallery() {
		Intent mIntent=new Intent(mConfig.appContext, Defaultgallery.class);
		startActivity(mIntent);
	}
	
	/**
	 * Ignored while recording. It frees the recorder and resets clip counters, the title and the
	 * progress bar, so the next shutter press starts a new clip.
	 */
	private void onBtnCancelClick() {
		
			if (mCameraState != RECORDING) {
				if (mConfig.mRecorder != null) {
					mConfig.mRecorder.recycle();
					mConfig.mRecorder = null;
					mConfig.tempIndex = 1;
					mConfig.mEmojiTitle = null;
					mConfig.mFrameNumUI = 0;
				}
					mProgressShowIncrease.setLayoutParams(new LayoutParams(0,
							LayoutParams.MATCH_PARENT));
					mIsDiamondVisiable = true;
					mIsGalleryVisiable = true;
					mBtnOk.setVisibility(View.GONE);
					mBtnCancel.setBackgroundResource(R.drawable.gallery_icn_select);
			}
	}
	
	/**
	 * Ignored while recording. It stops the recorder and opens PreviewActivity with a plain start,
	 * so the bar is emptied here instead of in onActivityResult.
	 */
	private void onBtnOkClick() {
		if (mCameraState != RECORDING) {
			mProgressShowIncrease.setLayoutParams(new LayoutParams(0,
					LayoutParams.MATCH_PARENT));
			mConfig.mRecorder.stopRecord();
			Intent intent = new Intent();
			intent.setClass(mConfig.appContext,
					PreviewActivity.class);
			startActivity(intent);
		}
	}
	
		protected void onBtnFrontBackClick() {
			if (mCameraState != RECORDING && !mPausing) {
				// The id cycles through the cameras: with two cameras 0 goes to 1 and 1 goes back
				// to 0. The flag is set before finish so the selection is kept, and the extra
				// keeps the temporary config in the new instance.
				mConfig.cameraId = (mConfig.cameraId + 1) % mConfig.cameraNumber;
				mIsClickFrontBack = true;
				finish();
				Intent intent = new Intent();
				intent.putExtra(INTENT_EXTRA_REMAIN_TEMPCONFIG, true);
				intent.setClass(mConfig.appContext, CameraActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.fade, R.anim.hold);
			}
	}
	
	/**
	 * Switches between IDLE and RECORDING. A new MovieMaker is made only when none exists, so each
	 * press appends to the same clip until it is discarded or previewed.
	 */
	private void onShutterClick() {
		
		switch (mCameraState) {
			case IDLE:
				if (StorageUtil.checkStorage()) {
					if (mConfig.mRecorder == null) {
						mConfig.mRecorder = new MovieMaker(mConfig.appContext);
						int degrees = calcDisplayOrientation(mConfig.cameraId);
						degrees = (degrees + mConfig.getPictureCorrect()) % 360;
						boolean mirror = (mConfig.cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT);
						mConfig.mRecorder.setDisplaySize(mDetectView.getWidth(), mDetectView.getHeight());
						mConfig.mRecorder.setDisplayOrientation(degrees, mirror);
						View visiablePreview = findViewById(R.id.camera_panel_visiable);
						int visW = visiablePreview.getWidth();
						// Recorded frames are square: the visible width is used for both sides.
						mConfig.mRecorder.setVisibleSize(visW, visW);
						mConfig.mRecorder.startRecord();
					}
					mConfig.mRecorder.setNumRefreshListener(this);
					// The pending tick is removed before one is sent so two frame loops never run
					// at once.
					mHandler.removeMessages(16386);
					mHandler.sendEmptyMessage(16386);
					mCameraState = RECORDING;
					
					// tempIndex is 1 only on the first segment of a clip, so the clip title comes
					// from the emoji used first.
					if (mConfig.tempIndex++ == 1 && mSelectedEmoji != null) {
						mConfig.mEmojiTitle = mSelectedEmoji.getName();
					}
					
					if (mSelectedEmoji != null) {
						HashMap<String, String> args = new HashMap<String, String>(1);
						args.put("EmojiName", mSelectedEmoji.getName());
						MobclickAgent.onEvent(mConfig.appContext, "UseEmoji", args);
					}
					
				} else {
					ToastUtil.showShortToast(getApplicationContext(), R.string.common_sys_storage_full);
				}
				break;
				
			case RECORDING:
				mHandler.removeMessages(16386);
				mCameraState = IDLE;
				// A recording that ended with no frames leaves nothing to save, so the screen
				// returns to gallery mode.
				if (mConfig.mRecorder.getFrameCount() < 1) {
					mIsDiamondVisiable = true;
					mIsGalleryVisiable = true;
					mBtnOk.setVisibility(View.GONE);
					mBtnCancel.setBackgroundResource(R.drawable.gallery_icn_select);
				}
				break;
		}
		
	}
	
	/**
	 * Toggles between torch and off only when both are supported; otherwise the current mode is
	 * applied again and only the icon changes.
	 */
	private void onBtnFlashClick() {
		
		Parameters params = mCameraDevice.getParameters();
		List<String> lstFlash = params.getSupportedFlashModes();
		String nowMode = params.getFlashMode();
		if(lstFlash.contains(Camera.Parameters.FLASH_MODE_TORCH) && lstFlash.contains(Camera.Parameters.FLASH_MODE_OFF))
		{
			if(nowMode.equals(Camera.Parameters.FLASH_MODE_OFF))
				nowMode = Camera.Parameters.FLASH_MODE_TORCH;
			else{
				nowMode = Camera.Parameters.FLASH_MODE_OFF;
			}
		}
	
		if(nowMode.equals(Camera.Parameters.FLASH_MODE_OFF))
			mBtnFlash.setBackgroundResource(R.drawable.camera_flash_off);
		if(nowMode.equals(Camera.Parameters.FLASH_MODE_TORCH))
			mBtnFlash.setBackgroundResource(R.drawable.camera_flash_on);
		
		params.setFlashMode(nowMode);
		mCameraDevice.setParameters(params);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("onActivityResult",
				"onActivityResult" + requestCode + " " + resultCode);
		// PreviewActivity returned, so the progress bar is emptied for the next clip.
		if (requestCode == REQUEST_CODE_PREVIEW) {
			mProgressShowIncrease.setLayoutParams(new LayoutParams(0,
					LayoutParams.MATCH_PARENT));
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		
		// Every touch extends how long the screen stays on.
		keepScreenOnAwhile();
	}
	
	/**
	 * Back is ignored while recording. With a clip in progress it discards the clip instead of
	 * leaving the screen.
	 */
	public void onBackPressed() {
		//record is doing, can not stop.
		if (mCameraState != RECORDING) {
			if (mConfig.mRecorder != null) {
				onBtnCancelClick();
			} else {
				super.onBackPressed();
			}
		}
	}
	
	/**
	 * Message 8197 restarts detection only when the preview is idle; codes not handled here go to
	 * the base class.
	 */
	protected void handleMessage(Message msg) {
		switch (msg.what) {
			case 8193:
				onShutterClick();
				break;
				
			case 8194:
				startPreview();
				break;
				
			case 8195:
				stopPreview();
				break;
				
			case 8197:
				if (mCameraState == IDLE) {
					mDetectEngine.startDetect(mCameraDevice);
				}
				break;
				
			// The next tick is queued before the frame is added, so the interval counts from the
			// start of each tick.
			case 16386:
				// record a frame every 200 ms while recording
				mHandler.sendEmptyMessageDelayed(16386, AppConfig.FRAME_INTERVAL);
				recordFrame();
				break;
				
			default:
				super.handleMessage(msg);
		}
	}
	
	/**
	 * Each queued frame gets its own clone of the emoji instead of the instance DetectView keeps
	 * drawing. It uses the preview size stored by the open thread.
	 */
	private void recordFrame() {
		if (mLastFrame != null) {
			AnimatedEmoji emoji = null;
			if (mSelectedEmoji != null) {
				emoji = mSelectedEmoji.getEmoji();
			}
			Log.d(TAG, "emoji="+emoji);
			mConfig.mRecorder.addFrameAsync(mLastFrame, mConfig.previewWidth, mConfig.previewHeight, emoji == null ? null : emoji.clone());
			refreshRecordingProgressUI();
		}
		
	}
	
	/**
	 * mFrameNumUI stops at MAX_FRAME_SIZE, and at that count the bar fills the whole width. With a
	 * 1080-pixel screen, half of MAX_FRAME_SIZE gives 540. Any positive width switches the screen
	 * to clip mode.
	 */
	private void refreshRecordingProgressUI() {
		if (mConfig.mFrameNumUI < AppConfig.MAX_FRAME_SIZE) {
			mConfig.mFrameNumUI++;
		}
		int maxProgress = mConfig.screenWidth;
		int frameNum = mConfig.mRecorder.getFrameCount();
		int progress = mConfig.mFrameNumUI == AppConfig.MAX_FRAME_SIZE ? maxProgress :
			        mConfig.mFrameNumUI * maxProgress / AppConfig.MAX_FRAME_SIZE;
		
		mProgressShowIncrease.setLayoutParams(new LayoutParams(progress,
				LayoutParams.MATCH_PARENT));
		
		if (progress > 0) {
			changeStatus();
		}
		
	}
	/**
	 * Sizes the bar from the recorder's own frame count instead of the UI counter.
	 */
	private void refreshRecordingProgress() {
		int maxProgress = mConfig.screenWidth;
		int frameNum = mConfig.mRecorder.getFrameCount();
		int progress = maxProgress * frameNum / AppConfig.MAX_FRAME_SIZE;
		
		mProgressShowIncrease.setLayoutParams(new LayoutParams(progress,
				LayoutParams.MATCH_PARENT));
	}
	
	/**
	 * Called from OnNumRefresh with the recorder's count. On reaching MAX_FRAME_SIZE it ends
	 * recording, stops the recorder and opens PreviewActivity for a result. The shutter icon
	 * change is posted to the handler.
	 */
	private void refreshRecordingProgress(int num) {
		int maxProgress = mConfig.screenWidth;
		int progress = maxProgress * num / AppConfig.MAX_FRAME_SIZE;
		if (num >= AppConfig.MAX_FRAME_SIZE) {
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					mBtnShutter.setBackgroundResource(R.drawable.icn_camera_shutter_normal);
				}
			});
			mHandler.removeMessages(16386);
			mCameraState = IDLE;
			if (mConfig.mRecorder.getFrameCount() < 1) {
				mIsDiamondVisiable = true;
				mIsGalleryVisiable = true;
				mBtnOk.setVisibility(View.GONE);
				mBtnCancel.setBackgroundResource(R.drawable.gallery_icn_select);
			}
			//stop the record
			mConfig.mRecorder.stopRecord();
			
			Intent intent = new Intent();
			intent.setClass(mConfig.appContext,
					PreviewActivity.class);
			startActivityForResult(intent, REQUEST_CODE_PREVIEW);
		}
		
	}
	
	/**
	 * The first resource gets ": %s" appended and the second resource is formatted into it.
	 */
	private void showToast(int msgId, int argId) {
		
	    String msg = getString(msgId) + ": %s";
		String arg = getString(argId);
		ToastUtil.showToast(mConfig.appContext, Toast.LENGTH_LONG, msg, arg);
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void rotateUI(int orientation) {
		
		if (Build.VERSION.SDK_INT >= 11 )
		{
			int degress = 360 - orientation;
		}
	}
	
	/**
	 * Repeating no-face check and the daemon timer that runs it; created in onDetectFace and
	 * cancelled when a face appears, on pause, on destroy or on tapping the alert.
	 */
	TimerTask task;
	Timer timer;
	
	/**
	 * A null frame keeps the previous one. UI changes are posted to the handler, and mHasFace is
	 * read again inside the posted runnable.
	 */
	@Override
	public void onDetectFace(FaceInfo[] faceInfo, byte[] nv21) {

		if(null != nv21) {
			mLastFrame = nv21;
		}
		
		if(null == faceInfo){
			mHasFace = false;
			if(!mIsTaskRunning){
				task = new TimerTask(){
					public void run() {
						mHandler.post(new Runnable(){
							@Override
							public void run() {
								if(mHasFace){					
									mNofaceAlter.setVisibility(View.GONE);
								}else{						
									mNofaceAlter.setVisibility(View.VISIBLE);
								}
							}		
						});
					}
				};
				// The alert shows only after 5 seconds without a face and is checked again every 5
				// seconds, so brief misses do not flash it.
				timer.schedule(task, 5*1000, 5*1000);
				mIsTaskRunning = true;
			}
		}else{
			mHasFace = true;

			mHandler.post( new Runnable(){
				@Override
				public void run() {
					if(mNofaceAlter != null && mNofaceAlter.getVisibility() == View.VISIBLE){
						mNofaceAlter.setVisibility(View.GONE);
					}	
				}	
			});
			
			if(mIsTaskRunning){
				task.cancel();
				mIsTaskRunning = false;
			}
		}
	}
	/**
	 * Child 0 of the strip is the add entry, so emoji index k sits at child k+1. For emojiId 5 it
	 * scrolls to child 3, leaving the selection at child 6 near the left. Ids 0 and 1 both scroll
	 * to child 0.
	 */
	private void doEmojiScrollTo() {

		View childView = null;
		
		if (mConfig.emojiId > 1) {
			childView = mHscrLout.getChildAt(mConfig.emojiId - 2);
			if (childView != null) {
				mHscoll.scrollTo(childView.getLeft(), 0);
			}
		}
		
		if (mConfig.emojiId == 1) {
			childView = mHscrLout.getChildAt(0);
			if (childView != null) {
				mHscoll.scrollTo(childView.getLeft(), 0);
			}
		}
		
		if (mConfig.emojiId == 0) {
			childView = mHscrLout.getChildAt(mConfig.emojiId);
			if (childView != null) {
				mHscoll.scrollTo(childView.getLeft(), 0);
			}
		}
	}
	
	/**
	 * Categories start at child 0. For cateId 4 it scrolls to child 2; ids 0 and 1 scroll to child
	 * 0. A missing child leaves the scroll position unchanged.
	 */
	private void doCateScrollTo() {

		Log.d(TAG,"mConfig.cateId="+mConfig.cateId);
		
		View childView = null;
		
		if (mConfig.cateId > 1) {
			childView = mHscrCateLout.getChildAt(mConfig.cateId - 2);
			if (childView != null) {
				mHscrollCate.scrollTo(childView.getLeft(), 0);
			}
		}

		
		if (mConfig.cateId == 1) {
			childView = mHscrCateLout.getChildAt(0);
			if (childView != null) {
				mHscrollCate.scrollTo(childView.getLeft(), 0);
			}
		}

		if (mConfig.cateId == 0) {
			childView = mHscrCateLout.getChildAt(mConfig.cateId);
			if (childView != null) {
				mHscrollCate.scrollTo(childView.getLeft(), 0);
			}
		}

	}

	
	/**
	 * Focus arrives after layout, so this is where real view sizes are read. It rescrolls the
	 * strips, resizes the preview and overlay to the recalculated viewfinder, and sizes the
	 * no-face alert.
	 */
	public void onWindowFocusChanged (boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		if (mPausing) {
			return;
		}
		
		if (hasFocus) {
			doCateScrollTo();
			doEmojiScrollTo();
			
			Rect vfRect = calcViewfinderRect();
			if (mSurfaceView != null) { 
				LayoutParams params = (LayoutParams) mSurfaceView.getLayoutParams();
				params.width = vfRect.width();
				params.height = vfRect.height();
				params.topMargin = vfRect.top;
			}
			
			if (mDetectView != null) {
				LayoutParams params = (LayoutParams) mDetectView.getLayoutParams();
				params.width = vfRect.width();
				params.height = vfRect.height();
				params.topMargin = vfRect.top;
			}

			View visiablePreview = findViewById(R.id.camera_panel_visiable);
			int visW = visiablePreview.getWidth();
			int visH = Math.min(visW, visiablePreview.getHeight());
			
			if (mSelectedEmoji != null) {
				mSelectedEmoji.getEmoji().setVisibleSize(visW, visH);
			}

			int visHeight = findViewById(R.id.camera_panel_visiable).getHeight();
			
			LayoutParams param = (LayoutParams) mNofaceAlter.getLayoutParams();
			param.width = visW;
			// When the visible panel is wider than tall, the alert also covers the category strip,
			// so a 1080x900 panel gives a height of 900 plus the strip height.
			if(visHeight < visW) {
				mHscrollCate.setBackgroundDrawable(null);
				param.height = visH + mHscrollCate.getHeight() ;
				param.addRule(RelativeLayout.ABOVE, R.id.camera_hscroll);
			} else {
				param.height = visH;
			}
			param.topMargin = vfRect.top;
			mNofaceAlter.setLayoutParams(param);
			mRoot.invalidate();
		}

	}
	
	
	private void initCategory(){
		refreshCate();
	}

	/**
	 * Rebuilds the category strip. An item whose slug matches mConfig's, ignoring case, is
	 * selected without resetting the emoji, which also rebuilds the emoji strip. With no match the
	 * emoji strip is not rebuilt here.
	 */
	private void refreshCate() {	
        Log.d(TAG, "mConfig.mCategorySlug="+mConfig.mCategorySlug);
		mHscrCateLout.removeAllViews();
		for (int i = 0; i < mCateAdpter.getCount(); i++) {
			final View item = mCateAdpter.getView(i, null, mHscrCateLout);
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					CategoryItem item = (CategoryItem) arg0;
					selectCateItem(item,true);
				}
			});
			
			mHscrCateLout.addView(item, i);
			
			if (((CategoryItem) item).getCategorySlug().equalsIgnoreCase(mConfig.mCategorySlug)) {
				Log.d(TAG, "refreshCate");
				selectCateItem((CategoryItem) item,false);
			}
		}
	}
	
	/**
	 * Rebuilds the emoji strip for the current slug: the add entry first, then one view per
	 * adapter item, selecting the one whose index equals mConfig.emojiId.
	 */
	private void refreshEmoji() {
		Log.d(TAG, "222222222222222222  "
				+ mConfig.mClickPlusMask);
		mHscrLout.removeAllViews();
			
		if(mEmojiAdp != null)
			mEmojiAdp = null;
		
		mEmojiAdp = new EmojiAdapter(mConfig.appContext, mConfig.mCategorySlug);
		// An empty category drops the selected emoji and unlocks the shutter, since nothing can be
		// locked.
		if (mEmojiAdp.getCount() == 0) {
			mConfig.resetEmojiId();	
			
			if (mSelectedEmoji != null) {
				mSelectedEmoji.setSelected(false);
				mDetectView.setEmoji(null);
				mSelectedEmoji.getEmoji().recycle();
				mSelectedEmoji = null;
				mDetectView.invalidate();
			}
			
			mHasLockMarked = true;
			mBtnShutter.setBackgroundResource(R.drawable.camera_shut_select);
			if(mBtnShutter != null)
				mBtnShutter.setEnabled(true);
			mConfig.mClickPlusMask = false;
		}
		
		else if (mConfig.mClickPlusMask 
				) {
			// mClickPlusMask is set when the user opened the store from the add entry; on return
			// the emoji id is reset instead of restoring the old selection.
			mConfig.resetEmojiId();
			mConfig.mClickPlusMask = false;
		}
			

		// "add emoji" entry that opens the store for the current category
		View view = View.inflate(mConfig.appContext, R.layout.editor_item_frame,
				null);

		((ImageView) view.findViewById(R.id.editor_frame_img))
				.setImageResource(R.drawable.icn_plus_select);

		// The add entry uses the same item layout as emojis, with a plus icon, an empty background
		// and its own label.
		view.findViewById(R.id.editor_frame_bg).setBackgroundResource(
				R.drawable.nothing);

		((TextView) view.findViewById(R.id.editor_frame_lable))
				.setText(R.string.addemojitext);

		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				mConfig.mClickPlusMask = true;
				LogUtil.logV(TAG, "onClick " + mConfig.mClickPlusMask);
				LocalCategory cate = new LocalCategory(mConfig.appContext, mConfig.mCateName, mConfig.mCategorySlug, "");
				Intent i = new Intent(mConfig.appContext,
						StoreCategoryActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// The store gets a LocalCategory built from the current name and slug so it opens
				// on this category.
				i.putExtra("slug", cate);
				startActivity(i);
			}
		});

		// Added before the emoji items so the add entry is always child 0.
		mHscrLout.addView(view);

		for (int i = 0; i < mEmojiAdp.getCount(); i++) {

			final View item = mEmojiAdp.getView(i, null, mHscrLout);
			item.setOnClickListener(new View.OnClickListener() {
				@Override
					public void onClick(View arg0) {
						if (mPausing) {
							return;
						}
						
						EmojiItem item = (EmojiItem) arg0;
						
						// A priced emoji ends any recording and marks the shutter locked; a free
						// one unlocks it.
						if (item.getPrice() > 0) {//nopay
							if (mCameraState == RECORDING) {
								mBtnShutter
										.setBackgroundResource(R.drawable.icn_camera_shutter_normal);
								onShutterClick();
							}
							if(mBtnShutter != null){
								mBtnShutter.setEnabled(false);
								mHasLockMarked = false;
								mBtnShutter.setBackgroundResource(R.drawable.dialog_btn_unlock);	
								mBtnShutter.setEnabled(true);
							}
						} else {
							mHasLockMarked = true;
							mBtnShutter
									.setBackgroundResource(R.drawable.camera_shut_select);
							if(mBtnShutter != null)
								mBtnShutter.setEnabled(true);
						}
						selectEmoji(item);
					}
			});

			item.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View arg0) {
					if (mPausing) {
						return false;
					}
					
					final EmojiItem item = (EmojiItem) arg0;
					
					// A long press on a priced emoji also opens the unlock dialog; returning false
					// lets the click listener run too.
					if(item.getPrice() > 0){
						if (mCameraState == RECORDING) {
							mBtnShutter
									.setBackgroundResource(R.drawable.icn_camera_shutter_normal);
							onShutterClick();
						}
						if(mBtnShutter != null){
							mBtnShutter.setEnabled(false);
							mHasLockMarked = false;
							mBtnShutter.setBackgroundResource(R.drawable.dialog_btn_unlock);	
							mBtnShutter.setEnabled(true);
						}
						if (mDlgUnlock != null && mDlgUnlock.isShowing()) {
							mDlgUnlock.dismiss();
						}
						mDlgUnlock = new UnlockDialog(CameraActivity.this,
								item);
						mDlgUnlock
								.setOnDismissListener(new DialogInterface.OnDismissListener() {

									@Override
									public void onDismiss(
											DialogInterface arg0) {
										// Reads the price again after the dialog; below 1 means it
										// was bought, so the shutter is unlocked.
										if ( item.getPrice() < 1) {
												mHasLockMarked = true;
												mBtnShutter
														.setBackgroundResource(R.drawable.camera_shut_select);
										} else {
											mHasLockMarked = false;
										}
									}
								});
						mDlgUnlock.show();
					} else {
						if(mBtnShutter != null)
							mBtnShutter.setEnabled(true);
							
					}
					selectEmoji(item);
					return false;
				}
			});

			mHscrLout.addView(item, i + 1);

			// The restored emoji id is an adapter index; its view is child i + 1 because of the
			// add entry.
			if (i == mConfig.emojiId) {
				LogUtil.logV(TAG, "mConfig.emojiId= " + mConfig.emojiId);
				selectEmoji((EmojiItem) item);
				if (((EmojiItem) item).getPrice() > 0) {
					mHasLockMarked = false;
					mBtnShutter
							.setBackgroundResource(R.drawable.dialog_btn_unlock);
				} else {
					mHasLockMarked = true;
					mBtnShutter
							.setBackgroundResource(R.drawable.icn_camera_shutter_normal);
				}
			}
		}
	}

	/**
	 * While paused, launches are dropped. Setting mPausing blocks repeat launches before onPause,
	 * and the unlock dialog is closed so it does not stay over the new screen.
	 */
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		if (!mPausing) {
			super.startActivityForResult(intent, requestCode);
			mPausing = true;

			if (mDlgUnlock != null && mDlgUnlock.isShowing()) {
				mDlgUnlock.dismiss();
			}
		}
	}

	/**
	 * Recorder callback with the current frame count; it drives the automatic stop at
	 * MAX_FRAME_SIZE.
	 */
	@Override
	public void OnNumRefresh(int num) {
		Log.d("CameraActivity", "OnNumRefresh=" + num);
		refreshRecordingProgress(num);
	}

	/**
	 * Flags change at once; button changes are posted to the handler.
	 */
	private void changeStatus() {
		mIsDiamondVisiable = false;
		mIsGalleryVisiable = false;
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				mBtnOk.setVisibility(View.VISIBLE);
				mBtnCancel.setBackgroundResource(R.drawable.camera_btn_cancel_select);
			}
		});
	}


	/**
	 * Feeds the rounded device orientation to the detection engine whenever orientation plus
	 * display rotation changes.
	 */
	private class MyOrientationEventListener extends OrientationEventListener {
		public MyOrientationEventListener(Context context) {
			super(context);
		}

		@Override
		public void onOrientationChanged(int orientation) {
			// We keep the last known orientation. So if the user first orient
			// the camera then point the camera to floor or sky, we still have
			// the correct orientation.

			// remember current orientation.
			if (orientation == ORIENTATION_UNKNOWN)
				return;
			// roundOrientation gets the previous value, so small tilts near a boundary do not flip
			// it back and forth.
			mOrientation = CameraUtil.roundOrientation(orientation, mOrientation);

			// When the screen is unlocked, display rotation may change. Always
			// calculate the up-to-date orientationCompensation.
			int orientationCompensation = mOrientation + CameraUtil.getDisplayRotation(CameraActivity.this);
			if (mOrientationCompensation != orientationCompensation) {
				mOrientationCompensation = orientationCompensation;

				if (mDetectEngine != null)
					mDetectEngine.setDeviceRotation(mOrientation);

				rotateUI(mOrientation);
			}
		}
	}
	
	/**
	 * Counts the cameras, opens the selected one, and sets a 4:3 preview size and continuous focus
	 * when supported. It runs on its own thread from onCreate and on the caller's thread from
	 * doOnResume.
	 */
	private class CameraOpenThread extends Thread {
		
		public CameraOpenThread() {
			setName("CameraOpenThread");
		}
		
		public void run() {
			// Open camera
			mConfig.cameraNumber = Camera.getNumberOfCameras();
			// With one camera the id is forced to 0 so a saved front id cannot point past the only
			// camera.
			if(mConfig.cameraNumber == 1){
				mConfig.cameraId = 0;
			}
			
			try {
				mCameraDevice = CameraUtil.openCamera(CameraActivity.this, mConfig.cameraId);
			} catch (Exception e) {
				// On failure the toast is posted through the handler, the activity finishes, and
				// mCameraDevice keeps its earlier value.
				Message.obtain(mHandler, MSG_SHOW_TOAST, 
						R.string.camera_start_failed, 0).sendToTarget();
				finish();
				return;
			}
			
			Parameters params = mCameraDevice.getParameters();
			Size previewSize = calcPreviewSize(params);
			params.setPreviewSize(previewSize.width, previewSize.height);
			
			boolean ret = setFocusMode(params);
			mCameraDevice.setParameters(params);
			
			// recordFrame reads these sizes to interpret the stored NV21 frames.
			mConfig.previewWidth = previewSize.width;
			mConfig.previewHeight = previewSize.height;
		}
	}
	
	
	
}
