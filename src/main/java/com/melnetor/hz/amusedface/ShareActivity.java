/*
 * Shares a GIF, whose path and content URI arrive in the launching Intent, to one of several
 * social services, and rewards the user with diamonds for completed shares. onCreate builds a
 * 90x90 thumbnail on a worker thread and one tappable row per ShareItem. A tap goes through
 * onClick, which records the service in mClickIndex, sets mIsClickState to block further taps, and
 * calls that service's send method. A send method either logs in first, opens the shared edit
 * dialog mShareDialog, or uploads the file so mQzoneGifUrl holds a link; upload results come back
 * as mHandler messages to handleMessage. Every SDK callback ends in showShareComplete or a failure
 * toast and clears mIsClickState, and almost all UI work is posted through mHandler.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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
import com.melnetor.hz.amusedface.dialog.NoticeBox;
import com.melnetor.hz.amusedface.dialog.NoticeConstant;
import com.melnetor.hz.amusedface.dialog.NoticeParams;
import com.melnetor.util.BitmapUtil;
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

public class ShareActivity extends BaseActivity implements OnClickListener{

	private static final String TAG = "ShareActivity";
	/**
	 * Created only when no valid stored Sina token exists; onActivityResult forwards results to it
	 * while it is non-null.
	 */
	private SsoHandler mSsoHandler;              //sina相关
	private Button mBtnBack = null;
	private LinearLayout mLlShare = null;
	private ImageView mImgshareSina = null;
	private TextView mDlgTvGetDiamondcount = null;
	/**
	 * Runs as a field initializer, so mConfig must already be usable when the activity object is
	 * constructed, before onCreate.
	 */
	private ShareUtil mShareutil = ShareUtil.getInstance(mConfig.appContext);
	private Tencent mTencent = null;
	private Dialog mShareDialog;     //分享内容编辑dialog
	private Dialog mProgressDialog;  //进度条dialog
	private String mFilePath = null;   //分享的图片路径
	/**
	 * Stays null until an upload's onSuccess or a Qzone reply's large_url fills it. Once set,
	 * later Facebook, Twitter and WeChat moments shares reuse the link without uploading again,
	 * and TimeoutTask stays silent.
	 */
	private String mQzoneGifUrl = null;    //上传后gif的链接地址
	private String mShareContent = "";
	/**
	 * Shared by the Facebook and Twitter paths, so text just sent to one service also counts as a
	 * repeat on the other.
	 */
	private String mShareOldContext = "oldcontext";    //记录FB和Tw上一次分享的字符串，判断是第一次分享，还是重复分享
	private byte[] mGifPerArrayByte = null;
	/**
	 * Values set in onClick: 0 Sina, 1 QQ, 2 Tencent weibo, 3 WeChat friend, 4 WeChat moments, 5
	 * other, 6 Renren, 7 Facebook, 8 Twitter. The edit dialog, the upload callback and doComplete
	 * all branch on it.
	 */
	private int mClickIndex = -1;     //新浪,QQ,腾讯微博,微信分享方式标记
	/**
	 * Loaded from Util in initControls, raised by one per completed share in showShareComplete,
	 * and written back in onDestroy.
	 */
	private int mShareCount = -1;
	private boolean mIsShareToQQ = false;
	private boolean mIsShareToQzone = false;  //是否是QZone分享， 区别QQ与QZone的onCompletes()
	private boolean mIsShareToWechatFG = false;
	/**
	 * Set by judgeInternetAvailableWithIndex; while true, onClick ignores taps on every share row.
	 * Cleared by the SDK callbacks, by dimissShareDlg and unconditionally by onResume.
	 */
	private boolean mIsClickState = false;
	private boolean isReg = false;
	private boolean mIsQQfirstLogin = false; 
	/**
	 * Set in onDestroy; showShareDlg checks it so a late login callback does not show the dialog
	 * on a destroyed activity.
	 */
	private boolean mIsDestory = false;
	IWXAPI api = null;
	private Dialog mAlertDlgShowOnComplete = null;  //分享奖励dialog
	private Animation mShake = null;
	private Uri mUriData = null;
	/**
	 * Volatile because the decoding thread writes it and other threads read it; it is null until
	 * the thumbnail is drawn, which is why senders check it first.
	 */
	private volatile Bitmap mBmpThunmb = null;
	/**
	 * Built once on the first WeChat moments reply in doComplete and recycled in onDestroy.
	 */
	private Bitmap mWechatThumb = null;
	private String mTokenCode = null;
	private GifDecoder mGifDecoder = null;
	private RennClient rennClient = null;
	private View.OnClickListener mAlertDlgShowOnCompletelisten = null;
	/**
	 * Set when Facebook or Twitter text matches the previous share; a Twitter error consumes it
	 * and shows the same-status message instead of the generic failure.
	 */
	private boolean mShareStatus = false;
	
	/**
	 * Created as a daemon timer, so its thread does not keep the process alive.
	 */
	private  Timer timer = new Timer(true);
	/**
	 * The task cancels itself on its first run, so each scheduling reports at most one timeout.
	 * Timer refuses to schedule the same TimerTask instance a second time, so each upload schedules a new one.
	 */
	private class TimeoutTask extends TimerTask {
		public void run() {
			if(mQzoneGifUrl == null){
				closeProgressDlg();
				showToast(R.string.alter_timeout);
			}
			cancel();
		}
	}
	
	/**
	 * Sina upload callbacks; each outcome closes the progress dialog and releases the tap lock
	 * before showing a toast, and the binary variant is ignored.
	 */
	private RequestListener mListenSina = new RequestListener() {

		//分享错误情况
		@Override
		public void onError(WeiboException err) {
			Log.d("errinshareAct", err.getStatusCode() + "");
			closeProgressDlg();
			mIsClickState = false;  //分享返回
			showShareFailed();
		}

		//分享正常完成
		@Override
		public void onComplete(String arg0) {
			Log.d(TAG, "sina Upload gif OnComplete");
			closeProgressDlg();
			mIsClickState = false;
			showShareComplete();
		}

		@Override
		public void onComplete4binary(ByteArrayOutputStream arg0) {}

		@Override
		public void onIOException(IOException arg0) {
			closeProgressDlg();
			mIsClickState = false;
			showShareFailed();
		}
		
	};
	
	// share sdk callback
	private PlatformActionListener platformlisten = new PlatformActionListener()
	{
	  @Override
	  public void onError(Platform plat, int action, Throwable t)
	  {
	   // A Twitter error right after resending identical text is reported as a duplicate status
	   // and the flag is reset; any other platform error is treated as a plain failure.
	   if (Twitter.NAME.equalsIgnoreCase(plat.getName()) && mShareStatus)
	   {
	    mShareStatus = false;
	    showShareFailedWithSameStatus();
	   }
	   else
	   {
	    Log.d(TAG, "onError " + plat.getName());
	    t.printStackTrace();
	    closeProgressDlg();
	    showShareFailed();
	   }
	  }
	  
	  // Completion from any ShareSDK platform counts as a share and can trigger a diamond reward.
	  @Override
	  public void onComplete(Platform plat, int action, HashMap<String, Object> res)
	  {
	    Log.d(TAG, "onComplete " + plat.getName() + " action(format)=" + Util.actionToString(action));
	    closeProgressDlg();
	    showShareComplete();
	  } 
	  
	  
	  // Cancelling only logs.
	  @Override
	  public void onCancel(Platform plat, int action)
	  {
	    Log.d(TAG, "onCancel " + plat.getName());
	  }
	 };
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
		
		//ShareSDK的初始化
		if (this != null)
		{
		  ShareSDK.initSDK(this);
		}
		
		setContentView(R.layout.activity_share);
		// mUriData feeds the upload and the other-apps share, while mFilePath is the local file
		// read for thumbnails and direct sends.
		Intent intent = getIntent();
		if(intent != null){
			mUriData = intent.getData();
			mFilePath = intent.getStringExtra("gifFilePath");
			mShareContent = intent.getStringExtra("giffiledesc");
			Log.d(TAG, "3333333333333 " + mShareContent);
			try {
				// The stream is opened here so a missing file is caught on this thread; decoding
				// and drawing then run on a new thread, which closes the stream.
				final InputStream is = new FileInputStream(mFilePath);
				new Thread(new Runnable() {
					public void run() {
						Bitmap temp = BitmapFactory.decodeStream(is);
						int tempW = temp.getWidth();
						int tempH = temp.getHeight();
						final int llen = 90;
						// Scales the longer side to 90 and centres the shorter one. A 300x200
						// image scales by 90/300 = 0.3 to 90x60 and shifts down (90 - 60) / 2 =
						// 15; a 200x400 image scales by 0.225 to 45x90 and shifts right 22.5. A
						// square image takes the else branch with no offset.
						Bitmap thumb = Bitmap.createBitmap(llen, llen, Bitmap.Config.ARGB_8888);
						Canvas canvas = new Canvas(thumb);
						Paint paint = new Paint();
						Matrix matrix = new Matrix();
						if(tempH > tempW){
							matrix.postScale((llen)/(float)tempH, (llen)/(float)tempH);
							matrix.postTranslate((llen - llen*(tempW/(float)tempH))/2, 0);
						}else{
							matrix.postScale((llen)/(float)tempW, (llen)/(float)tempW);
							matrix.postTranslate(0, (llen - llen*(tempH/(float)tempW))/2);
						}
						canvas.drawBitmap(temp, matrix, paint);
						// Assigned only after drawing finishes, so readers see either null or a
						// finished thumbnail.
						mBmpThunmb = thumb;
						try {
							is.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
						Log.d("mBmpThumb","decodeGifFirstFrame success");
					}
				}).start();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
	
		initControls();
		// The network tip dialog appears only while the config flag is false.
		if(!mConfig.isNetTip()) 
			showNetTipDialog();
	}
	
	/**
	 * Non-cancelable tip dialog: confirming just dismisses it, while cancelling dismisses it and
	 * closes this activity.
	 */
	private void showNetTipDialog(){
		final MainTipsDialog mTipsDialog = new MainTipsDialog(this, R.style.Theme_dialog, 2);
		mTipsDialog.setCancelable(false);
		mTipsDialog.setSureClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mTipsDialog != null) mTipsDialog.dismiss();
			}
		});
		mTipsDialog.setCancelClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mTipsDialog != null) mTipsDialog.dismiss();
				finish();
			}
		});
		mTipsDialog.setCanceledOnTouchOutside(false);
		if(mTipsDialog != null) mTipsDialog.show();
	}
		
	/**
	 * Adds the measured heights of the bottom bar and the four content sections plus 45 dp
	 * converted to pixels; at 320 dpi that extra is 320 * 45 / 160 = 90 px. If the window height
	 * is at most this sum, the bottom bar is hidden.
	 */
	private void initBottomView(){
		//判断是否要显示底部栏
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		int density = metric.densityDpi;
		int winh = metric.heightPixels;  
		//如果content高度大于winh,即不显示底部栏
		RelativeLayout bottom = (RelativeLayout)findViewById(R.id.share_rl_bottom);
		int rh0 = bottom.getHeight();
	    int rh1 = findViewById(R.id.share_rl_title).getHeight();
 	    int rh2 = findViewById(R.id.share_rl_alter_savedtogallery).getHeight();
 	    int rh3 = findViewById(R.id.share_rl_shareview).getHeight();
 	    int rh4 = findViewById(R.id.share_ll_todimond).getHeight();
		int acth = rh0 + rh1 + rh2 + rh3 + rh4 + (density * 45 / 160);
		Log.d("h--acth", winh + " " + acth);
        if(winh <= acth){
        	(bottom).setVisibility(View.GONE);
        }
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// View heights are zero before layout, so the check runs from the focus callback rather
		// than from onCreate.
		initBottomView();
	}
	
	/**
	 * One row is inflated per ShareItem in sortedValues order and tagged with its item so onClick
	 * can switch on the id; a separator follows every row except the one with id 65552.
	 */
	private void initControls() {
		mLlShare = (LinearLayout)this.findViewById(R.id.share_rl_shareview);
		for(ShareItem obj: ShareItem.sortedValues(mConfig.appContext)) {
			RelativeLayout rl = (RelativeLayout)LayoutInflater.from(mConfig.appContext).inflate(R.layout.rl_shareitem, null);
			((ImageView)rl.findViewById(R.id.rl_shareitem_img)).setBackgroundResource(obj.getIcon());
			((TextView)rl.findViewById(R.id.rl_shareitem_text)).setText(obj.getTextId());
			rl.setTag(obj);
			rl.setOnClickListener(this);
			mLlShare.addView(rl);
			if(obj.getId() != 65552){  //"其他"项后不加分隔线
				ImageView ig = (ImageView)LayoutInflater.from(mConfig.appContext).inflate(R.layout.imageline_share, null);
				mLlShare.addView(ig);
			}
		}
		mShareCount = Util.getShareCount(mConfig.appContext);
		mShake = AnimationUtils.loadAnimation(this, R.anim.shake);
		mBtnBack = (Button) findViewById(R.id.share_title_btn_back);
		// The edit dialog is built once here and reused by every service; showShareDlg refills its
		// image and text each time.
		mShareDialog = new Dialog(this,R.style.ShareDialog);
		mShareDialog.setContentView(R.layout.dialog_share_alert);
		mShareDialog.setCanceledOnTouchOutside(false);
		
		mBtnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mShareDialog.findViewById(R.id.dialog_share_alert_cancelbutton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dimissShareDlg();
			}
		});
		
		mShareDialog.findViewById(R.id.dialog_share_alert_sharebutton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getShareDlgContentAndShare();
			}
		});
		
		// Listener for the reward dialog: it releases the tap lock and closes the dialog.
		mAlertDlgShowOnCompletelisten = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mIsClickState = false;
				if(mAlertDlgShowOnComplete.isShowing() && mAlertDlgShowOnComplete != null)
					mAlertDlgShowOnComplete.dismiss();
			}
		};
		
		// Opens DiamondActivity after starting the shake animation on the tapped view.
		findViewById(R.id.share_rl_crazyemoji).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				v.startAnimation(mShake);
				Intent intent = new Intent(mConfig.appContext,DiamondActivity.class);
				startActivity(intent);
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
		// Clearing the lock here means that returning from an external app or login screen always
		// re-enables taps, whatever its callback did.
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
		// Persists the share count so rewards continue across visits, then frees the WeChat
		// thumbnail.
		if (this != null)
		{
		  ShareSDK.stopSDK(this);
		}
		Util.saveShareCount(mConfig.appContext, mShareCount);
		if(mWechatThumb!=null) mWechatThumb.recycle();
		mIsDestory = true;
		super.onDestroy();	
	}
	
	@Override
	public void onBackPressed() {
		// Dismisses the progress dialog directly, not by a posted runnable, so it is gone before
		// the activity finishes.
		if(mProgressDialog != null && mProgressDialog.isShowing()) mProgressDialog.dismiss();
		super.onBackPressed();
	}
	
	/**
	 * Records the index and locks taps before checking the network; on failure the lock is
	 * released but mClickIndex keeps the new value.
	 */
	private boolean judgeInternetAvailableWithIndex(int index){
		mIsClickState = true;
		mClickIndex = index;
		if(!Util.isNetworkAvailable(mConfig.appContext)){
			showNetErrInfo();
			mIsClickState = false;
			return false;
		}
		return true;
	}
	
	/**
	 * Each case follows one pattern: ignore the tap while locked, shake the row, check the
	 * network, then call the service's send method. The analytics event is logged even for ignored
	 * taps, and the Qzone case only logs it.
	 */
	@Override
	public void onClick(View v) {
		String shareName = null;
		ShareItem item = (ShareItem) v.getTag();
		switch (item.getId()) {
		case 65537:  // QQ
			shareName = "QQ";
			if (!mIsClickState) {
				v.startAnimation(mShake);
				if (judgeInternetAvailableWithIndex(1)){
					sendToQQ();
				}
			}
			break;
		case 65538:  // 微信好友
			shareName = "WECHAT";
			if (!mIsClickState) {
				v.startAnimation(mShake);
				if (judgeInternetAvailableWithIndex(3)) {
					sendToWechatF();
				}
			}
			break;
		case 65539:  // 微信朋友圈
			shareName = "WECHATGP";
			if (!mIsClickState) {
				v.startAnimation(mShake);
				if (judgeInternetAvailableWithIndex(4)) {
					sendToWechatFG();
				}
			}
			break;
		case 65540:  // 新浪微博
			shareName = "SINA";
			Log.d(TAG, "share_sina_Click");
			if (!mIsClickState) {
				v.startAnimation(mShake);
				if (judgeInternetAvailableWithIndex(0)) {
					sendToSina();
				}
			}
			break;
		case 65541:  // 腾讯微博
			shareName = "TCWEIBO";
			if (!mIsClickState) {
				v.startAnimation(mShake);
				if (judgeInternetAvailableWithIndex(2)) {
					sendToTcWeibo();
				}
			}
			break;
		case 65542:  // QQ空间
			shareName = "QZONE";
			break;
		case 65543:  // 人人
			shareName = "RENREN";
			if (!mIsClickState) {
				v.startAnimation(mShake);
				if (judgeInternetAvailableWithIndex(6)) {
					sendToRenRen();
				}
			}
			break;
		case 65544:  // Facebook
			shareName = "FACEBOOK";
			if (!mIsClickState) {
				v.startAnimation(mShake);
				if (judgeInternetAvailableWithIndex(7)) {
					sendtoFacebook();
				}
			}
			break;
		case 65545:  // Twitter
			shareName = "TWITTER";
			if (!mIsClickState) {
				v.startAnimation(mShake);
				if (judgeInternetAvailableWithIndex(8)) {
					sendtoTwitter();
				}
			}
			break;
		case 65552:  // 其他
			shareName = "OTHER";
			if (!mIsClickState) {
				v.startAnimation(mShake);
				mClickIndex = 5;
				showShareMore();
			}
			break;

		default:
			break;
		}
		// An id matching no case leaves shareName null, so no event is sent.
		Log.d(TAG, "shareName=" + shareName);
		if (shareName != null) {
			MobclickAgent.onEvent(mConfig.appContext, "UseShare", shareName);
		}

	}
		
	/**
	 * Uploads the local file with the edited text; both outcomes close the progress and edit
	 * dialogs, and only success counts a share.
	 */
	private void doSendToRenRen(){
		if(mFilePath != null){
			mShareutil.snsUploadPicRenren(this, new File(mFilePath), mShareContent, new RennExecutor.CallBack() {
				@Override
				public void onSuccess(RennResponse response) {
					Log.d("sendRenRen","complete");
					showShareComplete();
					closeProgressDlg();
					dimissShareDlg();
				}
				@Override
				public void onFailed(String errorCode, String errorMessage) {
					showShareErr();
					dimissShareDlg();
					closeProgressDlg();
				}
			});
		}
	}
	
	/**
	 * The client is configured once; a logged-in user goes straight to the edit dialog, otherwise
	 * a successful login opens it.
	 */
	private void sendToRenRen() {
		// 如果已经登录，则直接跳转到发布界面
		if(rennClient==null){
			rennClient = RennClient.getInstance(this);
			rennClient.init(SnsProperties.RENREN_APPID, SnsProperties.RENREN_APIKEY, SnsProperties.RENREN_SECRETKEY);
			rennClient.setScope("read_user_blog read_user_photo read_user_status read_user_album read_user_comment read_user_share publish_blog publish_share send_notification " +
					"photo_upload status_update create_album publish_comment publish_feed");
			rennClient.setTokenType("bearer");
		}
		if (rennClient.isLogin()) {
			showShareDlg();
		} else {
			// 当用户没有登录步骤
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

	/**
	 * Hands the content URI to other apps as JPEG; no tap lock is taken, and mClickIndex is set to
	 * 5 by onClick.
	 */
	private void showShareMore(){
		ShareUtils.otherShare(this,mUriData,null,Bitmap.CompressFormat.JPEG);
	}
	
	//记录点击分享对话框的分享
	private void getShareDlgContentAndShare() {
		dimissShareDlg();
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				mShareContent = ((EditText)mShareDialog.findViewById(R.id.dialog_share_alert_context)).getText().toString();
					
				// Sina, Tencent weibo and Renren get the topic string appended; QQ sends the local
				// file. Facebook and Twitter compare the text with the previous share to flag
				// repeats, then remember it. Indices 3, 4 and 5 have no branch here.
				if(mClickIndex == 0){
					showProgressDlg();
					mShareContent += getResources().getString(R.string.share_topic);
					mShareutil.snsUploadPicSina(ShareActivity.this, mShareContent, mFilePath,mListenSina);
				}
				if(mClickIndex == 1)
					doSendtoQQ(mFilePath);
				if(mClickIndex == 2)
				{
					mShareContent += getResources().getString(R.string.share_topic);
					doShareToWeibo(mFilePath, mShareContent); 
				}
				
				if(mClickIndex == 6){
					showProgressDlg();
					mShareContent += getResources().getString(R.string.share_topic);
					doSendToRenRen();
				}
					
				if(mClickIndex == 7){
					if(mShareContent == null){
						mShareContent += getResources().getString(R.string.share_topic);
					}
					if(mShareContent.equalsIgnoreCase(mShareOldContext)){
						mShareStatus = true;
					}
					mShareOldContext = mShareContent;
					doSendToFacebook();
				}
					
				if(mClickIndex == 8){
					if(mShareContent == null){
						mShareContent += getResources().getString(R.string.share_topic);
					}
					if(mShareContent.equalsIgnoreCase(mShareOldContext)){
						mShareStatus = true;
					}
					mShareOldContext = mShareContent;
					doSendToTwitter();

				}
			}
		});
		
	}
	
	/**
	 * 网络连接错误提示
	 */
	private void showNetErrInfo(){
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				ToastUtil.showShortToast(ShareActivity.this, R.string.common_network_error);
			}
		});
		
	}
	
	/**
	 * Always clears mIsClickState, even when the dialog was not showing, so callbacks use it as
	 * the release point for the tap lock.
	 */
	private void dimissShareDlg() {
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				if(mShareDialog.isShowing())
					mShareDialog.dismiss();
				mIsClickState = false;   //转换点击状态
			}
		});
		
	}
	
	/**
	 * The thumbnail may still be null while decoding runs, giving an empty image; existing text is
	 * pre-filled so a retry keeps what was typed.
	 */
	private void showShareDlg() {
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				ImageView ivThumb = (ImageView)mShareDialog.findViewById(R.id.dialog_share_alert_image);
				ivThumb.setImageBitmap(mBmpThunmb);
				if (mShareContent != null && mShareContent != "") {
					EditText edt = (EditText)mShareDialog.findViewById(R.id.dialog_share_alert_context);
					edt.setText(mShareContent);
				}
				if(!mIsDestory) mShareDialog.show();
			}
		});
		
	}


	/**
	 * Restores the QQ session saved by loginQQ. A login is started whenever the session is
	 * invalid, even when an openId is stored.
	 */
	private void sendToTcWeibo() {
		if(mTencent == null) mTencent = Tencent.createInstance(mShareutil.APP_ID_QQ, mConfig.appContext);
		String token = Util.readQQ_AccessToken(mConfig.appContext);
		String openId = Util.readQQ_OpenId(mConfig.appContext);
		String expires = Util.readQQ_Expires(mConfig.appContext);
		// Loads the session saved by loginQQ before asking whether it is still valid.
		mTencent.setAccessToken(token, expires);
		mTencent.setOpenId(openId);
		Log.d(TAG, mTencent.isSessionValid() + " " + mTencent.getOpenId());
		if (!mTencent.isSessionValid()) {
			loginQQ();
		}else{
			showShareDlg();
		}
	}
	
	/**
	 * When both arguments are null a fixed text and a file under external storage are used
	 * instead. The post uses needReAuth false, and its reply is handled in doComplete, where index
	 * 2 counts the share.
	 */
	private void doShareToWeibo(String filepath, String string){
		final String content;
		final  String sfilepath;
		if(filepath == null && string == null){
			content = "heooo";
			sfilepath = Environment.getExternalStorageDirectory().getAbsolutePath()+ "/DCIM/Camera/cat_mouse.gif";
		}else{
			content = string;
			sfilepath = filepath;
		}
		Bundle bundle = new Bundle();	
		bundle.putString("format", "json");
		bundle.putString("content", content);
		bundle.putByteArray("pic", Util.readFromFile(sfilepath,0, -1));
		mTencent.requestAsync( "t/add_pic_t", bundle, "POST", new BaseApiListener("add_pic_t", false), null); 
		showProgressDlg();
	}
	
	private void showToast(final int id){
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				ToastUtil.showShortToast(ShareActivity.this, id);
			}
		});
	}
	
	//ShareSDK分享到FB
	private void doSendToFacebook(){	
		// Posts the uploaded link with the edited text and the app name; the outcome arrives in
		// platformlisten.
		mShareutil.snsSendLinkToFaceBook(this, this.platformlisten, this.mShareContent, mQzoneGifUrl, this.getString(R.string.app_name));
	}
	
	private void doSendToTwitter(){	
		// Text and link are joined with one space, so "hi" and a link L become "hi L".
		mShareutil.snsSendLinkToTwitter(this, this.platformlisten, mShareContent + " " + mQzoneGifUrl);
	}
	//微信分享给朋友圈
	private void sendToWechatFG(){
				// Stores this activity where the WeChat callback can find it, and clears it again
				// when WeChat is not installed.
				AppConfig.share = this;  //记录回调的类
				if (!mShareutil.isWxInstalled()) {
					showToast(R.string.wx_alert_notinstall);
					mIsClickState = false;
					AppConfig.share = null;
				}else{
					// With a link already known, the page is sent with a PNG of the thumbnail;
					// otherwise the file is uploaded first and handleMessage finishes the share on
					// WECHAT_F.
					if(mQzoneGifUrl != null){
						showProgressDlg();
						if(mQzoneGifUrl != null && mQzoneGifUrl != "" && mBmpThunmb != null){
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							mBmpThunmb.compress(Bitmap.CompressFormat.PNG, 100, baos);
							mShareutil.snsUploadWebPageWechatFG(this, mQzoneGifUrl ,baos.toByteArray(), false, mShareContent);
							mIsClickState = false;
							try {
								baos.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}else {
						uploadAndRUrl(mFilePath, mShareContent);
					}
				}
			
	}
	
	//微信分享给好友
	private void sendToWechatF(){
		// Same callback registration as the moments path.
		AppConfig.share = this;  //记录回调的类
				if (!mShareutil.isWxInstalled()) {
					showToast(R.string.wx_alert_notinstall);
					mIsClickState = false;
					AppConfig.share = null;
				}else{
					// Sends the local file with a PNG of the 90x90 thumbnail. Nothing is sent
					// while the thumbnail is still being built; the tap is only released.
					if(mFilePath != null && mFilePath != "" && mBmpThunmb != null){
						showProgressDlg();
						Log.d("mBmpThunmb.getWidth,mBmpThunmb.getHeight", mBmpThunmb.getWidth() + " " + mBmpThunmb.getHeight());
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						mBmpThunmb.compress(Bitmap.CompressFormat.PNG, 100, baos);
						// Sends the local file path along with the PNG bytes of the thumbnail.
						mShareutil.snsUploadPicWeChatFriend(this, mFilePath, baos.toByteArray());
						mIsClickState = false;
						try {
							baos.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}else{
						mIsClickState = false;
					}
				}
			
	}
	
	//QZONE分享
	private void sendToQzone(){
	}
	
	//gif分享到QZone
	private void sendToQzone(String imagePath, String sharedesc){
		// Tells doComplete to take large_url from the reply as the new share link.
		mIsShareToQzone = true;
		String desc = "";
		if(sharedesc.isEmpty())sharedesc = "";
		else desc = sharedesc;
		Bundle bundle = new Bundle();
        byte[] data = null;
        // Reads the whole file, sized by File.length, into the picture field.
        data = Util.readFromFile(imagePath,0,(int)(new File(imagePath)).length());
		bundle.putByteArray("picture", data);
		// The description gets the current date appended, and the title has the form
		// IMG_<millis>.gif.
		bundle.putString("photodesc", desc + " " + (new Date()));
		bundle.putString("title", "IMG_" + System.currentTimeMillis() + ".gif");
		bundle.putString("mobile", "1");
		// Without a location fix the x and y fields are sent as empty strings; otherwise latitude
		// goes in x and longitude in y.
		Location location = Util.getLocation(ShareActivity.this);
		if(location == null){
			bundle.putString("x", "");
			bundle.putString("y", "");
		}else{
			bundle.putString("x", String.valueOf(location.getLatitude()));
			bundle.putString("y", String.valueOf(location.getLongitude()));
		}
		mTencent.requestAsync("photo/upload_pic", bundle, "POST", new BaseApiListener("upload_pic", false),null);
		showProgressDlg();
	}
	
	private void uploadAndRUrl(final String filePath, final String desc){
		new Thread(new Runnable() {
			@Override
			public void run() {
				Log.d("upload", "upload_start>>>>>>>");
				// Prepares a Looper on this worker thread, which lets code running here create a
				// Handler.
				Looper.prepare();
				dimissShareDlg();
				showProgressDlg();
				JSONObjectRet ret = new JSONObjectRet() {
					
					@Override
					public void onSuccess(JSONObject resp) {
						String hash = null;
						try {
							// hash is assigned before x:arg is read, so a reply missing x:arg
							// still yields a link.
							hash = resp.getString("hash");
							resp.getString("x:arg");
						} catch (Exception e) {
							e.printStackTrace();
						}
						Log.d("hash", "hash=" + hash);
						String url = "http://" + Util.mDomain + "/" + hash;
						if(hash != null){
							mQzoneGifUrl = url;
							// Routes by the tapped service: 1 to QQ_UPLOAD, 4 to WECHAT_F, 7 to
							// FB_UPLOAD, 8 to TW_UPLOAD; other indices only store the link.
							if(mClickIndex == 1)
								mHandler.sendEmptyMessage(QQ_UPLOAD);
							if(mClickIndex == 4)
								mHandler.sendEmptyMessage(WECHAT_F);
							if(mClickIndex == 7)
								mHandler.sendEmptyMessage(FB_UPLOAD);
							if(mClickIndex == 8)
								mHandler.sendEmptyMessage(TW_UPLOAD);
							closeProgressDlg();
						}
					}
					
					@Override
					public void onFailure(Exception ex) {
						closeProgressDlg();
						mIsClickState = false;
						showqiniuUploadErr();
						ex.printStackTrace();
					}
				};
				// The upload sends mUriData with a token parsed from Util's JSON, not the filePath
				// argument.
				String token = Util.resolveJson(Util.getJson(), "token");
				Util.doUpload(getApplicationContext(), mUriData , token, ret);
				// Starts the timeout watchdog, which looks 7000 ms after the upload has been handed off.
				timer.schedule(new TimeoutTask(), 7000, 7000);
				Log.d("upload", "upload_end>>>>>>>");
			}
		}).start();
		
	}
	
	/**
	 * The dialog is created on first use and only reshown afterwards; back can cancel it, a touch
	 * outside cannot.
	 */
	private void showProgressDlg(){
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				if(mProgressDialog == null){
					mProgressDialog = ProgressDialog.show(ShareActivity.this, "", getString(R.string.edt_dlg_wait), true, false);
					mProgressDialog.setCancelable(true);
					mProgressDialog.setCanceledOnTouchOutside(false);
				}else if(!mProgressDialog.isShowing())
					mProgressDialog.show();
			}
		});
		
	}
	
	/**
	 * Public and posted, so SDK callbacks on any thread can call it.
	 */
	public void closeProgressDlg() {
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				if(mProgressDialog != null && mProgressDialog.isShowing())
					mProgressDialog.dismiss();
			}
		});
		
	}
	
	/**
	 * Private message codes for the upload callback; only their distinct what values matter.
	 */
	private static final int WECHAT_F = 16389;
	private static final int QQ_UPLOAD = 16388;
	private static final int FB_UPLOAD = 16391;
	private static final int TW_UPLOAD = 16392;
		
	@Override
	protected void handleMessage(Message msg) {
		switch (msg.what) {
		// Shares the uploaded link to QQ, then drops any duplicate QQ_UPLOAD messages still
		// queued.
		case QQ_UPLOAD:
			if(mQzoneGifUrl != null && mQzoneGifUrl != ""){
				showProgressDlg();
				doSendtoQQ();
			}
			mHandler.removeMessages(QQ_UPLOAD);
			break;
		// Same send as the direct path in sendToWechatFG, run once the upload has produced a link.
		case WECHAT_F:
			if(mQzoneGifUrl != null && mQzoneGifUrl != "" && mBmpThunmb != null){
				Log.d("mBmpThunmb.getWidth,mBmpThunmb.getHeight", mBmpThunmb.getWidth() + " " + mBmpThunmb.getHeight() + " "+ mBmpThunmb.getRowBytes() * mBmpThunmb.getHeight());
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				mBmpThunmb.compress(Bitmap.CompressFormat.PNG, 100, baos);
				mShareutil.snsUploadWebPageWechatFG(this, mQzoneGifUrl ,baos.toByteArray(), false, mShareContent);
				mIsClickState = false;
				try {
					baos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			break;
		// Facebook and Twitter open the edit dialog here; its share button then posts the link.
		case FB_UPLOAD:
			if(mQzoneGifUrl != null && mQzoneGifUrl != ""){
				showShareDlg();
			}
			break;
		case TW_UPLOAD:
			if(mQzoneGifUrl != null && mQzoneGifUrl != ""){
				showShareDlg();
			}
			break;
		default:
			super.handleMessage(msg);
			break;
		}
	}

	/**
	 * On success the session is saved so sendToTcWeibo can restore it next time, applied to
	 * mTencent, and the edit dialog opens. A reply missing any of the three keys is only logged.
	 */
	private void loginQQ() {
		mTencent.login(this, "all", new IUiListener() {			
			@Override
			public void onError(UiError e) {
				mIsClickState = false;
			}
			@Override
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
			@Override
			public void onCancel() {
				mIsClickState = false;
			}
		});
	}
		
	/**
	 * Uses the application context; when QQ is installed the local file is sent at once, without
	 * the edit dialog.
	 */
	private void sendToQQ() {
		if(mTencent == null) mTencent = Tencent.createInstance(mShareutil.APP_ID_QQ, getApplicationContext());
		if(!Util.isMobileQQInstalled(getApplicationContext())){
			showToast(R.string.qq_alert_notinstall);
			mIsClickState = false;
		}else{
			doSendtoQQ(mFilePath);
		}
	}
	
	/**
	 * Reuses the uploaded link when one exists; otherwise it uploads first and handleMessage sends
	 * on QQ_UPLOAD.
	 */
	private void doShareToQQ() {
		String sDefaultPicturePath = Environment.getExternalStorageDirectory().getAbsolutePath()+ "/DCIM/Camera/cat_mouse.gif";
		if(mQzoneGifUrl != null && mQzoneGifUrl != ""){
			showProgressDlg();
			doSendtoQQ();
		}else{
			uploadAndRUrl(mFilePath, mShareContent);
		}
	}
		
	/**
	 * A valid stored token goes straight to the edit dialog; otherwise SSO authorization runs and
	 * AuthDialogListener opens the dialog after it.
	 */
	private void sendToSina() {
		Oauth2AccessToken accessToken = AccessTokenKeeper.readAccessToken(mConfig.appContext);
		if(accessToken.isSessionValid()){
			showShareDlg();
		}else{
			mSsoHandler = new SsoHandler(this, mShareutil.getWeibo());
			mSsoHandler.authorize(new AuthDialogListener());    //新浪授权
		}
	}
		
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both SDKs get login results only through this forwarding, and only once their objects
		// exist.
		if(mTencent != null)
			mTencent.onActivityResult(requestCode, resultCode, data);
		if(mSsoHandler != null)
        	mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * 分享错误提示，无网络
	 */
	private void showNetUnavailable(){
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				ToastUtil.showShortToast(ShareActivity.this, R.string.common_network_error);
			}
		});
		
	}
	
	/**
	 * 分享成功提示
	 */
	public void showShareComplete() {
		// Every completion raises the count; only the 1st, 5th and 10th shares grant diamonds.
		// With a balance of 50, the first share stores 150 and shows "100"; the 5th adds 200.
		// Other counts show only the toast.
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				mShareCount++;
				int count = 0;
				NoticeParams params = new NoticeParams(ShareActivity.this, NoticeConstant.DIALOG_DIAMOND_GET);
				if(mShareCount == 1 || mShareCount == 5 || mShareCount == 10){
					if(mShareCount == 1){  //第一分享送100
						params.setMessage("100");
						count = mConfig.getDiamondAccount() + 100;
					}
					if(mShareCount == 5 || mShareCount == 10){   //第5，10次分享送200
						params.setMessage("200");
						count = mConfig.getDiamondAccount() + 200;
					}
					if(count != 0)
						mConfig.setDiamondAccount(count);
					params.setCommonListener(mAlertDlgShowOnCompletelisten);
					// Kept in a field so the reward dialog's listener can dismiss it.
					mAlertDlgShowOnComplete = NoticeBox.showDialog(params);
				}
				Log.v("dljale", "???????????????????");
				ToastUtil.showShortToast(ShareActivity.this, R.string.share_sharefinished);
			}
		});
	}
	
	/*
	 * 分享失败提示
	 */
	private void showShareFailed() {
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				ToastUtil.showShortToast(ShareActivity.this, R.string.share_fail);
			}
		});
	}
	
	private void showShareFailedWithSameStatus(){
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				ToastUtil.showShortToast(ShareActivity.this, R.string.share_failwithsamestatus);
			}
		});
	}

	private void showShareErr() {
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				ToastUtil.showShortToast(ShareActivity.this, R.string.share_qq_err);
			}
		});
	}
	
	private void showqiniuUploadErr() {
		showToast(R.string.share_err);
	}
	
	private void showShareCancel() {
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				ToastUtil.showShortToast(ShareActivity.this, R.string.share_cancel);
			}
		});
	}
	
	private void showPublicFastAlert(){
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				ToastUtil.showShortToast(ShareActivity.this, R.string.public_too_fast);
			}
		});
	}
		
	private void showReqTimeOut() {
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				ToastUtil.showShortToast(ShareActivity.this, R.string.req_timeout);
			}
		});
	}
	
	private void showSaveAlter() {
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				ToastUtil.showToast(mConfig.appContext, Toast.LENGTH_LONG,R.string.sns_save_image);
			}
		});
	}
	
	/**
	 * Link share: the uploaded link serves as both the image and the target URL, with the edited
	 * text as title.
	 */
	private void doSendtoQQ(){
		Bundle bundle = new Bundle();
		bundle.putString("title", mShareContent);
		bundle.putString("imageUrl", mQzoneGifUrl);
		bundle.putString("targetUrl", mQzoneGifUrl);
		bundle.putString("summary", getResources().getString(R.string.weburl_emoji_desc));
		bundle.putString("site", getResources().getString(R.string.app_name));
		bundle.putString("appName", getResources().getString(R.string.app_name));
		mTencent.shareToQQ(this, bundle, new BaseUiListener());	
	}
	
	/**
	 * Local image share using the req_type value 5, run on a new thread; results reach
	 * BaseUiListener.
	 */
	private void doSendtoQQ(String filepath){
		final Bundle bundle = new Bundle();
		bundle.putString("imageLocalUrl",filepath);
		Log.d("doSendtoQQ", "filepath=" + filepath);
		bundle.putString("appName", getResources().getString(R.string.app_name));
		Log.d("doSendtoQQ", "app_name=" + getResources().getString(R.string.app_name));
		bundle.putInt("req_type", 5);  //纯图片分享
		Log.d("doSendtoQQ", "type=5");
		bundle.putInt("cflag", 0);
		new Thread(new Runnable() {
			public void run()
			{
				mTencent.shareToQQ(ShareActivity.this, bundle, new BaseUiListener());
			} }).start();		
	}
	
	/**
	 * Opens the edit dialog once a link exists; otherwise it uploads first and FB_UPLOAD opens the
	 * dialog.
	 */
	public void sendtoFacebook() {
		if(mQzoneGifUrl != null){
			showShareDlg();
		}else{
			uploadAndRUrl(mFilePath, mShareContent);
		}
	}
	
	/**
	 * Same flow as Facebook, finished by TW_UPLOAD.
	 */
	public void sendtoTwitter() {
		if(mQzoneGifUrl != null){
			showShareDlg();
		}else{
			uploadAndRUrl(mFilePath, mShareContent);
		}
	}
	
	/**
	 * Every outcome releases the tap lock and closes both dialogs; only onComplete counts a share.
	 */
	private class BaseUiListener implements IUiListener{
		@Override
		public void onComplete(JSONObject response) {
			mIsClickState = false;
			Log.d("sendqq","complete");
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
			Log.d("sendqq","err" + e.errorCode + " " + e.errorMessage);
		}
		@Override
		public void onCancel() {
			mIsClickState = false;
			dimissShareDlg();
			closeProgressDlg();
			Log.d("sendqq","cancel");
		}
	}
	
	/*
	 * 新浪微博授权相关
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
			// A code reply is exchanged for a token over the network on a worker thread; a reply
			// that already carries access_token is used directly.
			mTokenCode = values.getString("code");
			if(mTokenCode != null){
				Log.d(TAG, "SinaAuth complete " + mTokenCode);
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						try {
						    WeiboParameters params = new WeiboParameters();
						    params.add("client_id", mShareutil.CONSUMER_KEY_SINA);
						    params.add("client_secret", mShareutil.APP_SECRECT_SINA);
						    params.add("grant_type", "authorization_code");
						    params.add("redirect_uri", mShareutil.REDIRECT_URL);
						    params.add("code", mTokenCode);
							String result = HttpManager.openUrl("https://api.weibo.com/oauth2/access_token", "POST",params, null);
							JSONObject json;
							json = new JSONObject(result);
							String token = json.getString("access_token");
							String expires_in = json.getString("expires_in");
							Log.d("token",token + " " + expires_in);
							Oauth2AccessToken accessToken = new Oauth2AccessToken(token, expires_in);
							// A valid token is stored so the next Sina tap skips authorization; an
							// invalid one shows nothing.
							if (accessToken.isSessionValid()) {  //写入本地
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
			}else{
				String token = values.getString("access_token");
				String expires_in = values.getString("expires_in");
				Log.d("token",token + " " + expires_in);
				Oauth2AccessToken accessToken = new Oauth2AccessToken(token, expires_in);
				if (accessToken.isSessionValid()) {  //写入本地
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

	
	/**
	 * Handles Tencent API replies for the weibo post and the Qzone upload; both callers here pass
	 * needReAuth false.
	 */
	private class BaseApiListener implements IRequestListener {
		private String mScope = "all";
		private Boolean mNeedReAuth = false;

		public BaseApiListener(String scope, boolean needReAuth) {
			mScope = scope;
			mNeedReAuth = needReAuth;
		}

		@Override
		public void onComplete(org.json.JSONObject response, Object state) {
			closeProgressDlg();
			// Progress is closed before the body is parsed, so it closes even when parsing fails.
			doComplete(response, state);
		}

		protected void doComplete(org.json.JSONObject response, Object state) {
			try {
				int ret = response.getInt("ret");
				// Re-authorization runs on the UI thread and its listener ignores every outcome.
				if (ret == 100030 && mNeedReAuth) {
					Runnable r = new Runnable() {
						public void run() {
							mTencent.reAuth(ShareActivity.this, mScope,new IUiListener() {
								@Override
								public void onError(UiError e) {
								}
								@Override
								public void onComplete(JSONObject response) {
								}
								@Override
								public void onCancel() {
								}
								});
						}
					};
					ShareActivity.this.runOnUiThread(r);
				}
				// On ret 0, a Qzone upload saves large_url (optString gives an empty string when
				// it is missing); index 2 counts the share, and index 4 sends the WeChat page with
				// a 90x90 thumbnail built once from a copy of mBmpThunmb.
				if(ret == 0){
					if(mIsShareToQzone){
						mQzoneGifUrl = response.optString("large_url");
						mIsShareToQzone = false;
					}
					if(mClickIndex == 2) {
						mIsClickState = false;
						showShareComplete();
					}
					if(mClickIndex == 4 && mQzoneGifUrl != null && mQzoneGifUrl != ""){
							if(mWechatThumb == null){
								Bitmap bmp = mBmpThunmb.copy(Bitmap.Config.ARGB_8888, true);
								mWechatThumb = BitmapUtil.createBitmap(bmp, 90, 90);
								if(bmp!=null) bmp.recycle();
							}
							mShareutil.snsUploadWebPageWechatFG(ShareActivity.this,
					    mQzoneGifUrl,mWechatThumb,false);
					}
				}else{
					// A missing errcode reads as 0, so such a reply still gets its failure
					// message.
					int errcode = response.optInt("errcode");
					// ret 4 with errcode 10 shows the public_too_fast toast and ret 6 the
					// tcweibo_notopened toast; any other code is logged with msg, and the dialog
					// and tap lock are cleared before the failure toast.
					if (ret == 4 && errcode == 10) {
						showPublicFastAlert();
					}else if(ret == 6){  
						//未开通qq微博
						showToast(R.string.tcweibo_notopened);
					}else{
						// If msg is missing, the JSONException is caught below and no toast is
						// shown.
						String msg = response.getString("msg");
						Log.d("QQWeiBo","ret=" + ret + " errorcode=" + errcode + " " + msg);
						dimissShareDlg();
						mIsClickState = false;
						showShareFailed();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onIOException(IOException e, Object state) {
			// IO, URL and JSON failures only close the progress dialog; timeouts and the other
			// failures also close the edit dialog and show a toast.
			closeProgressDlg();
		}

		@Override
		public void onMalformedURLException(MalformedURLException e,
				Object state) {
			closeProgressDlg();
		}

		@Override
		public void onJSONException(JSONException e, Object state) {
			closeProgressDlg();
		}

		@Override
		public void onConnectTimeoutException(ConnectTimeoutException e,
				Object state) {
			closeProgressDlg();
			dimissShareDlg();
			showReqTimeOut();
		}

		@Override
		public void onSocketTimeoutException(SocketTimeoutException e,
				Object state) {
			closeProgressDlg();
			dimissShareDlg();
			showReqTimeOut();
		}

		@Override
		public void onUnknowException(Exception e, Object state) {
			closeProgressDlg();
			dimissShareDlg();
			showShareFailed();
		}

		@Override
		public void onHttpStatusException(HttpStatusException e, Object state) {
			closeProgressDlg();
			dimissShareDlg();
			showShareFailed();
		}

		@Override
		public void onNetworkUnavailableException(
				NetworkUnavailableException e, Object state) {
			closeProgressDlg();
			dimissShareDlg();
			showNetUnavailable();
		}

	}
}
