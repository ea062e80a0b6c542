/*
 * Runs a face-match result screen. A background thread fetches or builds the target object: its
 * image, stamp, level, text and landmarks. Meanwhile the face view flips through random pool
 * frames, then slows over a few steps and lands on the target image. A second thread warps the
 * user's face onto the target using the landmark buffer from the intent. Then a stamp fades in,
 * the level and text appear, and the warped frames play back and forth. Threads reach the UI only
 * through handler messages, and sharing records composite frames into a GIF before opening the
 * share screen.
 */
package com.melnetor.face.clapack;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melnetor.emoji.MovieMakerExpand;
import com.melnetor.emoji.NumRefreshListener;
import com.melnetor.hz.amusedface.BaseActivity;
import com.melnetor.hz.amusedface.PreShareActivity;
import com.melnetor.hz.amusedface.R;
import com.melnetor.hz.amusedface.detect.FacialClapack;
import com.melnetor.util.DensityUtil;
import com.melnetor.util.SoundUtil;
import com.melnetor.util.StorageUtil;
import com.melnetor.util.ToastUtil;
import com.melnetor.util.Util;
import com.umeng.analytics.MobclickAgent;

public class FaceClapackObjectiveActivity extends BaseActivity implements View.OnClickListener,NumRefreshListener   {
	
	private static final String TAG = "FaceClapackObjectiveActivity";
	private static final String CLAPACK_PATH = "res/clapack/object/demo";
	public static final String GIF_FILEPATH_SAVED = "gifFilePath";
	public static final String GIF_FILEDESC = "giffiledesc";
	private FacialClapack clapack;
	private boolean mbPause = false;
	private ImageView mLoadImage = null;
	private DebugView mDebugView = null;
	private double []orgBuf = null;
	private ImageView mWaitingView = null;
	private RelativeLayout mRlobj_view_rl = null;
	private ClapackXYUntil clapackUntil;
	private ObjFactory objFactory = new ObjFactory();
	/**
	 * Frame numbers, out of 32, used for playback and sharing; the gaps grow 1,2,3,4 and shrink
	 * back, repeated twice, ending at 31, so the warp is initialized with 31+1 = 32 frames.
	 */
	public static int[] PLAY_INDEX = new int[]{0,1,3,6,10,13,15,16,18,21,25,28,30,31};
	
	/**
	 * Pixel sizes for the stamp overlay: index 0 is the stamp side used to scale it, index 2 sets
	 * its top offset and index 3 its right margin.
	 */
	private int[] STAMP_PARAMS;
	private int CLAPLEVEL_MARGINTOP = 0;
	public static int[] STAMP_TITLE = new int[]{R.string.fnwuzu,R.string.nlchaoren,R.string.smyuanlue,R.string.blshenxian,R.string.wjwushu,R.string.rjrenai,R.string.cgrenshi,R.string.bzchihuo,R.string.sqjiumei,R.string.clnanshen};
	private String mGifPath = null;
	private String mSaveTitle = null;
	private ObjFactory.Obj obj ;
	private ImageView stampImage;
	private ImageView levelImage;
	private RelativeLayout opterLayout;
	private TextView describeTxt;
	private TextView nameTxt;
	private Bitmap objBmp = null;
	private Bitmap baBitmap = null;
	private Thread mObjThread = null;
	private Thread mClapackThread = null;
	private ImageView urlImage;
	/**
	 * Indexed by obj.mLevel - 1, so levels 1 to 5 map to leve1..leve5 and the fallback level 6
	 * maps to leve0.
	 */
	private int[] levelRes = {
		R.drawable.clapack_leve1,
		R.drawable.clapack_leve2,
		R.drawable.clapack_leve3,
		R.drawable.clapack_leve4,
		R.drawable.clapack_leve5,
		R.drawable.clapack_leve0
	};
	
	
	private static final int MSG_REFRESH  		= 28673;
	private static final int MSG_DEBUGVIEW 		= 28674;
	private static final int MSG_REFRESH_DEMO 	= 28675;
	private static final int MSG_REFRESH_LEVEL  = 28676;
	private static final int MSG_REFRESH_STAMP  = 28677;
	private static final int MSG_SAVE_FILE		= 28678;
	private static final int MSG_START2ACT		= 28679;
	
	/**
	 * Delays of the slowdown steps before the target image lands; at the final entry, delay 0, the
	 * target bitmap is shown instead of a random frame, and the next tick starts the warp.
	 */
	private static final int[] REFRESH_DELAY = {300, 400, 600, 800, 0};
	
	/**
	 * Shared counter: during the random-frame phase it counts ticks, during playback it is the
	 * position in PLAY_INDEX, and it is reset to 0 between the two phases.
	 */
	int mCurrentBmpIndex  = 0;
	int count = 0;
	/**
	 * Playback direction for MSG_REFRESH_DEMO: true walks PLAY_INDEX forward, false walks it back.
	 */
	private boolean is0rder = true;
	private int mRefreshIndex = 0;
	private Animation alphaAnim = null;
	
	@Override							  										 			 
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		// Created before createFaceObject because the worker's fallback path reads frame bitmaps
		// and marks through it.
		clapackUntil = new ClapackXYUntil(this);
		
		createFaceObject();
		setContentView(R.layout.face_clapack_obj);
		mRlobj_view_rl  = (RelativeLayout)findViewById(R.id.obj_view_rl);
		findViewById(R.id.clapack_back).setOnClickListener(this);
		// Converted once from dp so the composite frames place the stamp consistently on any
		// screen density.
		STAMP_PARAMS = new int[4];
		STAMP_PARAMS[0] = STAMP_PARAMS[1] = DensityUtil.dip2px(mConfig.appContext, 144.5f);  //印章尺寸144.5,60.66
		STAMP_PARAMS[2] = DensityUtil.dip2px(mConfig.appContext, 60.66f);
		STAMP_PARAMS[3] = DensityUtil.dip2px(mConfig.appContext, 8.66f);
		CLAPLEVEL_MARGINTOP = DensityUtil.dip2px(mConfig.appContext, 20);
		mLoadImage = (ImageView) findViewById(R.id.load_clapack_image);
		mLoadImage.setImageBitmap(mConfig.getFaceWarpBmp());
		ImageView clapackImageView = (ImageView) findViewById(R.id.clapack_image);
		baBitmap  = BitmapFactory.decodeResource (getResources (), R.drawable.clapack_main1);
		clapackImageView.setImageBitmap(baBitmap);
		stampImage  = (ImageView) findViewById(R.id.stamp_image);
		stampImage.setVisibility(View.GONE);
		levelImage = (ImageView) findViewById(R.id.clapack_level);
		opterLayout = (RelativeLayout)findViewById(R.id.clapack_opter_rl);
		opterLayout.setVisibility(View.GONE);
		findViewById(R.id.again_image).setOnClickListener(this);
		findViewById(R.id.share_image).setOnClickListener(this);
		mWaitingView = (ImageView)findViewById(R.id.clapack_network_waiting);
		mWaitingView.setBackgroundResource(R.drawable.network_waiting_anim);
		mDebugView = (DebugView)findViewById(R.id.debug_view);
		describeTxt = (TextView)findViewById(R.id.clapack_info_txt);
		nameTxt = (TextView)findViewById(R.id.warp_name_txt);
		urlImage = (ImageView)findViewById(R.id.clapack_desc);
		urlImage.setVisibility(View.GONE);
		// Source landmarks for the warp; without them or the face bitmap nothing can be warped, so
		// the screen closes.
		orgBuf = getIntent().getDoubleArrayExtra("makeDuff");
		if(orgBuf == null || mConfig.getFaceWarpBmp() == null){
			finish();
		}
		// Starts the random-frame loop; each MSG_REFRESH reschedules itself until the warp starts.
		mHandler.sendEmptyMessageDelayed(MSG_REFRESH, 500);
		Util.initializeScreenBrightness(getWindow(), getContentResolver());
	}
	
	private void createFaceObject(){
		mObjThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs off the UI thread; when createObj returns null, a local object is assembled
				// from bundled demo assets with level 6 so the flow can still finish.
				obj = ObjFactory.createObj(mConfig.appContext);
				if(obj == null){
					obj = new ObjFactory.Obj();
					obj.mLevel = 6;
					obj.mStamp = clapackUntil.getFrameBitmap(CLAPACK_PATH + "/obj/0/stamp.png");
					obj.mBmp = clapackUntil.getFrameBitmap(CLAPACK_PATH + "/obj/0/image.jpg");
					obj.mDesc = getString(R.string.clapack_again);
					obj.mName = getString(R.string.clapack_again_name);
					obj.mMarks = clapackUntil.getFaceMarket(0);
				}
			}
		});
		mObjThread.start();

	}
	
	
	/**
	 * Waits for the object thread via join, so obj is fully assigned before its marks and bitmap
	 * feed the warp, then hands control back to the UI with MSG_REFRESH_STAMP.
	 */
	private void clapackWork(){
		mClapackThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				Util.joinThreadSilently(mObjThread);
				
				clapack = new FacialClapack();
				if(obj != null){  //当没网络时，如果没有缓存图片
					clapack.initialize(PLAY_INDEX[PLAY_INDEX.length-1]+1,obj.mMarks, obj.mBmp);
					clapack.FaceWarpWork(orgBuf, mConfig.getFaceWarpBmp());
					mHandler.sendEmptyMessage(MSG_REFRESH_STAMP);
				}else{
					ToastUtil.showShortToast(FaceClapackObjectiveActivity.this, getString(R.string.common_network_error));
					finish();
				}
		
			}
		});
		mClapackThread.start();
	
	}

	
	private void setObjLevel(){
		levelImage.setImageResource(levelRes[obj.mLevel - 1]);
		describeTxt.setText(obj.mDesc);
		nameTxt.setText(obj.mName);
		// True only when mUrl is non-null and non-empty; otherwise the link button stays hidden.
		if(obj.mUrl != null && !(obj.mUrl !=null && obj.mUrl.isEmpty())){
		urlImage.setVisibility(View.VISIBLE);
		urlImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Parsing or starting the viewer may fail, for example when no app handles the
				// URI; the user then gets a toast instead of a crash.
				try{
					Uri uri = Uri.parse(obj.mUrl);
					Intent it = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(it);
				}catch(Exception e){
					ToastUtil.showShortToast(FaceClapackObjectiveActivity.this, getString(R.string.clapack_no_from));
					e.toString();
					}
			}
		});
		}else{
			urlImage.setVisibility(View.GONE);
		}
		opterLayout.setVisibility(View.VISIBLE);
		
	}
	
	@Override
	public void onClick(View v) {
		String clickName = null;
		switch (v.getId()) {
			case R.id.clapack_back:
				clickName = "Back";
				// The flag tells the previous screen whether the user left (true) or wants another
				// try (false).
				mConfig.setFaceOriginalFinish(true);
				finish();
				break;
			case R.id.again_image:
				clickName = "Again";
				mConfig.setFaceOriginalFinish(false);
				finish();
				break;
			case R.id.share_image:
				clickName = "Share";
				showDlgWaiting();
				// The recorder is created once and reused; doSaveOpt and onDestroy null it, so a
				// later share builds a fresh one sized to the overlay bitmap.
				if(mConfig.mRecorderExpand == null)
				{
					mConfig.mRecorderExpand = new MovieMakerExpand(mConfig.appContext);
					mConfig.mRecorderExpand.setDisplaySize(baBitmap.getWidth(), baBitmap.getHeight());
					mConfig.mRecorderExpand.setVisibleSize(baBitmap.getWidth(), baBitmap.getHeight());
					mConfig.mRecorderExpand.startRecord();
					mConfig.mRecorderExpand.setNumRefreshListener(FaceClapackObjectiveActivity.this);				
				}
				mConfig.mRecorderExpand.setMaxFrame(PLAY_INDEX.length)	;
				// Renders and queues one composite per PLAY_INDEX entry, last to first;
				// OnNumRefresh saves once the reported count reaches PLAY_INDEX.length.
				for (int i = PLAY_INDEX.length - 1; i >= 0; --i){
					Bitmap frameBmp = getFrame(i);
					mConfig.mRecorderExpand.addFrameAsync(frameBmp, null);
				}
				break;
			default:
			break;
		}
		if (clickName != null)
			MobclickAgent.onEvent(mConfig.appContext, "FortunePreviewClick", clickName);
	}
	
	@Override
	protected void handleMessage(Message msg) {
		switch (msg.what) 
		{	
		case MSG_REFRESH:
			// While paused the loop only polls every 500 ms, so the random-frame phase resumes
			// where it stopped.
			if(mbPause)
			{
				mHandler.sendEmptyMessageDelayed(MSG_REFRESH, 500);
			}
			else
			{
				// The slowdown starts only after at least 10 random ticks, with the object built
				// and its thread finished; for example, if the object is ready early, the 11th
				// tick at index 10 enters this branch.
				if(obj != null && !mObjThread.isAlive() && mCurrentBmpIndex >= 10){
					if(mRefreshIndex < REFRESH_DELAY.length){
						mHandler.sendEmptyMessageDelayed(MSG_REFRESH, REFRESH_DELAY[mRefreshIndex]);
						Bitmap bmp;
						if(mRefreshIndex == REFRESH_DELAY.length - 1){
							bmp = obj.mBmp;
						}else{
							bmp = FramePool.getInstance().getRandomFrame();
						}
						SoundUtil.getInstance().playSound(1);
						mLoadImage.setImageBitmap(bmp);
						mRefreshIndex ++;
					}else{
						FramePool.getInstance().destroy();
						AnimationDrawable anim = (AnimationDrawable) mWaitingView.getBackground();
						anim.stop();
						mWaitingView.setVisibility(View.GONE);
						mCurrentBmpIndex = 0;
						clapackWork();
					}
				}else{
					mHandler.sendEmptyMessageDelayed(MSG_REFRESH, 200);
					Bitmap bmp = FramePool.getInstance().getRandomFrame();
					SoundUtil.getInstance().playSound(1);
					mLoadImage.setImageBitmap(bmp);
					mCurrentBmpIndex ++;
				}
				// Index passes 20 only when the object is still not ready after about 21 ticks of
				// 200 ms, so the spinner appears just for slow loads.
				if(mCurrentBmpIndex > 20 && mWaitingView.getVisibility() != View.VISIBLE){
					mWaitingView.setVisibility(View.VISIBLE);
					AnimationDrawable anim = (AnimationDrawable) mWaitingView.getBackground();
					anim.stop();
					anim.start();
				}
			}
			break;
		case MSG_DEBUGVIEW:
			// Feeds the debug overlay the image size plus source and target landmarks, so both
			// point sets can be compared on screen.
			mDebugView.setImageSize( obj.mBmp.getWidth(), obj.mBmp.getHeight() );
			mDebugView.setFacialMarksSrc(orgBuf);
			mDebugView.setFacialMarksDst(obj.mMarks);
			mDebugView.invalidate();
			
			break;
		case MSG_REFRESH_DEMO:
		{
			// Reschedules first, so playback keeps ticking every 200 ms even while paused; only
			// the drawing is skipped.
			mHandler.sendEmptyMessageDelayed(MSG_REFRESH_DEMO, 200);
			if (!mbPause)
			{
				// Bounce at the ends: after showing PLAY_INDEX[13] the index reaches 14, is
				// stepped back to 13 and frame 31 shows again before walking down; likewise frame
				// 0 shows twice at the lower end.
				if(mCurrentBmpIndex==PLAY_INDEX.length){
					is0rder = false;
					mCurrentBmpIndex--;
				}else if(mCurrentBmpIndex==0){
					is0rder = true;	    
				}
				// A new ARGB bitmap of the target's size is filled by the warp for each tick.
				Bitmap outbmp = Bitmap.createBitmap(obj.mBmp.getWidth(), obj.mBmp.getHeight(), Bitmap.Config.ARGB_8888);
				clapack.getBmpwithIndex(PLAY_INDEX[mCurrentBmpIndex],outbmp);

				mLoadImage.setImageBitmap(outbmp);

				if(is0rder){
					mCurrentBmpIndex++;

				}else{
					mCurrentBmpIndex--;
				}
			}
		}
			break;
			
			
		case MSG_REFRESH_LEVEL:
			setObjLevel();
			break;
		case MSG_REFRESH_STAMP:
			initStampAnim();
			break;
		case MSG_SAVE_FILE:
			doSaveOpt();
			break;
		// Posted by the save thread so the dialog is closed and the share screen started on the UI
		// thread.
		case MSG_START2ACT:
			dismissDlgWaiting();
			Intent i = (Intent)msg.obj;
		    startActivity(i);
		    finish();
			break;
		default:		
			Log.d(TAG, "44444444");
			super.handleMessage(msg);
			break;
		}
	}

	private void doSaveOpt(){
		
		getString(R.string.edt_dlg_wait);		
		new Thread(new Runnable() {
			@Override
			public void run() {	
				Log.d(TAG, "3333333333333 "+ obj.mDesc);
				long time = System.currentTimeMillis();
				// The file is named after the current time in milliseconds, so repeated shares get
				// distinct names.
				mGifPath = StorageUtil.DIRECTORY +"/"+time + ".gif";
				
				if (mConfig.mRecorderExpand !=null)
				{
					Uri uri ;
					// The GIF title is the object name, or a string resource when the name is null
					// or empty.
					if(obj.mName != null && !obj.mName.isEmpty()){
						uri =  mConfig.mRecorderExpand.save(mGifPath,obj.mName);
					}else{
						uri =  mConfig.mRecorderExpand.save(mGifPath,getResources().getString(R.string.ymbstring));
					}
					if (mConfig.mRecorderExpand !=null) {
						// The recorder is released and cleared after saving so a new share starts
						// with a fresh one.
						mConfig.mRecorderExpand.recycle();
						mConfig.mRecorderExpand = null;
					}	
					
					Intent intent = new Intent();
					intent.putExtra("filePath", mGifPath);
					intent.putExtra(GIF_FILEDESC,obj.mDesc);
					intent.setData(uri);
					intent.setClass(mConfig.appContext, PreShareActivity.class);
					Message msg = Message.obtain(mHandler, MSG_START2ACT, intent);
					mHandler.sendMessage(msg);
				}
			}
		}).start();
	}
	
	
	/**
	 * Once the stamp fade ends, waits 200 ms, resets playback to the first frame going forward,
	 * then shows the level text, starts looping playback and fills the debug view.
	 */
	private void initStampAnim(){
		stampImage.setImageBitmap(obj.mStamp);
		alphaAnim = AnimationUtils.loadAnimation(this, R.anim.stamp_alpha);
		// Fill-after keeps the stamp at its final alpha instead of snapping back when the
		// animation ends.
		alphaAnim.setFillEnabled(true);
		alphaAnim.setFillAfter(true);
		alphaAnim.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				SoundUtil.getInstance().playSound(2);
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						mCurrentBmpIndex = 0;
						is0rder = true;
						mHandler.sendEmptyMessage(MSG_REFRESH_LEVEL);
						mHandler.sendEmptyMessage(MSG_REFRESH_DEMO);
						mHandler.sendEmptyMessage(MSG_DEBUGVIEW);
					}
				}, 200);
			}
		});
		stampImage.setVisibility(View.VISIBLE);
		stampImage.startAnimation(alphaAnim);
	}
	
	@Override
	protected void onDestroy() {
		mHandler.removeMessages(MSG_REFRESH);
		mHandler.removeMessages(MSG_REFRESH_DEMO);
		// Waits for a warp still running, so clapack is not freed under it, then drops its stamp
		// message and the demo restart posted when the stamp lands.
		Util.joinThreadSilently(mClapackThread);
		mHandler.removeCallbacksAndMessages(null);
		dismissDlgWaiting();
		// Freed only after the warp thread is joined above, so the native warp state is not
		// released mid-work.
		if(clapack != null){
			clapack.uninitialize();
			clapack = null;
		}
		if(mConfig.mRecorderExpand != null){
			mConfig.mRecorderExpand.recycle();
			mConfig.mRecorderExpand = null;
		}
		// The overlay bitmap is recycled once here, since getFrame draws it for every shared frame
		// until then.
		if (baBitmap != null && !baBitmap.isRecycled())
			baBitmap.recycle();
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Both refresh loops read this flag to stop drawing without losing their schedule.
		mbPause = true;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mbPause = false;
	}
	
	/**
	 * Builds one share frame: the warped face for PLAY_INDEX[index], then the overlay scaled to
	 * 480x640, a stamp near the top right and the level image centred near the top; temporary
	 * bitmaps are recycled before returning.
	 */
	private Bitmap getFrame(int index){
		Bitmap outbmp = Bitmap.createBitmap(obj.mBmp.getWidth(), obj.mBmp.getHeight(), Bitmap.Config.ARGB_8888);
		// The stamp is first made square at 40% of STAMP_PARAMS[0]; for example 289 px gives
		// round(115.6) = 116 px per side before the overlay's scale matrix is applied.
		Bitmap temp = Bitmap.createScaledBitmap(obj.mStamp, (int)Math.round(0.4*STAMP_PARAMS[0]), (int)Math.round(0.4*STAMP_PARAMS[0]), false);
		Bitmap tmplevelbmp = BitmapFactory.decodeResource(getResources(), levelRes[obj.mLevel - 1]);
		
		
		clapack.getBmpwithIndex(PLAY_INDEX[index],outbmp);
		Bitmap bmp = Bitmap.createBitmap(obj.mBmp.getWidth(), obj.mBmp.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		Paint paint = new Paint();
		Matrix matrix = new Matrix();
		Matrix matrix2 = new Matrix();
		
		//填充漫画脸
		canvas.drawBitmap(outbmp, matrix2, paint);
		if(!outbmp.isRecycled())
		{
			outbmp.recycle();
		}
		
		int width = baBitmap.getWidth();
		int height = baBitmap.getHeight();
		
		//放大原图
		float sx = 480.0f/width;
		float sy = 640.0f/height;
		matrix.setScale(sx, sy);
		Bitmap mirrorbmp = Bitmap.createBitmap(480, 640,Bitmap.Config.ARGB_8888);
		Canvas mirrorCanvas = new Canvas(mirrorbmp);
		canvas.drawBitmap(baBitmap, matrix, paint);
		
		
		// Width 480 from the 480x640 bitmap; the stamp and level positions are computed against
		// it.
		int mirrorWidth=mirrorbmp.getWidth();

		canvas.drawBitmap(mirrorbmp, matrix2, paint);
		
		if(!mirrorbmp.isRecycled())
		{
			mirrorbmp.recycle();
		}
		
		
		//贴章
		Bitmap stambmp = Bitmap.createBitmap(temp, 0, 0, temp.getWidth(), temp.getHeight(),  
				matrix, false); 
		// Right-aligned with a STAMP_PARAMS[3] margin, and placed 0.8 times STAMP_PARAMS[2] from
		// the top.
		canvas.drawBitmap(stambmp, mirrorWidth - stambmp.getWidth() - STAMP_PARAMS[3],(int)(STAMP_PARAMS[2]*0.8), paint);
		if(!stambmp.isRecycled()){
			stambmp.recycle();
		}
		if(!temp.isRecycled()){
			temp.recycle();
		}
		
		//贴等级
		Bitmap levelbmp = Bitmap.createBitmap(tmplevelbmp, 0, 0, tmplevelbmp.getWidth(), tmplevelbmp.getHeight(),  
				matrix, false); 
		// Centred horizontally within the 480 px width, CLAPLEVEL_MARGINTOP from the top.
		canvas.drawBitmap(levelbmp, (mirrorWidth - levelbmp.getWidth())/2,CLAPLEVEL_MARGINTOP, paint);
		if(!levelbmp.isRecycled())
		{
			levelbmp.recycle();
		}
		if(!tmplevelbmp.isRecycled())
		{
			tmplevelbmp.recycle();
		}
		
		matrix.reset();
		
		
		return bmp;
	}
	
	@Override
	public void OnNumRefresh(int num) {
		// Fires once the recorder reports the count set by setMaxFrame; recording stops and the
		// save runs through the handler.
		if (num == PLAY_INDEX.length) {
			Log.d(TAG, "22222222222222");
			mConfig.mRecorderExpand.stopRecord();
			mHandler.sendEmptyMessage(MSG_SAVE_FILE);
		}		
	}


	private ImageView animImage;
	private AnimationDrawable animationDrawable = null;
	private Dialog mDialog = null;
	/**
	 * Shows a non-cancelable dialog with an animated icon; its reference is kept so
	 * dismissDlgWaiting can close it later.
	 */
	public Dialog showDlgWaiting() {
		
		Dialog dialog = new Dialog(this, R.style.Theme_dialog);
		dialog.setContentView(R.layout.loading_background);

		animImage = (ImageView) dialog.findViewById(R.id.load_icon);
		animImage.setBackgroundResource(R.anim.load_anim);

		controlCallAnimation( true);


		dialog.setCancelable(false);
		dialog.show();
		mDialog = dialog;
		return dialog;
	}
	public void dismissDlgWaiting() {
		// Only a dialog still on screen is dismissed, so calls from both MSG_START2ACT and
		// onDestroy are harmless.
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
			controlCallAnimation(false);
		}
	}

	private void controlCallAnimation(boolean open) {
		if (open) {
			// A running animation is left alone, so repeated opens do not register more pre-draw
			// listeners.
			if (animationDrawable != null && animationDrawable.isRunning()) {

			} else {
				animationDrawable = (AnimationDrawable) animImage
						.getBackground();
				ViewTreeObserver vto = animImage.getViewTreeObserver();
				// Starts the frame animation from a pre-draw callback, once the icon is about to
				// be drawn; the listener is never removed, so it runs before every draw.
				vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

					@Override
					public boolean onPreDraw() {
						if (animationDrawable != null)
							animationDrawable.start();
						return true;
					}
				});
			}
		} else {
			if (animationDrawable != null) {
				animationDrawable.stop();
				// Nulling the field makes the still-registered pre-draw listener skip its start
				// call from here on.
				animationDrawable = null;
			}
		}
	}
}
