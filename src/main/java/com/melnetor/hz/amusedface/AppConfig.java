/*
 * Holds app-wide state in one lazily created instance: public fields for camera, category, emoji
 * and recording choices that callers read and write directly, and settings kept in the private
 * preferences file named by SP_NAME. Most persisted getters load their value on first use and
 * cache it, with -1 or null meaning not yet loaded. Each persisted setter commits to preferences
 * and then updates the cache. appContext must be set before any preference or version method runs,
 * because each one reaches preferences or the package manager through it.
 */
package com.melnetor.hz.amusedface;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera.Parameters;
import android.os.Environment;

import com.melnetor.emoji.MovieMaker;
import com.melnetor.emoji.MovieMakerExpand;

public class AppConfig {
	public static final String SP_KEY_CAMERA_HELP = "need_camera_help";
	public static final String SP_KEY_EDITOR_HELP = "need_editor_help";
	public static final String SP_KEY_INIT_RESOURCE = "init_res";
	public static final String SP_KEY_DIAMOND_ACCOUNT = "diamond_account";
	public static final String SP_KEY_SHORTCUT = "need_shortcut";
	public static final String SP_KEY_CLAPACK_ORIGINAL = "clapack_original";
	public static final String SP_KEY_GUIDE = "need_guide";
	public static final String SP_KEY_CAMERA_ORIENTATION = "need_correct_orientation";
	public static final String SP_KEY_SMART_HELP = "need_smart_help";
	public static final String SP_KEY_YIPAI_EARNED = "yipai_earned";

	public static final int MAX_FRAME_SIZE = 10;

	/**
	 * Computed once, when the class loads, from the external storage directory at that moment.
	 */
	public static final String RES_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/CrazyEmoji/.res";
	public static final int FRAME_INTERVAL = 200;
	
	/**
	 * Created by the first getInstance call and shared by every later caller.
	 */
	private static AppConfig sInstance = null;
	public boolean mIsFromWx = false;
	public boolean mToDestroy = false;
	public String TANSACTION = null;
	public UpdateAgent.UpdateInfo mUpdateinfo = null;
	private boolean isFaceOriginalFinish = false;
	private boolean isNetTip = true;
	private Bitmap faceWarpBmp;
	public int tempIndex = 1;
	private int updateStatus = -1;

	public boolean isFaceOriginalFinish() {
		return isFaceOriginalFinish;
	}

	public void setFaceOriginalFinish(boolean isFaceOriginalFinish) {
		this.isFaceOriginalFinish = isFaceOriginalFinish;
	}

	public boolean isNetTip() {
		return isNetTip;
	}

	public void setNetTip(boolean isNetTip) {
		this.isNetTip = isNetTip;
	}

	public Bitmap getFaceWarpBmp() {
		return faceWarpBmp;
	}

	public void setFaceWarpBmp(Bitmap faceWarpBmp) {
		this.faceWarpBmp = faceWarpBmp;
	}

	/**
	 * The first call builds the instance, and every later call returns that same object.
	 */
	public static AppConfig getInstance() {
		if (sInstance == null) {
			sInstance = new AppConfig();
		}
		return sInstance;
	}

	public int getUpdateStatus() {
		return updateStatus;
	}

	public void setUpdateStatus(int updateStatus) {
		this.updateStatus = updateStatus;
	}

	/**
	 * Private, so getInstance is the only way to obtain an AppConfig.
	 */
	private AppConfig() {}
	
	public static DiamondActivity diamond = null;
	public static ShareActivity share = null;
	public static PreShareActivity preshare = null;
	
	public String mEmojiTitle = null;
	public Context appContext = null;
	public int screenWidth = 0;
	public int screenHeight = 0;
	public int previewWidth = 0;
	public int previewHeight = 0;
	public int cameraId = 1;
	public int cameraNumber = 0;
	public int filterType = 2;
	public int mFrameNumUI = 0;
	public int mFrameNumUI2 = 0;
	public boolean makeupOn = true;
	public boolean mClickPlusMask = false;
	public boolean isSmartShotOn = false;
	public byte[] capturedJpeg = null;
	public MovieMaker mRecorder = null;
	public MovieMakerExpand mRecorderExpand = null;
	public int emojiId = 0;
	public int mCategoryIndex = 0;
	public int cateId = 0;
	public String flashMode = Parameters.FLASH_MODE_AUTO;
	public String mCategorySlug = "crazy-emoji-emojis-holiday";
	public String mCateName = null;
	public boolean enableTouchShot = false;
	public boolean enableTimerCount = false;
	public boolean mFirstInMask = true;
	
	/**
	 * Puts smart shot and flash mode back to the values these fields start with.
	 */
	public void resetTempConfig(){
		isSmartShotOn = false;
		flashMode = Parameters.FLASH_MODE_AUTO;
	}
	
	public void resetEmojiId(){
		emojiId = 0;
	}
	
	/**
	 * Restores cateId and the slug to their starting values; mCateName and mCategoryIndex keep
	 * what they hold.
	 */
	public void resetCategory(){
		cateId = 0;
		mCategorySlug = "crazy-emoji-emojis-holiday";
	}
	
	/**
	 * Returns true only when the key has never been written (it reads as the default 0), and
	 * stores the current version code so later calls return false.
	 */
	public boolean isFirstLoad(String key){
		boolean bFirstLoad = false;
		
		if(mPref == null){
			mPref = appContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
		}
		
		int currenVersion = mPref.getInt(key, 0);
		if(currenVersion == 0){
			SharedPreferences.Editor editor = mPref.edit();
			editor.putInt(key, getVersionCode());
			editor.commit();
			
			bFirstLoad = true;
		}
		
		return bFirstLoad;
	}

	/**
	 * Returns true whenever the stored code differs from the running version code, then stores the
	 * current one; for example, stored 5 with running 6 gives true once and then false until the
	 * next version.
	 */
	public boolean isFirstLoadAfterUpdate(String key){
		boolean bFirstLoad = false;
		
		if(mPref == null){
			mPref = appContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
		}
		
		int currenVersion = mPref.getInt(key, 0);
		if(getVersionCode() != currenVersion){
			SharedPreferences.Editor editor = mPref.edit();
			editor.putInt(key, getVersionCode());
			editor.commit();
			
			bFirstLoad = true;
		}
		
		return bFirstLoad;
	}
	
	/**
	 * Every persisted setting in this class lives in this one private preferences file.
	 */
	private static final String SP_NAME = "config_pref";
	
	private static final String SP_KEY_PREVIEW_CORRECT = "preview_correct";
	private static final String SP_KEY_PICTURE_CORRECT = "picture_correct";
	private static final String SP_KEY_SCREEN_SHOT = "screen_shot";
	private static final String SP_KEY_GRID = "grid";
	private static final String SP_KEY_SAVE_ORIGINAL = "save_original";
	private static final boolean DEF_VALUE_SCREEN_SHOT = false;
	private static final boolean DEF_VALUE_GRID = false;
	private static final boolean DEF_VALUE_SAVE_ORIGINAL = true;
	private static final boolean DEF_VALUE_SMARTSHOT = false;
	private static final String DEF_VALUE_FLASH = Parameters.FLASH_MODE_AUTO;
	
	private SharedPreferences mPref = null;
	
	/**
	 * Two slots indexed by camera id, so cameraId must be 0 or 1; -1 means the slot has not been
	 * read from preferences yet.
	 */
	private int[] mPreviewCorrect = {-1, -1};
	private int[] mPictureCorrect = {-1, -1};
	/**
	 * Null means not yet read; the first getter call fills it from preferences.
	 */
	private Boolean mIsScreenShotOn = null;
	private Boolean mIsGridOn = null;
	private Boolean mIsSaveOriginal = null;
	/**
	 * -1 marks the counts as not yet read from preferences.
	 */
	private int mDiamondAccount = -1;
	private int mYipaiEarned = -1;
	
	/**
	 * Filled by getVersionInfo; they stay null and -1 if the package lookup fails before ever
	 * succeeding.
	 */
	private String versionName = null;
	private int versionCode = -1;
	
	public int getPreviewCorrect() {
		return getPreviewCorrect(cameraId);
	}
	
	public void setPreviewCorrect(int correct) {
		setPreviewCorrect(cameraId, correct);
	}
	
	/**
	 * The key is the prefix plus the camera id, for example "preview_correct1" for camera 1;
	 * commit writes synchronously, and only then is the cache slot set.
	 */
	public void setPreviewCorrect(int cameraId, int correct) {
		if(mPref == null) {
			mPref = appContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
		}
		SharedPreferences.Editor editor = mPref.edit();
		editor.putInt(SP_KEY_PREVIEW_CORRECT + cameraId, correct);
		editor.commit();
		mPreviewCorrect[cameraId] = correct;
	}
	
	/**
	 * On the first read for a camera the value comes from preferences, with 0 when nothing is
	 * stored; after that it is served from the cache.
	 */
	public int getPreviewCorrect(int cameraId) {
		if(mPreviewCorrect[cameraId] == -1) {
			if(mPref == null) {
				mPref = appContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
			}
			mPreviewCorrect[cameraId] = mPref.getInt(SP_KEY_PREVIEW_CORRECT + cameraId, 0);
		}
		
		return mPreviewCorrect[cameraId];
	}
	
	/**
	 * Works like getPreviewCorrect but uses the "picture_correct" keys and cache.
	 */
	public int getPictureCorrect(int cameraId) {
		if(mPictureCorrect[cameraId] == -1) {
			if(mPref == null) {
				mPref = appContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
			}
			mPictureCorrect[cameraId] = mPref.getInt(SP_KEY_PICTURE_CORRECT + cameraId, 0);
		}
		
		return mPictureCorrect[cameraId];
	}
	
	public int getPictureCorrect() {
		return getPictureCorrect(cameraId);
	}
	
	public void setPictureCorrect(int correct) {
		setPictureCorrect(cameraId, correct);
	}
	
	public void setPictureCorrect(int cameraId, int correct) {
		if(mPref == null) {
			mPref = appContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
		}
		SharedPreferences.Editor editor = mPref.edit();
		editor.putInt(SP_KEY_PICTURE_CORRECT + cameraId, correct);
		editor.commit();
		mPictureCorrect[cameraId] = correct;
	}
	
	/**
	 * Defaults to false until setScreenOn has stored a value.
	 */
	public boolean isScreenShotOn() {
		if(mIsScreenShotOn == null) {
			if(mPref == null) {
				mPref = appContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
			}
			mIsScreenShotOn = mPref.getBoolean(SP_KEY_SCREEN_SHOT, DEF_VALUE_SCREEN_SHOT);
		}
		
		return mIsScreenShotOn;
	}
	
	/**
	 * Writes the same "screen_shot" key that isScreenShotOn reads, and keeps its cache in step.
	 */
	public void setScreenOn(boolean on) {
		if(mPref == null) {
			mPref = appContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
		}
		SharedPreferences.Editor editor = mPref.edit();
		editor.putBoolean(SP_KEY_SCREEN_SHOT, on);
		editor.commit();
		mIsScreenShotOn = on;
	}
	
	public boolean isGridOn() {
		if(mIsGridOn == null) {
			if(mPref == null) {
				mPref = appContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
			}
			mIsGridOn = mPref.getBoolean(SP_KEY_GRID, DEF_VALUE_GRID);
		}
		
		return mIsGridOn;
	}
	
	public void setGridOn(boolean on) {
		if(mPref == null) {
			mPref = appContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
		}
		SharedPreferences.Editor editor = mPref.edit();
		editor.putBoolean(SP_KEY_GRID, on);
		editor.commit();
		mIsGridOn = on;
	}
	
	/**
	 * Defaults to true, so originals are kept until the setting is turned off.
	 */
	public boolean isSaveOriginalOn() {
		if(mIsSaveOriginal == null) {
			if(mPref == null) {
				mPref = appContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
			}
			mIsSaveOriginal = mPref.getBoolean(SP_KEY_SAVE_ORIGINAL, DEF_VALUE_SAVE_ORIGINAL);
		}
		
		return mIsSaveOriginal;
	}
	
	public void setSaveOriginalOn(boolean on) {
		if(mPref == null) {
			mPref = appContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
		}
		SharedPreferences.Editor editor = mPref.edit();
		editor.putBoolean(SP_KEY_SAVE_ORIGINAL, on);
		editor.commit();
		mIsSaveOriginal = on;
	}

	/**
	 * Unlike the other getters, this reads preferences on every call and keeps no cache; it
	 * defaults to false.
	 */
	public boolean isSmartHelpOn() {
		if(mPref == null) {
			mPref = appContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
		}
		boolean isOpen = mPref.getBoolean(SP_KEY_SMART_HELP, false);		
		return isOpen;
	}
	
	public void setSmartHelpOn(boolean on) {
		if(mPref == null) {
			mPref = appContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
		}
		SharedPreferences.Editor editor = mPref.edit();
		editor.putBoolean(SP_KEY_SMART_HELP, on);
		editor.commit();
	}
	
	/**
	 * Defaults to 0 when no count has been stored.
	 */
	public int getDiamondAccount() {
		if(mDiamondAccount == -1) {
			if(mPref == null) {
				mPref = appContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
			}
			mDiamondAccount = mPref.getInt(SP_KEY_DIAMOND_ACCOUNT, 0);
		}
		
		return mDiamondAccount;
	}
	
	public void setDiamondAccount(int diamond) {
		if(mPref == null) {
			mPref = appContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
		}
		SharedPreferences.Editor editor = mPref.edit();
		editor.putInt(SP_KEY_DIAMOND_ACCOUNT, diamond);
		editor.commit();
		mDiamondAccount = diamond;
	}
	
	public int getYipaiEarned() {
		if(mYipaiEarned == -1) {
			if(mPref == null) {
				mPref = appContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
			}
			mYipaiEarned = mPref.getInt(SP_KEY_YIPAI_EARNED, 0);
		}
		
		return mYipaiEarned;
	}
	
	/**
	 * Stores the given count under the "yipai_earned" key and refreshes the cache.
	 */
	public void setYipaiEarned(int diamond) {
		if(mPref == null) {
			mPref = appContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
		}
		SharedPreferences.Editor editor = mPref.edit();
		editor.putInt(SP_KEY_YIPAI_EARNED, diamond);
		editor.commit();
		mYipaiEarned = diamond;
	}
	
	/**
	 * Asks the package manager again on every call rather than reusing earlier results.
	 */
	public String getVersionName() {
		getVersionInfo();
		return versionName;
	}
	
	public int getVersionCode() {
		getVersionInfo();
		return versionCode;
	}
	
	/**
	 * If the package lookup throws, the stack trace is printed and both fields keep their earlier
	 * values.
	 */
	private void getVersionInfo() {
		PackageInfo packInfo = null;
		PackageManager packageManager = appContext.getPackageManager();
		try {
			packInfo = packageManager.getPackageInfo(appContext.getPackageName(), 0);
			
			versionCode = packInfo.versionCode;
			versionName = packInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
}
