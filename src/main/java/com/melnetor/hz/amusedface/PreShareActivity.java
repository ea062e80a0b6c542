/*
 * Previews a GIF whose path, content URI and optional description arrive in the launching intent,
 * and shares it to several social services. onCreate builds a 90x90 letterboxed thumbnail on a
 * worker thread and one tappable row per ShareItem; the GIF preview starts on first window focus,
 * once view sizes are known. A tap sets mIsClickState and mClickIndex, then a sendTo method logs
 * in, uploads or opens the share dialog, whose confirm button dispatches on mClickIndex.
 * Link-based shares wait for mQzoneGifUrl from uploadAndRUrl, and handleMessage resumes them. SDK
 * callbacks arrive off the UI thread, so UI work is posted to mHandler.
 */
package com.melnetor.hz.amusedface;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.twitter.Twitter;

import com.ant.liao.GifDecoder;
import com.ant.liao.GifView;
import com.melnetor.hz.amusedface.dialog.NoticeBox;
import com.melnetor.hz.amusedface.dialog.NoticeConstant;
import com.melnetor.hz.amusedface.dialog.NoticeParams;
import com.melnetor.util.BitmapUtil;
import com.melnetor.util.DensityUtil;
import com.melnetor.util.ShareUtils;
import com.melnetor.util.ToastUtil;
import com.renn.rennsdk.RennClient;
import com.renn.rennsdk.RennExecutor;
import com.renn.rennsdk.RennResponse;
import com.sns.JSONObjectRet;
import com.sns.ShareItem;
import com.sns.ShareUtil;
import com.sns.SnsProperties;
import com.sns.Util;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.open.HttpStatusException;
import com.tencent.open.NetworkUnavailableException;
import com.tencent.tauth.IRequestListener;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.umeng.analytics.MobclickAgent;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.WeiboParameters;
import com.weibo.sdk.android.keep.AccessTokenKeeper;
import com.weibo.sdk.android.net.HttpManager;
import com.weibo.sdk.android.net.RequestListener;
import com.weibo.sdk.android.sso.SsoHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for every inflated share row; onClick finds out which service was
 * tapped from the ShareItem stored as the row's tag.
 */
public class PreShareActivity extends BaseActivity implements View.OnClickListener{
	private static final String TAG = "PreShareActivity";
	private Button mBtnBack = null;
	private ImageView mImgshareSina = null;
	private TextView mDlgTvGetDiamondcount = null;
	/**
	 * Field initializers run after the BaseActivity constructor but before onCreate, so this reads
	 * mConfig.appContext at construction time.
	 */
	private ShareUtil mShareutil = ShareUtil.getInstance(mConfig.appContext);
	private Tencent mTencent = null;
	private String mFilePath = null;
	/**
	 * Public link to the uploaded GIF. It is null until the upload success callback or a Qzone
	 * upload response stores one. The Facebook, Twitter, WeChat-moments and dialog-driven QQ paths
	 * check it to choose between uploading first and sharing the link at once. Once set, it is
	 * reused by later shares without a new upload.
	 */
	private String mQzoneGifUrl = null;
	/**
	 * Starts as the intent's description and is replaced by the dialog's text when the user
	 * confirms a share; some branches append the share_topic string before sending.
	 */
	private String mShareContent = "";
	private String mFaceClapGifDesc = "";
	/**
	 * Text of the previous Facebook or Twitter share. A case-insensitive repeat sets mShareStatus,
	 * so that a Twitter error can be reported as a duplicate-status failure.
	 */
	private String mShareOldContext = "oldcontext";
	private byte[] temp_gifarrayByte_per = null;
	/**
	 * Which service the pending share is for: 0 Sina and the event item, 1 QQ, 2 Tencent Weibo, 3
	 * WeChat friend, 4 WeChat moments, 5 other apps, 6 Renren, 7 Facebook, 8 Twitter. Set on click
	 * and read later by the dialog dispatch, the upload callback and BaseApiListener.
	 */
	private int mClickIndex = -1;
	/**
	 * Loaded in initControls, incremented by showShareComplete and saved in onDestroy; the values
	 * 1, 5 and 10 trigger diamond rewards.
	 */
	private int mShareCount = -1;
	private boolean mIsShareToQQ = false;
	private boolean mIsShareToQzone = false;
	private boolean mIsShareToWechatFG = false;
	/**
	 * True while a share is in progress; onClick ignores share rows while it is set. Completion,
	 * failure, cancel, share-dialog dismissal and onResume clear it again.
	 */
	private boolean mIsClickState = false; /*分享按钮状态*/
	private boolean isReg = false;
	/**
	 * Makes startGifView run only on the first focus change, when the layout has been measured and
	 * the container sizes it reads are non-zero.
	 */
	private boolean mStartGifFirstLoad = true; 
	private boolean mIsQQfirstLogin = false;
	private boolean mIsDebugMode = false;
	IWXAPI api = null;
	private Animation mShake = null;
	private Uri mUriData = null;
	private Dialog mProgressDialog;
	private Dialog mShareDialog;
	private Dialog mAlertDlgShowOnComplete;
	/**
	 * Written by the decoding thread started in onCreate and read on the UI thread, so volatile
	 * makes the finished thumbnail visible there. It stays null until decoding ends; the WeChat
	 * paths skip sending while it is null.
	 */
	private volatile Bitmap mBmpThunmb = null;
	private Bitmap mWechatThumb = null;
	private String mTokenCode = null;
	private String mEventTopic = "";
	private GifDecoder mGifDecoder = null;
	private GifView mGifView = null;
	private boolean mIsPreviewFromGallery = false;
	private boolean mIsDestory = false;
	private boolean mIsFromFaceWarp = false;
	private boolean mIsShareDlgFirstShow = false;
	private LinearLayout mLlShare = null;
	private View.OnClickListener mAlertDlgShowOnCompletelisten = null;
	/**
	 * Set when the event row is tapped. While true, showShareDlg prefixes the event topic and the
	 * Sina dispatch also calls snsAttEmojiSinaWeibo. Cleared by dimissShareDlg, by back press and
	 * after the Sina dispatch.
	 */
	private boolean mIsEventAlive = false;

	private RennClient rennClient = null;
	
	private SsoHandler mSsoHandler; //新浪微博sinaweiboSDK客户端分享
	
	/**
	 * Passed to snsAttEmojiSinaWeibo; every callback is empty, so the outcome of that call is
	 * ignored.
	 */
	private RequestListener mAttListener = new RequestListener() {
		
		@Override
		public void onIOException(IOException arg0) {
			
		}
		
		@Override
		public void onError(WeiboException arg0) {
			
		}
		
		@Override
		public void onComplete4binary(ByteArrayOutputStream arg0) {
			
		}
		
		@Override
		public void onComplete(String arg0) {
			
		}
	};
	
	
	
	/**
	 * Set when a Facebook or Twitter text repeats the previous one; platformlisten.onError reads
	 * it for Twitter and resets it.
	 */
	private boolean mShareStatus = false;
	
	/**
	 * Daemon timer shared by all uploads; each upload schedules its own TimeoutTask on it.
	 */
	private Timer timer = new Timer(true);
	/**
	 * Upload watchdog. If no link has arrived by the time it runs, it closes the progress dialog
	 * and shows the timeout toast. If a link has arrived, it only cancels itself.
	 */
	private class TimeoutTask extends TimerTask {
		public void run() {
			if (mQzoneGifUrl==null) {
				closeProgressDlg();  
				showToast(R.string.alter_timeout);
			}
			
			cancel();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (this != null) { 
			// The SDK is set up before the layout is inflated, because share rows can trigger
			// ShareSDK platforms; onDestroy stops it.
			ShareSDK.initSDK(this); 
		}
		setContentView(R.layout.activity_previewithshare);
		Intent intent = getIntent();
		
		if (intent != null){
			// The content URI is what uploadAndRUrl and the other-apps share send, while the file
			// path is used for decoding, preview and direct uploads.
			mUriData = intent.getData();
			mFilePath = intent.getStringExtra("filePath");
			mShareContent = intent.getStringExtra("giffiledesc");
			// A non-empty description marks the face-warp flow. That flow shows the
			// saved-to-gallery notice, changes the ShareItem list and prefills the share dialog.
			if (mShareContent != null && mShareContent != "") {
				mIsFromFaceWarp = true;
				mFaceClapGifDesc = mShareContent;
			}
			Log.d(TAG, "mFilePath=" + mFilePath);
			
			try {
				// Opened on the UI thread so a missing file is caught here. The stream is handed
				// to the worker thread, which closes it after decoding.
				final InputStream is = new FileInputStream(mFilePath);
				new Thread(new Runnable() {
					@Override
					public void run() {
						Bitmap temp = BitmapFactory.decodeStream(is);
						int tempW = temp.getWidth();
						int tempH = temp.getHeight();
						Bitmap thumb = Bitmap.createBitmap(90, 90, Bitmap.Config.ARGB_8888);
						Canvas canvas = new Canvas(thumb);
						Paint paint = new Paint();
						Matrix matrix = new Matrix();
						// Scales the longer side to 90 and centres the shorter one. Example: a
						// 300x200 image takes the else branch with scale 0.3, giving 90x60,
						// shifted down (90-60)/2 = 15 px, which leaves transparent bands at top
						// and bottom.
						if (tempH>tempW) {
							matrix.postScale(90f/tempH, 90f/tempH);
							matrix.postTranslate((90f-90f*tempW/tempH)/2f, 0);
						}else {
							matrix.postScale(90f/tempW, 90f/tempW);
							matrix.postTranslate(0, (90f-90f*tempH/tempW)/2f);
						}
						canvas.drawBitmap(temp, matrix, paint);
						// Published through the volatile field only after drawing is finished, so
						// readers never see a half-drawn thumbnail.
						mBmpThunmb = thumb;
						
						
						
						try {
							is.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
						Log.d("mBmpThumb", "decodeGifFirstFrame success");
					}
				}).start();
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			}
		}
		
		initControls();
	}

    private void initBottomView(){
    	DisplayMetrics metric = new DisplayMetrics();
    	getWindowManager().getDefaultDisplay().getMetrics(metric);
    	
    	int density = metric.densityDpi;
    	int winh = metric.heightPixels;
    	RelativeLayout bottom = (RelativeLayout)findViewById(R.id.share_rl_bottom);
    	
    	int rh0 = bottom.getHeight();
		int rh1 = findViewById(R.id.share_rl_title).getHeight();
		int rh2 = findViewById(R.id.share_rl_alter_savedtogallery).getHeight();
		int rh3 = findViewById(R.id.share_rl_shareview).getHeight();
		int acth = rh0+rh1+rh2+rh3+density*36/160;
		
		Log.d("h--acth", winh+" "+acth);
		
		if(winh <= acth){
			bottom.setVisibility(View.GONE);
		}
    }
    
    
	@Override
	public void onWindowFocusChanged(boolean hasFocus) { /*窗口有焦点时加载gif*/
		super.onWindowFocusChanged(hasFocus);
		if (mStartGifFirstLoad) {
			Log.d("focus", ">>>>>>>>>>>>>>>>>>>> ");
			startGifView();  
			mStartGifFirstLoad = false;
			Log.d("focus", "<<<<<<<<<<<<<<<<<<<<< ");
		}
	}
    
    
	private void initControls() {
		
		
		// Prefixed to the description in the share dialog when the event row was tapped.
		mEventTopic = getResources().getString(R.string.event_topic);
		mLlShare = (LinearLayout) findViewById(R.id.share_rl_shareview);
		// Both branches build the same rows. Debug mode asks ShareItem for its list without the
		// extra numeric arguments; the normal path passes them.
		if (mIsDebugMode) {
			
			if (mIsFromFaceWarp) {
				findViewById(R.id.share_rl_alter_savedtogallery).setVisibility(View.VISIBLE);
			}else {
				findViewById(R.id.share_rl_alter_savedtogallery).setVisibility(View.GONE);
			}
			for (ShareItem item : ShareItem.sortedValues(mConfig.appContext, mIsFromFaceWarp)) {
				RelativeLayout rl = (RelativeLayout) LayoutInflater.from(mConfig.appContext).inflate(R.layout.rl_shareitem, null);
				ImageView image = (ImageView) rl.findViewById(R.id.rl_shareitem_img);
				image.setBackgroundResource(item.getIcon());
				TextView textview = (TextView) rl.findViewById(R.id.rl_shareitem_text);
				textview.setText(item.getTextId());
				rl.setTag(item);
				rl.setOnClickListener(this);
				// Enlarges the label of the row that onClick logs as Event by 2 px over its
				// inflated size.
				if (item.getId() == 65553) {
					 int fontsize = (int) textview.getTextSize(); 
					 textview.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontsize+2);
				}
				mLlShare.addView(rl);
				// A separator image follows every row except the one onClick handles as OTHER.
				if (item.getId()!=65552) {
					ImageView ig = (ImageView) LayoutInflater.from(mConfig.appContext).inflate(R.layout.imageline_share, null);
					mLlShare.addView(ig);
				}
			}
		}else {
		// init share buttons
			if (mIsFromFaceWarp) {
				findViewById(R.id.share_rl_alter_savedtogallery).setVisibility(View.VISIBLE);
			}else {
				findViewById(R.id.share_rl_alter_savedtogallery).setVisibility(View.GONE);
			}
		for (ShareItem item : ShareItem.sortedValues(mConfig.appContext, mIsFromFaceWarp, 2014, 1, 21, 9, 2014, 1, 27, 8)) {
			RelativeLayout rl = (RelativeLayout) LayoutInflater.from(mConfig.appContext).inflate(R.layout.rl_shareitem, null);
			ImageView image = (ImageView) rl.findViewById(R.id.rl_shareitem_img);
			image.setBackgroundResource(item.getIcon());
			TextView textview = (TextView) rl.findViewById(R.id.rl_shareitem_text);
			textview.setText(item.getTextId());
			rl.setTag(item);
			rl.setOnClickListener(this);
			// Same 2 px label enlargement as in the debug branch, for the row onClick logs as
			// Event.
			if (item.getId() == 65553) {
				 int fontsize = (int) textview.getTextSize();
				 textview.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontsize+2);
			}
			mLlShare.addView(rl);
			// Same separator rule as the debug branch: no separator follows the OTHER row.
			if (item.getId()!=65552) {
				ImageView ig = (ImageView) LayoutInflater.from(mConfig.appContext).inflate(R.layout.imageline_share, null);
				mLlShare.addView(ig);
			}
		}
		}
        
		// Restores the persisted count, so reward thresholds span several visits.
		mShareCount = Util.getShareCount(mConfig.appContext);
		mShake = AnimationUtils.loadAnimation(this, R.anim.shake);
		mImgshareSina=(ImageView)findViewById(R.id.img_sina);
		mBtnBack=(Button)findViewById(R.id.share_title_btn_back);
		mGifView = (GifView) findViewById(R.id.gifview);
		// Created once and reused for every service. Its content view is set here, so later
		// callbacks can find its EditText and ImageView by id.
		mShareDialog = new Dialog(this, R.style.ShareDialog);
		
		mShareDialog.setContentView(R.layout.dialog_share_alert);
		// Only the cancel and share buttons close the dialog, because both paths must also reset
		// the click flags.
		mShareDialog.setCanceledOnTouchOutside(false);

		mBtnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PreShareActivity.this.finish();
			}
		});
		
		// Attached to the diamond-reward notice from showShareComplete; closing it re-enables the
		// share rows.
		mAlertDlgShowOnCompletelisten = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mIsClickState = false;
				if (mAlertDlgShowOnComplete.isShowing() && mAlertDlgShowOnComplete!=null) {
					mAlertDlgShowOnComplete.dismiss();
				}
			}
		};
		// Cancelling goes through dimissShareDlg, which also clears mIsClickState and
		// mIsEventAlive.
		mShareDialog.findViewById(R.id.dialog_share_alert_cancelbutton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dimissShareDlg();
			}
		});
		// Confirming reads the typed text and sends it to the service chosen by mClickIndex.
		mShareDialog.findViewById(R.id.dialog_share_alert_sharebutton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getShareDlgContentAndShare();
			}
		});
	}
	
	
	@Override
	protected void onPause() {
		Log.d("onpause", "share onpause");
		closeProgressDlg();
		super.onPause();
		
	}

	@Override
	protected void onResume() {
		// Returning from an external app or login screen re-enables the share rows, even when that
		// app reported no result.
		mIsClickState = false;
		closeProgressDlg();
		super.onResume();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		if (this != null) {
			ShareSDK.stopSDK(this);
		}
		// Persists the count built up by showShareComplete, so the next visit continues from it.
		Util.saveShareCount(mConfig.appContext, mShareCount);
		if (mWechatThumb!=null) {
			mWechatThumb.recycle();
		}
		// Checked by showShareDlg, whose posted runnable may run after destruction; with the flag
		// set the dialog is not shown.
		mIsDestory = true;
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Back first dismisses a visible progress dialog and clears the event flag, then finishes
		// as usual.
		if (mProgressDialog!=null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
			if (mIsEventAlive) {
				mIsEventAlive = false;
			}
		}
		super.onBackPressed();
	}

	/**
	 * Records the click state and service index before testing the network, so they are set even
	 * when it returns false. When offline it posts the network-error toast and clears
	 * mIsClickState again.
	 */
	private boolean judgeInternetAvailableWithIndex(int index) {
		mIsClickState = true;
		mClickIndex = index;
		if (!Util.isNetworkAvailable(mConfig.appContext)) {
			showNetErrInfo();
			mIsClickState = false;
			return false;
		}else {
			return true;
		}
		
	}
    
    @Override
    public void onClick(View v) {
    	String shareName = null;
    	// Every view given this listener in initControls carries a ShareItem tag; the back button
    	// has its own listener.
    	ShareItem item = (ShareItem) v.getTag();
    	// The cases follow one pattern: ignore the tap while a share is running, play the shake
    	// animation, check the network while storing the service index, then start that service's
    	// flow.
    	switch (item.getId()) {
    	case 65553:
    		shareName = "Event";
			Log.d(TAG, "share_sina_Click");
			if (!mIsClickState) {
				v.startAnimation(mShake);
				if (judgeInternetAvailableWithIndex(0)) {
					// Event and Sina both use index 0; the event flag alone makes the dialog and
					// the dispatch add the event topic and the emoji call.
					mIsEventAlive = true;
					sendToSina();
				}
			}
			break;
		case 65540:
			shareName = "SINA";
			Log.d(TAG, "share_sina_Click");
			if (!mIsClickState) {
				v.startAnimation(mShake);
				if (judgeInternetAvailableWithIndex(0)) {
					sendToSina();
				}
			}
			break;
		case 65537:
			shareName = "QQ";
			if (!mIsClickState) {
				v.startAnimation(mShake);
				if (judgeInternetAvailableWithIndex(1)) {
					sendToQQ();
				}
			}  
			break; 
		case 65541:
			shareName = "TCWEIBO";
			if (!mIsClickState) {
				v.startAnimation(mShake);
				if (judgeInternetAvailableWithIndex(2)) {
					sendToTcWeibo();
				}
			}
			break;
		// The Qzone row only yields its name for the analytics event below; nothing is shared.
		case 65542:
			shareName = "QZONE";
			break;
		case 65538:
			shareName = "WECHAT";
			if (!mIsClickState) {
				v.startAnimation(mShake);
				if (judgeInternetAvailableWithIndex(3)) {
					sendToWechatF();
				}
			} 
			break;
		case 65552:
			shareName = "OTHER";
			if (!mIsClickState) {
				v.startAnimation(mShake);
				// Other apps need no network check and do not set mIsClickState, so this row stays
				// tappable.
				mClickIndex = 5;
				showShareMore();
			}
			break;
		case 65539:
			shareName = "WECHATGP";
			if (!mIsClickState) {
				v.startAnimation(mShake);
				if (judgeInternetAvailableWithIndex(4)) {
					sendToWechatFG();
				}
			}
			break;
		case 65543:
			shareName = "RENREN";
			if (!mIsClickState) {
				v.startAnimation(mShake);
				if (judgeInternetAvailableWithIndex(6)) {
					sendToRenRen();
				}
			}
			break;
		case 65544:
			shareName = "FACEBOOK";
			if (!mIsClickState) {
				v.startAnimation(mShake);
				if (judgeInternetAvailableWithIndex(7)) {
					sendtoFacebook();
				}
			}
			break;
		case 65545:
			shareName = "TWITTER";
			if (!mIsClickState) {
				v.startAnimation(mShake);
				if (judgeInternetAvailableWithIndex(8)) {
					sendtoTwitter();
				}
			}
			break;

		default:
			break;
		}
		
		Log.d(TAG, "shareName=" + shareName);
		// Logged for every recognized row, including taps ignored because a share was already
		// running.
		if(shareName != null ){
			MobclickAgent.onEvent(mConfig.appContext, "UseShare", shareName);
		}
    }
    
    public void sendtoFacebook(){
    	// With a known link the dialog opens at once; otherwise the upload runs first and its
    	// callback sends 0x1007, which opens the dialog.
    	if (mQzoneGifUrl != null) {
        	showShareDlg();
		}else {
			uploadAndRUrl(mFilePath, mShareContent);
		}
    }

    
    public void sendtoTwitter(){
    	// Same as Facebook, except that the upload callback resumes with 0x1008.
    	if (mQzoneGifUrl != null) {
    		showShareDlg();
    	}else {
    		uploadAndRUrl(mFilePath, mShareContent);
    	}
    }
    private void sendToRenRen() {
    	// The client is created and configured once per activity. A logged-in session opens the
    	// dialog directly; otherwise the login listener opens it after a successful login.
    	if (rennClient == null) {
			rennClient = RennClient.getInstance(this);
			rennClient.init(SnsProperties.RENREN_APPID, SnsProperties.RENREN_APIKEY, SnsProperties.RENREN_SECRETKEY);
			rennClient.setScope("read_user_blog read_user_photo read_user_status read_user_album read_user_comment read_user_share publish_blog publish_share send_notification photo_upload status_update create_album publish_comment publish_feed");
			rennClient.setTokenType("bearer");
		}
    	if( rennClient.isLogin() ){
    		showShareDlg();
    	}else {
    		rennClient.setLoginListener(new RennClient.LoginListener() {
				@Override
				public void onLoginSuccess() {
					showShareDlg();
				}
				@Override
				public void onLoginCanceled() {
					
				}
			});
    		rennClient.login(this);
		}
    	
	}

	private void showShareMore() {
		// Hands the content URI to ShareUtils.otherShare so apps outside this screen can receive
		// the image.
		ShareUtils.otherShare(PreShareActivity.this, mUriData, null, Bitmap.CompressFormat.JPEG);
	}
    
	private void getShareDlgContentAndShare() {
		// Captured first because dimissShareDlg posts a runnable that clears mIsEventAlive. That
		// runnable runs on the same handler before the one posted below, so reading the field
		// later would always see false.
		final boolean isEventAlive = mIsEventAlive;
		dimissShareDlg();
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Runs on the handler after the dialog has been dismissed; the EditText keeps its
				// text after dismissal.
				mShareContent = ((EditText)mShareDialog.findViewById(R.id.dialog_share_alert_context)).getText().toString();
				// Sina: shows progress, appends the topic, optionally follows the event account,
				// then uploads the local file. mListenSina closes the progress dialog and reports
				// the result.
				if (mClickIndex == 0) { 
					showProgressDlg();
					mShareContent += getResources().getString(R.string.share_topic);
					if (mIsFromFaceWarp && isEventAlive) {
						mShareutil.snsAttEmojiSinaWeibo(PreShareActivity.this, mAttListener);
					}
					
					mShareutil.snsUploadPicSina(PreShareActivity.this, mShareContent, mFilePath, mListenSina);
					mIsEventAlive = false;
				}
				
				// QQ from the dialog shares a link, so doShareToQQ either sends the known link or
				// uploads first.
				if (mClickIndex == 1) {
					doShareToQQ();
				}
	 
				// Tencent Weibo posts the text and file through BaseApiListener, which reports
				// completion for index 2.
				if (mClickIndex == 2) {
					mShareContent=mShareContent+getResources().getString(R.string.share_topic);
					doShareToWeibo(mFilePath, mShareContent);
				}
				if (mClickIndex == 6) {
					showProgressDlg();
					mShareContent=mShareContent+getResources().getString(R.string.share_topic);
					doSendToRenRen();
				}
				if (mClickIndex == 7) {
					if (mShareContent == null) {
						mShareContent=mShareContent+getResources().getString(R.string.share_topic);
					}
					
					// A repeat of the previous text sets mShareStatus, so a later Twitter error
					// shows the duplicate-status toast instead of the generic failure.
					if (mShareContent.equalsIgnoreCase(mShareOldContext)) {  
						mShareStatus = true;
					}
					mShareOldContext = mShareContent;
					doSendToFacebook();
				}
				if (mClickIndex == 8) { /*Twitter has same weibo precondition*/
					if (mShareContent == null) {
						mShareContent=mShareContent+getResources().getString(R.string.share_topic);
					}
					
					if (mShareContent.equalsIgnoreCase(mShareOldContext)) { 
						mShareStatus = true;
					}
					mShareOldContext = mShareContent;
					doSendToTwitter();
				}
			}
		});
	}
	
	private void doSendToFacebook(){
		// Shares the uploaded link with the typed text, using the app name as title;
		// platformlisten receives the result.
		mShareutil.snsSendLinkToFaceBook(PreShareActivity.this, platformlisten,
				mShareContent, mQzoneGifUrl, getString(R.string.app_name));
	}
	
	private void doSendToTwitter(){
		// Twitter takes one string, so the link is appended after a space. Example: text "hi"
		// gives "hi <link>".
		mShareutil.snsSendLinkToTwitter(PreShareActivity.this, platformlisten,
				mShareContent+" "+mQzoneGifUrl);
	}
	
	private void doSendToRenRen() {
		// Renren uploads the local file itself, so it needs no link. Both callbacks close the
		// progress dialog and the share dialog.
		if (mFilePath != null) {
			mShareutil.snsUploadPicRenren(PreShareActivity.this, new File(mFilePath), mShareContent, new RennExecutor.CallBack() {
				
				@Override
				public void onSuccess(RennResponse arg0) {
					Log.d("sendRenRen", "complete");
					showShareComplete();
					closeProgressDlg();
					dimissShareDlg();
				}
				
				@Override
				public void onFailed(String arg0, String arg1) {
					showShareErr();
					dimissShareDlg();
					closeProgressDlg();
				}
			});
			
		}
	}
	
	private void showNetErrInfo(){
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				ToastUtil.showShortToast(PreShareActivity.this, R.string.common_network_error);
			}
		});
		}
	
	private void dimissShareDlg(){
		// Posted so that any thread may call it. Besides hiding the dialog it clears mIsClickState
		// and mIsEventAlive, so every dismissal re-enables the rows.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mShareDialog.isShowing()) {
					mShareDialog.dismiss();
				}
				mIsClickState = false;
				mIsEventAlive = false;
			}
		});
		
	}
	
	private void showShareDlg(){
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				((ImageView)mShareDialog.findViewById(R.id.dialog_share_alert_image)).setImageBitmap(mBmpThunmb);
				((EditText)mShareDialog.findViewById(R.id.dialog_share_alert_context)).setText("");
				// Prefill applies only to the face-warp flow with a description; otherwise the
				// text box stays empty, as set above.
				if (mFaceClapGifDesc!=null && mFaceClapGifDesc != "" && mIsFromFaceWarp) {
					// For the event, the topic is placed before the description, and the cursor
					// goes right after the topic.
					if (mIsEventAlive) {
						((EditText)mShareDialog.findViewById(R.id.dialog_share_alert_context)).setText(mEventTopic+mFaceClapGifDesc);
						((EditText)mShareDialog.findViewById(R.id.dialog_share_alert_context)).setSelection(mEventTopic.length());
					}else {
						((EditText)mShareDialog.findViewById(R.id.dialog_share_alert_context)).setText(mFaceClapGifDesc);
					}
				}
				// Runnables posted before onDestroy may still run, so this flag prevents showing a
				// dialog for a dead activity.
				if (!mIsDestory) {
					mShareDialog.show();
				}
				
			}
		}); 
		
	}
	
	
	
	private void sendToTcWeibo(){
		// The instance is created lazily and shared with the QQ paths, loginQQ and
		// onActivityResult.
		if( mTencent == null ){
			mTencent = Tencent.createInstance(ShareUtil.APP_ID_QQ, mConfig.appContext);
		}
		
		// Applies the session that loginQQ saved, so an earlier login is reused when its token is
		// still valid.
		String token = Util.readQQ_AccessToken(mConfig.appContext);
		String openId = Util.readQQ_OpenId(mConfig.appContext);
		String expires = Util.readQQ_Expires(mConfig.appContext);
		mTencent.setAccessToken(token, expires);
		mTencent.setOpenId(openId);
		Log.d(TAG, mTencent.isSessionValid() + " " + mTencent.getOpenId() );
		// Login is asked for whenever the session is invalid, also when an open id is stored
		// with an expired token.
		if(!mTencent.isSessionValid()){
			loginQQ();
		}else{
			showShareDlg();
		}
		
	}
	
	private void doShareToWeibo(String imageFilePath, String content) {
		String filepath = null;
		String weiboContext = null;
		if (imageFilePath == null && content == null) {
			filepath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/DCIM/Camera/cat_mouse.gif";
			weiboContext = "heooo";
		}else {
			filepath = imageFilePath;
			weiboContext = content;
		}
		// Builds a JSON-format POST to t/add_pic_t with the text and the whole file as bytes;
		// BaseApiListener handles the reply asynchronously.
		Bundle bundle = new Bundle();
		bundle.putString("format", "json");
		bundle.putString("content", weiboContext);   
		bundle.putByteArray("pic", Util.readFromFile(filepath, 0, -1));
		mTencent.requestAsync( "t/add_pic_t" , bundle, "POST",  new BaseApiListener("add_pic_t", false), null);
		
		// Shown after the request is queued; every BaseApiListener callback closes it again.
		showProgressDlg(); 
	}
	
	
	/**
	 * Posts the toast so background callbacks can use it.
	 */
	private void showToast(final int id) {
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				ToastUtil.showShortToast(PreShareActivity.this, id);
			}
		});
	}
	
	private void sendToWechatFG() {
		// Publishes this activity in AppConfig.preshare while a WeChat share is pending. It is
		// cleared when WeChat is missing and in finish.
		AppConfig.preshare = this;
		if (!mShareutil.isWxInstalled()) {
			showToast(R.string.wx_alert_notinstall);
			mIsClickState = false;
			AppConfig.preshare = null;
		}else {
			// With a known link, the thumbnail is sent as PNG bytes with the link; otherwise the
			// upload runs, and message 0x1005 continues the share.
			if (mQzoneGifUrl != null) {
				showProgressDlg();
				if (mQzoneGifUrl != null && mQzoneGifUrl!="" && mBmpThunmb!=null) {
					ByteArrayOutputStream baos_a = new ByteArrayOutputStream();
					mBmpThunmb.compress(Bitmap.CompressFormat.PNG, 100, baos_a);
					mShareutil.snsUploadWebPageWechatFG(PreShareActivity.this, mQzoneGifUrl, baos_a.toByteArray(), false, null);
					mIsClickState = false;
					try {
						baos_a.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}else {
				uploadAndRUrl(mFilePath, mShareContent);
			}
		}
	}
	
	
	private void sendToWechatF(){
		AppConfig.preshare = this;
		if (!mShareutil.isWxInstalled()) {
			showToast(R.string.wx_alert_notinstall);
			mIsClickState = false;
			AppConfig.preshare = null;
		}else {
            // WeChat friend sends the local file plus the PNG-encoded thumbnail. If the path or
            // thumbnail is not ready, it only re-enables the rows.
            if (mFilePath != null && mFilePath != "" && mBmpThunmb!=null) {
            	showProgressDlg();
            	Log.d("mBmpThunmb.getWidth,mBmpThunmb.getHeight", mBmpThunmb.getWidth()+" "+mBmpThunmb.getHeight());
            	ByteArrayOutputStream baos_a = new ByteArrayOutputStream();
            	mBmpThunmb.compress(Bitmap.CompressFormat.PNG, 100, baos_a);
            	int sizeofBaos = baos_a.toByteArray().length;
            	Log.d(TAG, "----->sizeofBaos="+sizeofBaos);
            	mShareutil.snsUploadPicWeChatFriend(PreShareActivity.this, mFilePath, baos_a.toByteArray());			
            	mIsClickState = false;
            	try {
            		baos_a.close();
            	} catch (IOException e) {
            		e.printStackTrace();
            	}
            }else {
            	mIsClickState = false;
            }
    	}
		
	}
	private void sendToQzone(){

	}
	
	private void sendToQzone(String filepath, String describe){
		mIsShareToQzone = true; 
		String content = describe;
		if(content.isEmpty()) content = "";		
		Bundle params = new Bundle();
		params.putByteArray("picture", Util.readFromFile(filepath, 0, (int)new File(filepath).length())); 
		params.putString("photodesc", content + " " + new Date());
		params.putString("title", "IMG_" + System.currentTimeMillis() + ".gif");
		params.putString("mobile", "1");

		Location loc = Util.getLocation(this);
		if( loc==null ){
			params.putString("x", "");
			params.putString("y", "");
		}
		else{
			params.putString("x", "" + loc.getLatitude());
			params.putString("y", "" + loc.getLongitude());
		}
		mTencent.requestAsync( "photo/upload_pic" , params, "POST", new BaseApiListener("upload_pic", false), null);
		
		showProgressDlg();
	}
	/**
	 * Runs the upload on a new thread. Dialog changes inside it are posted to mHandler, and the
	 * result arrives in the JSONObjectRet callbacks below.
	 */
	private void uploadAndRUrl(final String path, final String content){
		new Thread(new Runnable() {
			@Override
			public void run() {
				Log.d("upload", "upload_start>>>>>>>");
				// Attaches a Looper to this worker thread, which is needed by any Handler created
				// on it during the upload.
				Looper.prepare();
				dimissShareDlg();
				showProgressDlg();
				JSONObjectRet ret = new JSONObjectRet() {
					@Override
					public void onSuccess(JSONObject resp) {
						String hash = null;
			            try {
			                // A missing hash is caught and leaves hash null. Then no link is
			                // stored, no message is sent and the progress dialog stays until
			                // TimeoutTask closes it.
			                hash = resp.getString("hash");
			                resp.getString("x:arg"); 
			            } catch (Exception e) {
			                 e.printStackTrace();
			            }
			            Log.d("hash", "hash=" + hash);
			            String url = "http://"+Util.mDomain + "/"+ hash;
			            if (hash != null) {
			            	mQzoneGifUrl = url;
			            	
			            	// Resumes the tapped service on the handler thread: 0x1004 QQ, 0x1005
			            	// WeChat moments, 0x1007 Facebook, 0x1008 Twitter. Other indices only
			            	// store the link.
			            	if (mClickIndex == 1) { //qq
			            		mHandler.sendEmptyMessage(0x1004);
			            	}
			            	if (mClickIndex == 4) { //wechatfg
			            		mHandler.sendEmptyMessage(0x1005);
			            	}
			            	if (mClickIndex == 7) { //facebook
			            		mHandler.sendEmptyMessage(0x1007);
			            	}
			            	if (mClickIndex == 8) { //twitter
			            		mHandler.sendEmptyMessage(0x1008);
			            	}
			            	closeProgressDlg();
						}
					}
					@Override
					public void onFailure(Exception ex) {
						// On failure it closes progress, re-enables the rows and shows the upload
						// error toast.
						closeProgressDlg();
						mIsClickState = false;
						showqiniuUploadErr();
						ex.printStackTrace();
					}
				};
				String token = Util.resolveJson(Util.getJson(), "token");
				Util.doUpload(getApplicationContext(), mUriData, token , ret);
				
				// The task first runs after 7000 ms, and it cancels itself inside run(), so it
				// fires once, not every 7000 ms. A TimerTask can be scheduled only once, so every
				// upload schedules a new one.
				timer.schedule(new TimeoutTask(), 7000,7000);
				
				
				Log.d("upload", "upload_end>>>>>>>");
			}
		}).start();
	}
	
	/**
	 * The first call creates the dialog, and ProgressDialog.show displays it. Later calls re-show
	 * the same instance. Back cancels it; touches outside do not.
	 */
	private void showProgressDlg(){
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				if (mProgressDialog == null) {
					mProgressDialog = ProgressDialog.show(PreShareActivity.this, "",getString(R.string.edt_dlg_wait), true, false);
					mProgressDialog.setCancelable(true);
					mProgressDialog.setCanceledOnTouchOutside(false);

				} else if (!mProgressDialog.isShowing()) {
					mProgressDialog.show();
				}
			}
		});
	}
	
	/**
	 * Posts the dismissal, so background SDK callbacks can call it directly.
	 */
	public void closeProgressDlg() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
			}
		});
	}
	
	@Override
	protected void handleMessage(Message msg) {
		switch (msg.what) {
		
		case 0x1004:
			if (mQzoneGifUrl != null && mQzoneGifUrl!="") { /*当未获得url即网络异常发生时，不响应*/
				showProgressDlg();
				doSendtoQQ();
			}
			// Drops any further queued QQ messages, so one upload triggers at most one QQ share.
			mHandler.removeMessages(0x1004);
			break;
		case 0x1005:   //微信朋友圈
			// WeChat moments also needs the thumbnail, which is compressed to lossless PNG bytes
			// for the web-page share.
			if (mQzoneGifUrl != null && mQzoneGifUrl!="" && mBmpThunmb!=null) {
				Log.d("mBmpThunmb.getWidth,mBmpThunmb.getHeight", mBmpThunmb.getWidth()+" "+mBmpThunmb.getHeight()+" "+mBmpThunmb.getRowBytes()*mBmpThunmb.getHeight());
				ByteArrayOutputStream baos_a = new ByteArrayOutputStream();
				mBmpThunmb.compress(Bitmap.CompressFormat.PNG, 100, baos_a);
				mShareutil.snsUploadWebPageWechatFG(PreShareActivity.this, mQzoneGifUrl, baos_a.toByteArray(), false, null);			
				mIsClickState = false;
				try {
					baos_a.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			break;
		case 0x1006:
			break;
		case 0x1007:
			// Facebook and Twitter now have a link, so the text dialog opens; confirming it sends
			// the share.
			if (mQzoneGifUrl != null && mQzoneGifUrl!="") { /*当未获得url即网络异常发生时，不响应*/
					showShareDlg();
			}
			break;
		case 0x1008:
			if (mQzoneGifUrl != null && mQzoneGifUrl!="") {
					showShareDlg();
			}
			break;
		default:
			super.handleMessage(msg);
		}
	}
	
	
	private void startGifView() {
		// The preview bound is a fixed fraction of the container's width and height, and the
		// smaller of the two becomes a square limit. Example: a 548x446 container gives 237 and
		// 297, so the bound is 237.
		int viewWidth = (int) (findViewById(R.id.share_rl_showgif).getWidth()*237f/548f);
		int viewHeight = (int) (findViewById(R.id.share_rl_showgif).getHeight()*297f/446f);
		Log.d("PreShareActivity", "viewWidth="+viewWidth+" viewHeight="+viewHeight);
		viewWidth = Math.min(viewHeight, viewWidth);
        if (mFilePath != null) {
        	InputStream is = null;
        	InputStream is_second = null;
			try {
				is = new FileInputStream(mFilePath);
				is_second = new FileInputStream(mFilePath);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		
			Bitmap firstFrame = BitmapFactory.decodeStream(is);
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			Log.d("mTempGifView", ">>>>>>>>>>>>>>>>>>>>>3333333:"+firstFrame.getWidth()+" "+firstFrame.getHeight());
			int width = firstFrame.getWidth();
			int height = firstFrame.getHeight();
			
			// Images smaller than the bound are scaled up so their longer side equals it. Example:
			// 100x150 with bound 237 takes the second branch, giving width 237/150*100 = 158 and
			// height 237.
			if (width == height && width < viewWidth) {
				width = height = viewWidth;
			} else if (width < height && height < viewWidth) {
				width = (int) (viewWidth / (float) height * width);
				height = viewWidth;
			} else if (height < width && width < viewWidth) {
				height = (int) (viewWidth / (float) width * height);
				width = viewWidth;
			}else {
				// Larger images are fitted by BitmapUtil.createBitmap; only its result's size is
				// kept and the bitmap is recycled at once.
				Bitmap bitmap2 = BitmapUtil.createBitmap(firstFrame, viewWidth, viewWidth);
				width = bitmap2.getWidth();
				height = bitmap2.getHeight();
				bitmap2.recycle();
				Log.d("PreShareActivity", "width="+width+" height="+height+" bmp="+firstFrame+" bmp2="+bitmap2+" bmp2.isRecycled()="+bitmap2.isRecycled() +" bmp.isRecycled()="+firstFrame.isRecycled());
			}
			
	        Log.d("PreShareActivity", "DensityUtil.dip2px(this, 120)="+DensityUtil.dip2px(this, 120)+" width="+width+" height="+height+" "+300f/225f);
	        // Tells finish that the GifView decoder was loaded and must be freed.
	        mIsPreviewFromGallery = true;
	        RelativeLayout.LayoutParams params = ((RelativeLayout.LayoutParams) mGifView.getLayoutParams());
			params.width = width;
			params.height = height;
			mGifView.setLayoutParams(params);
			mGifView.setGifImageType(GifView.GifImageType.COVER);
			mGifView.setShowDimension(width, height);
			mGifView.setVisibility(View.VISIBLE);
	        mGifView.setGifImage(is_second);
		}
	}
	
	
	private void loginQQ(){		

		// On success the token, open id and expiry are saved for sendToTcWeibo, applied to
		// mTencent, and the dialog opens. Error and cancel re-enable the rows. A reply missing a
		// field is caught and opens no dialog.
		mTencent.login(this, "all", new IUiListener() {	
			public void onError(UiError arg0) {
				mIsClickState = false;
				closeProgressDlg();
			}	
			public void onComplete(JSONObject response) {
				try {
					String access_token = response.getString("access_token");
					String opinid = response.getString("openid");
					String expires = response.getString("expires_in");
					Util.saveSessionQQ(mConfig.appContext, access_token, opinid, expires);
					mTencent.setAccessToken(access_token, expires);
					mTencent.setOpenId(opinid);
					mIsQQfirstLogin = true;
					showShareDlg();
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}	
			public void onCancel() {
				mIsClickState = false;
				closeProgressDlg();
			}
		});
	}
	
	/**
	 * QQ from the row tap shares the local file directly, with no dialog or upload; a missing QQ
	 * app shows a toast and re-enables the rows.
	 */
	private void sendToQQ(){
		if( mTencent == null ){
			mTencent = Tencent.createInstance(ShareUtil.APP_ID_QQ, getApplicationContext());	
		}
		
		if (!Util.isMobileQQInstalled(getApplicationContext())) {
			showToast(R.string.qq_alert_notinstall);
			mIsClickState = false;
		}else {
			doSendtoQQ(mFilePath);
		}
	}
	
	private void doShareToQQ(){
		String filepath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/DCIM/Camera/cat_mouse.gif";
		// Without a link the upload runs first, and its callback posts 0x1004, which calls
		// doSendtoQQ.
		if (mQzoneGifUrl != null && mQzoneGifUrl!="") { /*当未获得url即网络异常发生时，不响应*/
			showProgressDlg();
			doSendtoQQ();
		}else {
			uploadAndRUrl(mFilePath, mShareContent);
		}
		
	}
	
    private void sendToSina() {
    	// A stored valid token opens the dialog at once. Otherwise single sign-on starts, and
    	// onActivityResult feeds its result back to mSsoHandler.
    	if ( AccessTokenKeeper.readAccessToken(mConfig.appContext).isSessionValid()) {   		
    		showShareDlg();
        } else {	
        	mSsoHandler = new SsoHandler(this, mShareutil.getWeibo());
        	mSsoHandler.authorize(new AuthDialogListener());
        }
    }
    
   /**
    * Handles two Sina login replies: an authorization code, which is exchanged for a token on a
    * worker thread, or a token delivered directly in the bundle.
    */
   class AuthDialogListener implements WeiboAuthListener {
        @Override
        public void onWeiboException(WeiboException e) {
        	mIsClickState = false;
        }

        @Override
        public void onError(WeiboDialogError e) {   
        	mIsClickState = false;
        }

        @Override
        public void onComplete(Bundle values) {
        	
        	// Stored in a field because the worker thread below reads it.
        	mTokenCode= values.getString("code");
        	if (mTokenCode != null) {
        		Log.d(TAG, "SinaAuth complete");
               new Thread(new Runnable() {
				@Override
				public void run() {
					WeiboParameters parameters;
					try {
						parameters = new WeiboParameters();
						parameters.add("client_id", ShareUtil.CONSUMER_KEY_SINA);
						parameters.add("client_secret", ShareUtil.APP_SECRECT_SINA);
						parameters.add("grant_type", "authorization_code");
						parameters.add("redirect_uri", ShareUtil.REDIRECT_URL);
						parameters.add("code", mTokenCode);
						
						String urlstring = "https://api.weibo.com/oauth2/access_token";
						// A blocking network call, which is why this runs off the UI thread. Weibo
						// or JSON errors re-enable the rows and show the failure toast.
						String response =  HttpManager.openUrl(urlstring, "POST", parameters, null);
						JSONObject json = new JSONObject(response);
						String token =  json.getString("access_token");
						String expires_in = json.getString("expires_in");
						Log.d("token", "expires_in "+expires_in);
						   
						Oauth2AccessToken accessToken = new Oauth2AccessToken(token, expires_in);  
						// Only a valid token is saved and leads to the dialog; an invalid one
						// opens nothing.
						if (accessToken.isSessionValid()) {
							AccessTokenKeeper.keepAccessToken(mConfig.appContext, accessToken);
							Log.d(TAG, "SinaAuth complete");
							showShareDlg();
						}
					} catch (WeiboException e) {
						e.printStackTrace();
						mIsClickState = false;
						showShareFailed();
					} catch (JSONException e) {
						e.printStackTrace();
						mIsClickState = false;
						showShareFailed();
					}					
				}
			}).start();



           } else {
        	   String token= values.getString("access_token");
        	   String expires_in = values.getString("expires_in");
        	   Log.d("token", "expires_in "+expires_in);
        	   
        	   // Direct-token reply: it is validated and saved the same way as in the
        	   // code-exchange branch.
        	   Oauth2AccessToken accessToken = new Oauth2AccessToken(token, expires_in);  
        	   if (accessToken.isSessionValid()) {   		   
        		   AccessTokenKeeper.keepAccessToken(mConfig.appContext, accessToken);
        		   Log.d(TAG, "SinaAuth complete");
        		   showShareDlg();
        	   }
           }
        }
    
        @Override
        public void onCancel() {
        	mIsClickState = false;
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {	
		// Login and share results from the QQ SDK and Sina single sign-on come back through this
		// call, so both are forwarded when they exist.
		if (mTencent != null){
	    	mTencent.onActivityResult(requestCode, resultCode, data);	
		}
		
		if (mSsoHandler != null) {
			mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
    	
    	super.onActivityResult(requestCode, resultCode, data);	
    }
    
    /*sina share complete*/
    private RequestListener mListenSina = new RequestListener() {
    	
    	@Override
    	public void onIOException(IOException e) {
    		closeProgressDlg();
    		mIsClickState = false;
    		showShareFailed();
    	}
    	
		@Override
		public void onError(WeiboException err) {
			Log.d("errinshareAct", ""+err.getStatusCode());
			closeProgressDlg();
			mIsClickState = false;
			showShareFailed();
		}
    	
		// The Sina upload finished: closes progress, re-enables the rows and counts the share.
		@Override
		public void onComplete(String arg0) {
			Log.d(TAG, "sina Upload gif OnComplete");
			closeProgressDlg();
			mIsClickState = false;
			showShareComplete();
		}
		
		@Override
		public void onComplete4binary(ByteArrayOutputStream arg0) {
			
		}
	};
	
    private void showNetUnavailable() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				ToastUtil.showShortToast(PreShareActivity.this, R.string.common_network_error);
			}
		});
	}
	
	public void showShareComplete(){
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Posted so the counter is changed only on the handler thread. The 1st share adds
				// 100 diamonds, and the 5th and 10th add 200 each. Example: a count of 4 becomes
				// 5, so 200 is added to the stored balance and the notice shows 200.
				mShareCount++;
				NoticeParams useparams=new NoticeParams(PreShareActivity.this, NoticeConstant.DIALOG_DIAMOND_GET);
				if (mShareCount == 1 || mShareCount == 5 || mShareCount == 10) {
					int preDiamond = 0;
					int diamond = 0;
					if (mShareCount == 1) {
						useparams.setMessage("100");
						preDiamond = mConfig.getDiamondAccount();
						preDiamond += 100;
						diamond = preDiamond;
					}
					
					if (mShareCount == 5 || mShareCount == 10) {
						useparams.setMessage("200");
						preDiamond = mConfig.getDiamondAccount();
						preDiamond += 200;
						diamond = preDiamond;
					}
					
					if (diamond != 0) {
						mConfig.setDiamondAccount(diamond);
					}
					
					useparams.setCommonListener(mAlertDlgShowOnCompletelisten);
					mAlertDlgShowOnComplete = NoticeBox.showDialog(useparams);
				}
				Log.v("jdoe", "???????????????????");
				
				// Shown after every completed share, whether or not a reward was granted.
				ToastUtil.showShortToast(PreShareActivity.this, R.string.share_sharefinished);
			}
		});
	}
	
	private void showShareFailed() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				ToastUtil.showShortToast(PreShareActivity.this, R.string.share_fail);
			}
		});
	}
	
	private void showShareFailedWithSameStatus(){
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				ToastUtil.showShortToast(PreShareActivity.this, R.string.share_failwithsamestatus);
			}
		});
	}
	
	private void showShareErr() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				ToastUtil.showShortToast(PreShareActivity.this, R.string.share_qq_err);
			}
		});
	}
	
	private void showqiniuUploadErr(){
		
		showToast(R.string.share_err);
	}
	
	private void showShareCancel() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				ToastUtil.showShortToast(PreShareActivity.this, R.string.share_cancel);
			}
		});
	}
	
	private void showPublicFastAlert() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				ToastUtil.showShortToast(PreShareActivity.this, R.string.public_too_fast);
			}
		});
	}
	
	private void showReqTimeOut() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				ToastUtil.showShortToast(PreShareActivity.this,R.string.req_timeout);
			}
		});
	}
	
	private void showSaveAlter() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				ToastUtil.showToast(mConfig.appContext, Toast.LENGTH_LONG, R.string.sns_save_image);
			}
		});
	}
	
	/**
	 * Handles replies from Tencent open API requests. Both call sites pass needReAuth false, so
	 * the re-auth branch runs only for listeners built with true.
	 */
	private class BaseApiListener implements IRequestListener {
		private String mScope = "all";
		private Boolean mNeedReAuth = false;
		public BaseApiListener(String scope, boolean needReAuth) {
			mScope = scope;
			mNeedReAuth = needReAuth;
		}
		
		@Override
		public void onComplete(JSONObject response, Object state) {
			// Progress closes before parsing, so it goes away even when the reply cannot be read.
			closeProgressDlg();
			doComplete(response, state);
		}
		
		protected void doComplete(JSONObject response, Object state) {
			try {
				int ret = response.getInt("ret");
				if(ret == 100030){
					if(mNeedReAuth){  
						Runnable r = new Runnable() {			
							public void run() {
								mTencent.reAuth(PreShareActivity.this, mScope, new IUiListener(){

									@Override
									public void onComplete(JSONObject arg0) {
									}

									@Override
									public void onError(UiError arg0) {
									}

									@Override
									public void onCancel() {
									}
								});
							}
						};
						PreShareActivity.this.runOnUiThread(r);
					}	
				}
						
				// A zero ret means success. It stores a Qzone image link when one was requested,
				// reports Tencent Weibo completion for index 2, and shares a link to WeChat
				// moments for index 4.
				if(ret == 0){
					if( mIsShareToQzone ){
						mQzoneGifUrl = response.optString("large_url");
						mIsShareToQzone = false;
					}
					
					if (mClickIndex == 2) { //tcweibo share complete text
						mIsClickState = false;
						showShareComplete();
					}
					
					if (mClickIndex == 4) { //wechat share url template
						// The WeChat thumbnail is built once from a mutable copy of the preview
						// thumbnail; the copy is recycled and the result is freed in onDestroy.
						if (mWechatThumb==null) { 
							Bitmap wechatTemp = mBmpThunmb.copy(Bitmap.Config.ARGB_8888, true);
							mWechatThumb = BitmapUtil.createBitmap(wechatTemp, 90, 90);
							if (wechatTemp!=null) {
								wechatTemp.recycle();
							}
						}
						
						if (mQzoneGifUrl != null && mQzoneGifUrl!="") {
							mShareutil.snsUploadWebPageWechatFG(PreShareActivity.this, mQzoneGifUrl, mWechatThumb, false);
						}
					}
					
					
				}
				else{
					// Read only when ret is non-zero. A missing errcode reads as 0; a missing msg
					// throws JSONException, which is caught below, and no message is shown.
					int errcode = response.optInt("errcode");
					// Two ret cases get specific toasts; any other error is logged with its
					// message, and the dialog and click state are reset before the failure toast.
					if (ret==4 && errcode==10) {
						showPublicFastAlert();
					}else if (ret==6) {
						
						showToast(R.string.tcweibo_notopened);
					}else {
						String msg = response.getString("msg");
						Log.d("QQWeiBo", "ret="+ret+" errorcode="+errcode+" "+msg);
						dimissShareDlg();
						mIsClickState = false;
						showShareFailed();
					}
					
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return;
		}
		
		@Override
		public void onIOException(IOException e, Object state) {
			// I/O, malformed-URL and JSON errors only close progress; the timeout and other
			// handlers below also dismiss the dialog and show a toast.
			closeProgressDlg();
		}

		@Override
		public void onMalformedURLException(MalformedURLException e, Object state) {
			closeProgressDlg();
		}
		@Override
		public void onJSONException(JSONException e, Object state) {
			closeProgressDlg();
		}
		@Override
		public void onConnectTimeoutException(ConnectTimeoutException arg0, Object arg1) {
			closeProgressDlg();
			dimissShareDlg();
			showReqTimeOut();
		}
		@Override
		public void onSocketTimeoutException(SocketTimeoutException arg0, Object arg1) {
			closeProgressDlg();
			dimissShareDlg();
			showReqTimeOut();
		}
		@Override
		public void onUnknowException(Exception arg0, Object arg1) {
			closeProgressDlg();
			dimissShareDlg();
			showShareFailed();
		}
		@Override
		public void onHttpStatusException(HttpStatusException arg0, Object arg1) {
			closeProgressDlg();
			dimissShareDlg();
			showShareFailed();
		}
		@Override
		public void onNetworkUnavailableException(NetworkUnavailableException arg0, Object arg1) {
			closeProgressDlg();
			dimissShareDlg();
			showNetUnavailable();
		}
	}
	
	/**
	 * Link share to QQ: the uploaded link serves as both image and target, and the typed text is
	 * the title.
	 */
	private void doSendtoQQ() {
		Bundle params = new Bundle();
		params.putString("title", mShareContent);
		params.putString("imageUrl", mQzoneGifUrl);
		params.putString("targetUrl", mQzoneGifUrl);
		params.putString("summary", getResources().getString(R.string.weburl_emoji_desc));
		params.putString("site", getResources().getString(R.string.app_name));
		params.putString("appName", getResources().getString(R.string.app_name));
		
		mTencent.shareToQQ(PreShareActivity.this, params, new BaseUiListener());
	}
	
	/**
	 * Local-image share to QQ, started on a new thread; BaseUiListener handles the result.
	 */
	private void doSendtoQQ(final String filepath) {
		final Bundle params = new Bundle();
		params.putString("imageLocalUrl", filepath);
		params.putString("appName", getResources().getString(R.string.app_name));
		Log.d("doSendtoQQ", "filepath="+filepath);
		Log.d("doSendtoQQ", "app_name="+getResources().getString(R.string.app_name));
		params.putInt("req_type", 5);
		Log.d("doSendtoQQ", "type=5");
        params.putInt("cflag", 0);
        
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				mTencent.shareToQQ(PreShareActivity.this, params, new BaseUiListener());
			}
		}).start();

	}

	/**
	 * Shared by both QQ shares. Every outcome re-enables the rows and closes both dialogs, but
	 * only completion counts toward rewards.
	 */
	private class BaseUiListener implements IUiListener {
		@Override
		public void onComplete(JSONObject response) {
			mIsClickState = false;
			Log.d("sendqq", "complete");
			showShareComplete();
			closeProgressDlg();
			dimissShareDlg();
		}
	@Override
		public void onError(UiError e) {
			mIsClickState = false;
			showShareErr();
			dimissShareDlg();
			closeProgressDlg();
			Log.d("sendqq", "err"+e.errorCode + " "+e.errorMessage);
		}

		@Override
		public void onCancel() {
			mIsClickState = false;
			dimissShareDlg();
			closeProgressDlg();
			Log.d("sendqq", "cancel");
		}
	}
	
	
	/**
	 * Receives ShareSDK results for Facebook and Twitter. A Twitter error after repeated text
	 * shows the duplicate-status toast; other errors show the generic failure. Cancel only logs.
	 */
	private PlatformActionListener platformlisten = new PlatformActionListener() {
		
		public void onError(Platform plat, int action, Throwable t) {
			if (Twitter.NAME.equalsIgnoreCase(plat.getName()) && mShareStatus) {
				mShareStatus = false;
				showShareFailedWithSameStatus();
			}else {
				Log.d(TAG, "onError "+plat.getName());
				t.printStackTrace();
				closeProgressDlg();
				showShareFailed();
			}
		}
		
		public void onComplete(Platform plat, int action, HashMap<String, Object> res) {
			Log.d(TAG, "onComplete "+plat.getName() +" action(format)="+Util.actionToString(action));
			closeProgressDlg();
			showShareComplete();
		}
		
		public void onCancel(Platform plat, int action) {
			Log.d(TAG, "onCancel "+plat.getName());
		}
	};
	
	
	@Override
	public void finish(){
		super.finish();
		if (mGifView!=null && mIsPreviewFromGallery) {
			mGifView.gifDecoder.free();
			mIsPreviewFromGallery = false;
		}
		if (AppConfig.preshare != null) {
			AppConfig.preshare = null;
		}
	}
}
