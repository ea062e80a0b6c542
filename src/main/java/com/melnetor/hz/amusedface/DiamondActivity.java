/*
 * Lets the user earn diamonds, an in-app count kept in mConfig. Diamonds come from sharing a
 * picture to Sina Weibo, Qzone, WeChat moments or RenRen, from following an account on Weibo, or
 * from opening a download link in the browser. A tap on a row stores the chosen channel in
 * mClickIndex and sets mIsClickState, so no second action starts until a callback,
 * hidemProgressDialog or onResume clears it. Each channel checks the network, logs in if needed
 * and uploads; the success callback posts showAlertDlgComplete, whose calDiamondCount adds the
 * reward, persists it and records first use. Per-channel first-use flags kept through Util decide
 * between the first-time bonus and the repeat reward of 25.
 */
package com.melnetor.hz.amusedface;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melnetor.hz.amusedface.applist.AppsActivity;
import com.melnetor.hz.amusedface.dialog.NoticeBox;
import com.melnetor.hz.amusedface.dialog.NoticeConstant;
import com.melnetor.hz.amusedface.dialog.NoticeParams;
import com.melnetor.util.StorageUtil;
import com.melnetor.util.ToastUtil;
import com.renn.rennsdk.RennClient;
import com.renn.rennsdk.RennExecutor;
import com.renn.rennsdk.RennResponse;
import com.sns.ShareUtil;
import com.sns.SnsProperties;
import com.sns.Util;
import com.tencent.open.HttpStatusException;
import com.tencent.open.NetworkUnavailableException;
import com.tencent.tauth.IRequestListener;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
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
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.List;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * mHandler and mConfig come from BaseActivity; UI updates requested from SDK callbacks are posted
 * through mHandler so they run on the handler's thread.
 */
public class DiamondActivity extends BaseActivity implements OnClickListener{
	private final static String TAG = "DiamondActivity";
	private SsoHandler mSsoHandler;
	private RelativeLayout mRlShareToSina = null;
	private RelativeLayout mRlShareToQzone = null;
	private RelativeLayout mRlShareToWechatFG = null;
	private RelativeLayout mRlDownYCamera = null;
	private RelativeLayout mRlAttEmojiSina = null;
	private RelativeLayout mRlApplist = null;
	private RelativeLayout mRlShareToRenRen = null;
	private Button mBtnBack = null;
	private TextView mTvDiamondCount = null;
	
	private TextView mTextSina = null;
	private TextView mTextQzone = null;
	private TextView mTextWechatFG = null;
	private TextView mTextYipai = null;
	private TextView mTextFollow = null;
	private TextView mDlgTvGetDiamondcount = null;
	private TextView mTextRenRen = null;
	
	private ShareUtil mShareutil = ShareUtil.getInstance(mConfig.appContext);
	private Tencent mTencent = Tencent.createInstance(ShareUtil.APP_ID_QQ, mConfig.appContext);
	private Dialog mProgressDialog = null;
	private Dialog mAlertDlgShowOnComplete= null;
	private AlertDialog mAlertDlg = null;
	private AlertDialog mAlertDlgShowAttOnComplete = null;
	
	private boolean mHaveAttentSinaWeibo = false;
	/**
	 * Single-action guard: set on a row tap and cleared by cancel or error callbacks,
	 * hidemProgressDialog, the completion dialogs and onResume; while it is true, taps on the
	 * share, download and follow rows are ignored.
	 */
	private boolean mIsClickState = false;
	/**
	 * Set only after loginQQ succeeds in this instance; sendtoQzone then rebuilds the session from
	 * the saved token instead of logging in again.
	 */
	private boolean mIsQQfirstLogin = false;
	/**
	 * In-memory copy of the diamond count; reloaded from mConfig in onResume and written back by
	 * calDiamondCount and onDestroy.
	 */
	private int mDiamondAccount = 0;
	/**
	 * Channel of the current action: 0 Weibo share, 1 Qzone, 2 WeChat moments, 3 download, 4 Weibo
	 * follow, 5 RenRen, and -1 until the first tap. calDiamondCount, saveFirstShareStatus,
	 * isFirstShare and the Weibo callbacks all branch on it.
	 */
	private int mClickIndex = -1;
	/**
	 * Path of the JPEG copy of the launcher icon written by initControls; it is the picture for
	 * the Weibo and RenRen uploads.
	 */
	private String mFilePath = null;
	private Animation mShake = null;
	/**
	 * Authorization code from a Weibo auth result, read by the token-exchange thread in
	 * AuthDialogListener.
	 */
	private String mTokenCode = null;
	private View.OnClickListener mAlertDlgShowOnCompletelisten = null;
	private RennClient rennClient = null;
	
	/**
	 * Reward amounts shown in the completion notice; each matches the number calDiamondCount adds
	 * at the same moment.
	 */
	private final static String ONEHUNDRED = "100";
	private final static String TWENTYFIVE = "25";
	private final static String FIFTY = "50";
	private final static String TWOHUNDRED = "200";
	
	/**
	 * Request code for the browser launch in downloadYipai; onActivityResult forwards every result
	 * to the SDK handlers whatever its code.
	 */
	private int mDownYipaiRequestCode;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_diamond);
		initControls();
	}
	
	private void initControls(){
		mShake = AnimationUtils.loadAnimation(this, R.anim.shake); 
		mTvDiamondCount = (TextView)findViewById(R.id.diamond_title_tv_text);
		mRlShareToSina = (RelativeLayout)findViewById(R.id.diamond_rl_sina);
		mRlShareToQzone = (RelativeLayout)findViewById(R.id.diamond_rl_qzone);
		mRlShareToWechatFG = (RelativeLayout)findViewById(R.id.diamond_rl_wechat_friendgroup);
		mRlShareToRenRen = (RelativeLayout)findViewById(R.id.diamond_rl_renren);
		mRlDownYCamera = (RelativeLayout)findViewById(R.id.diamond_rl_downYc);
		mRlAttEmojiSina = (RelativeLayout)findViewById(R.id.diamond_rl_attOurWeibo);
		mRlApplist = (RelativeLayout)findViewById(R.id.diamond_rl_applist);
		mBtnBack = (Button)findViewById(R.id.diamond_title_btn_back);
		mTextSina = (TextView)findViewById(R.id.text_sina);
		mTextQzone = (TextView)findViewById(R.id.text_qzone);
		mTextWechatFG = (TextView)findViewById(R.id.text_friendgroup);
		mTextRenRen = (TextView)findViewById(R.id.text_renren);
		mTextYipai = (TextView)findViewById(R.id.text_yipai);
		mTextFollow = (TextView)findViewById(R.id.text_attOurWeibo);
		// Channels already used once show +25, the repeat reward; following has no repeat reward,
		// so its label is emptied instead.
		if (!isFirstShareSina()){
			mTextSina.setText("+25");
		}
		if (!isFirstShareQzone()){
			mTextQzone.setText("+25");
		}
		if (!isFirstShareWechatFG()){
			mTextWechatFG.setText("+25");
		}
		if (!isFirstAttSina()){
			mTextFollow.setText("");
		}
		if (!isFirstDownYiP()){
			mTextYipai.setText("+25");
		}
		if (!isFirstShareRenRen()){
			mTextRenRen.setText("+25");
		}
		
		// Built once here and shown by showAlertDlgattComplete; its confirm button releases the
		// guard and shakes the count label while setting it to the updated total.
		mAlertDlgShowAttOnComplete = new AlertDialog.Builder(this)
		.setTitle(getResources().getString(R.string.share_attent))
		.setMessage(getResources().getString(R.string.share_attentfinished))// 正文
		.setIcon(R.drawable.ic_launcher)// 图标
		.setPositiveButton(getResources().getString(R.string.common_confirm),
				new DialogInterface.OnClickListener() { // 确定
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mIsClickState = false;
						mHandler.post(new Runnable() {
							public void run() {
								Animation shake = AnimationUtils.loadAnimation(DiamondActivity.this, R.anim.shake); 
								mTvDiamondCount .startAnimation(shake);
								mTvDiamondCount.setText(String.valueOf(mDiamondAccount));
							}
						});
					}
				}).create();
		
		mDiamondAccount = mConfig.getDiamondAccount();
		mTvDiamondCount.setText(String.valueOf(mDiamondAccount));
		
		mBtnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Shared by every notice from showAlertDlgComplete: it releases the guard, refreshes the
		// count label and closes the notice.
		mAlertDlgShowOnCompletelisten = new OnClickListener() {
			@Override
			public void onClick(View v) {
				mIsClickState = false;
				setTVDiamondCount();
				if(mAlertDlgShowOnComplete.isShowing() && mAlertDlgShowOnComplete!=null)
					mAlertDlgShowOnComplete.dismiss();
			}
		};
		
		mRlShareToSina.setOnClickListener(this);
		mRlShareToQzone.setOnClickListener(this);
		mRlShareToWechatFG.setOnClickListener(this);
		mRlDownYCamera.setOnClickListener(this);
		mRlAttEmojiSina.setOnClickListener(this);
		mRlApplist.setOnClickListener(this);
		mRlShareToRenRen.setOnClickListener(this);
		
		// The launcher icon is written to storage only when the file is missing, so the Weibo and
		// RenRen uploads have a file path; an open or write failure is only printed.
		mFilePath = StorageUtil.DIRECTORY+"/icon"+".jpg";
		if(!new File(mFilePath).exists()){
			byte[] buffer = Util.bmpToByteArray(
					BitmapFactory.decodeResource(getResources(),
					R.drawable.ic_launcher), true);
			try {
				FileOutputStream op = new FileOutputStream(new File(mFilePath));
				try {
					op.write(buffer);
					op.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} catch (FileNotFoundException e) {	
				e.printStackTrace();
			}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		// Reloads the count from mConfig so values saved while this screen was hidden appear, and
		// drops any wait dialog and guard left by an action interrupted by another screen.
		refreshDate();
		hidemProgressDialog();
		mIsClickState = false;
		super.onResume();
	}
	
	private void refreshDate() {
		mDiamondAccount = mConfig.getDiamondAccount();
		Log.d(TAG, "mDiamondAccount="+mDiamondAccount);
		setTVDiamondCount();
	}
	
	@Override
	public void finish() {
		super.finish();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Writes the in-memory count back to mConfig as the activity is destroyed.
		mConfig.setDiamondAccount(mDiamondAccount);
	}

	@Override
	public void onClick(View v) {
		// Each action row follows one pattern: ignore the tap while the guard is set, set the
		// guard and mClickIndex, and shake the row. It then either toasts a network error and
		// releases the guard, or starts the channel's flow, whose callbacks release the guard
		// later.
		Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake); 
		switch(v.getId()){
			case R.id.diamond_rl_sina:
				if(!mIsClickState){
					mIsClickState = true;
					mClickIndex = 0;
					v.startAnimation(shake);
					if (!Util.isNetworkAvailable(mConfig.appContext)) {
						showNetErrInfo();
						mIsClickState = false;
					}else{
						sendtoSina();
					}
				}
				break;
			case R.id.diamond_rl_qzone:
				if(!mIsClickState){
					mIsClickState = true;
					mClickIndex = 1;
					v.startAnimation(shake);
					if (!Util.isNetworkAvailable(mConfig.appContext)) {
						showNetErrInfo();
						mIsClickState = false;
					}else{
						sendtoQzone();
					}
				}
				break;
			case R.id.diamond_rl_wechat_friendgroup:
				if(!mIsClickState){
					mIsClickState = true;
					mClickIndex = 2;
					v.startAnimation(shake);
					if (!Util.isNetworkAvailable(mConfig.appContext)) {
						showNetErrInfo();
						mIsClickState = false;
					}else{
						sendtoWechatG();
					}
				}
				break;
			case R.id.diamond_rl_renren:
				if(!mIsClickState){
					mIsClickState = true;
					mClickIndex = 5;
					v.startAnimation(shake);
					if (!Util.isNetworkAvailable(mConfig.appContext)) {
						showNetErrInfo();
						mIsClickState = false;
					}else{
						sendtoRenRen();
					}
				}
				break;
			case R.id.diamond_rl_downYc:
				if(!mIsClickState){
					mIsClickState = true;
					mClickIndex = 3;
					v.startAnimation(shake);
					if (!Util.isNetworkAvailable(mConfig.appContext)) {
						showNetErrInfo();
						mIsClickState = false;
					}else{
						// The guard is released as soon as downloadYipai returns, so the row does
						// not wait for the background job.
						downloadYipai();
						mIsClickState = false;
					}
				}
				break;
			case R.id.diamond_rl_attOurWeibo:
				if(!mIsClickState){
					mIsClickState = true;
					mClickIndex = 4;
					v.startAnimation(shake);
					// Following pays only once: when the follow flag is already recorded, a toast
					// is shown and nothing is sent.
					if(!isFirstAttSina()){
						ToastUtil.showShortToast(mConfig.appContext, R.string.diamond_duplicate_download);
						mIsClickState = false;
					}else if(!Util.isNetworkAvailable(mConfig.appContext)){
						showNetErrInfo();
						mIsClickState = false;
					}else{
						attentOurSinaWeiB();
					}
				}
				break;
			case R.id.diamond_rl_applist:
				// The app list ignores the guard; it is set after launching AppsActivity, and
				// onResume clears it on return. When mConfig.isNetTip() is false, MainTipsDialog
				// asks first and only its sure button opens the list.
				if(mConfig.isNetTip()){
					mIsClickState = false;
					Intent intent = new Intent(mConfig.appContext, AppsActivity.class);
					startActivity(intent);
					mIsClickState = true;
				}else{
					showNetTipDialog();
				}
				break;
		}
	}
	
	/**
	 * Dialog that ignores back presses and outside touches; sure opens AppsActivity, and cancel
	 * only dismisses.
	 */
	private void showNetTipDialog() {
		final MainTipsDialog mTipsDialog = new MainTipsDialog(
				DiamondActivity.this, R.style.Theme_dialog,
				1);
		mTipsDialog.setCancelable(false);
		mTipsDialog.setSureClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mTipsDialog != null) {
					mTipsDialog.dismiss();
				}
				Intent intent = new Intent(mConfig.appContext, AppsActivity.class);
				startActivity(intent);
			}
		});
		mTipsDialog.setCancelClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mTipsDialog != null) {
							mTipsDialog.dismiss();
						}
					}
				});
		mTipsDialog.setCanceledOnTouchOutside(false);
		if (mTipsDialog != null) {
			mTipsDialog.show();
		}
	}

	/**
	 * Posted so SDK callback threads can call it; mDiamondAccount is read when the runnable runs,
	 * not when it is posted.
	 */
	private void setTVDiamondCount(){
		mHandler.post(new Runnable() {
			public void run() {
				mTvDiamondCount.setText(String.valueOf(mDiamondAccount));
			}
		});
	}
	
	private void showNetErrInfo(){
		mHandler.post(new Runnable() {
			public void run() {
				ToastUtil.showShortToast(DiamondActivity.this, R.string.common_network_error);
			}
		});
	}
	
	/**
	 * Besides closing the wait dialog, this releases the guard, so every failure callback that
	 * calls it re-enables the rows; both happen on the handler's thread after the post.
	 */
	public void hidemProgressDialog() {
		mHandler.post(new Runnable() {
			public void run() {
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				mIsClickState = false;
			}
		});
	}
	
	/**
	 * Uploads mFilePath with the topic text to mListenSina when the saved Weibo token is still
	 * valid. Otherwise SSO starts, and AuthDialogListener resumes the upload after login because
	 * mClickIndex is still 0; onActivityResult must forward results to mSsoHandler for that
	 * callback to arrive.
	 */
	private void sendtoSina() {
		@SuppressWarnings("unused")
		String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM/Camera/"+ "cat_meow" + ".gif";
		Oauth2AccessToken accessToken = AccessTokenKeeper
				.readAccessToken(mConfig.appContext);
		if (accessToken.isSessionValid()) {
			mShareutil.snsUploadPicSina(this,
					getResources().getString(R.string.share_sinatopic),
					mFilePath, mListenSina);
			showProgressDlg();
		} else {
			mSsoHandler = new SsoHandler(this, mShareutil.getWeibo());
			mSsoHandler.authorize(new AuthDialogListener(), null);
		}
	}
	
	/**
	 * The client is configured once per activity with app id, keys, a permission scope and bearer
	 * tokens. A logged-in client uploads at once; otherwise login starts, and the upload runs from
	 * onLoginSuccess, while a cancel only releases the guard.
	 */
	private void sendtoRenRen() {
		if(rennClient == null){
			rennClient = RennClient.getInstance(this);
			rennClient.init(SnsProperties.RENREN_APPID, SnsProperties.RENREN_APIKEY, SnsProperties.RENREN_SECRETKEY);
			rennClient.setScope("read_user_blog read_user_photo read_user_status read_user_album read_user_comment read_user_share publish_blog publish_share send_notification photo_upload status_update create_album publish_comment publish_feed");
			rennClient.setTokenType("bearer");
		}
		if (rennClient.isLogin()) {
			doSendToRenRen();
		}else{
			rennClient.setLoginListener(new RennClient.LoginListener() {
				@Override
				public void onLoginSuccess() {
					doSendToRenRen();
				}
				@Override
				public void onLoginCanceled() {
					mIsClickState = false;
				}
			});
			rennClient.login(this);
		}
	}

	/**
	 * Uploads the icon file with the topic text. Success shows the reward notice and failure shows
	 * share_err; both release the guard through hidemProgressDialog.
	 */
	private void doSendToRenRen(){
		if(mFilePath != null){
			showProgressDlg();
			mShareutil.snsUploadPicRenren(this, new File(mFilePath), getResources().getString(R.string.share_sinatopic), 
				new RennExecutor.CallBack(){
					@Override
					public void onSuccess(RennResponse arg0) {
						hidemProgressDialog();
						showAlertDlgComplete();
					}
					@Override
					public void onFailed(String arg0, String arg1) {
						hidemProgressDialog();
						showToast(R.string.share_err);
					}
					
				});
		}
	}
	
	/**
	 * Posts the launcher icon bytes to the Tencent photo/upload_pic API. The Qzone topic text is
	 * the description and the title is IMG_ plus the current millisecond time plus .jpg, so a time
	 * of 1234 gives IMG_1234.jpg. Latitude and longitude go in x and y when a location is known,
	 * and empty strings otherwise.
	 */
	private void doShareToQzone() {
		@SuppressWarnings("unused")
		String path = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/DCIM/Camera/" + "cat_mouse" + ".gif";
		String content = getResources().getString(R.string.share_qzonetopic);
		Bundle params = new Bundle();
		byte[] buff = Util.bmpToByteArray(BitmapFactory.decodeResource(
				getResources(), R.drawable.ic_launcher), true);
		params.putByteArray("picture", buff);
		params.putString("photodesc", content + " ");
		params.putString("title", "IMG_" + System.currentTimeMillis() + ".jpg");
		params.putString("mobile", "1");
		Location location = Util.getLocation(this);
		if (location == null) {
			params.putString("x", "");
			params.putString("y", "");
		} else {
			params.putString("x", location.getLatitude() + "");
			params.putString("y", location.getLongitude() + "");
		}
		// needReAuth is false, so BaseApiListener never starts a re-authorization for this
		// request; its ret of 0 triggers the reward.
		mTencent.requestAsync("photo/upload_pic", params, "POST",
				new BaseApiListener("upload_pic", false), null);

		showProgressDlg();
	}

	/**
	 * After a login in this instance, restores token, openid and expiry from the values loginQQ
	 * saved and shares if the session is valid. Before that, it logs in only when the session is
	 * invalid and no openid is set, and loginQQ then shares on success.
	 */
	private void sendtoQzone() {
		if (mIsQQfirstLogin) {
			String token = Util.readQQ_AccessToken(mConfig.appContext);
			String openId = Util.readQQ_OpenId(mConfig.appContext);
			String expires = Util.readQQ_Expires(mConfig.appContext);
			
			mTencent.setAccessToken(token, expires);
			mTencent.setOpenId(openId);
			if (mTencent.isSessionValid()) {
				doShareToQzone();
			}
		} else {
			Log.d(TAG, mTencent.isSessionValid()+" "+mTencent.getOpenId());
			if (!mTencent.isSessionValid() && mTencent.getOpenId() == null) {
				loginQQ();
			}
		}
	}
	
	/**
	 * Requests all scopes. On success the token, openid and expiry are saved through Util, applied
	 * to mTencent, the flag is set and the share starts. A response lacking any of the three keys
	 * is printed and no share follows; error and cancel release the guard.
	 */
	private void loginQQ() {	
		mTencent.login(this, "all", new IUiListener() {
			@Override
			public void onError(UiError arg0) {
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
					doShareToQzone();
						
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
	 * Creates the indeterminate, non-cancelable wait dialog on first use and shows the same
	 * instance again afterwards; it is posted because callers include background threads such as
	 * the Weibo token exchange.
	 */
	private void showProgressDlg(){
		mHandler.post(new Runnable() {
			public void run() {
				if (mProgressDialog == null) {
					mProgressDialog = ProgressDialog.show(
							DiamondActivity.this, "",
							getString(R.string.edt_dlg_wait), true, false);
				} else if (!mProgressDialog.isShowing()) {
					mProgressDialog.show();
				}
			}
		});
	}
	
	/**
	 * id is final so the posted runnable can read it.
	 */
	private void showToast(final int id){
		mHandler.post(new Runnable() {
			public void run() {
				ToastUtil.showShortToast(DiamondActivity.this, id);
			}
		});
	}
	
	/**
	 * Publishes this activity through AppConfig.diamond. No reward is granted in this method. The
	 * guard is cleared when the upload call returns true; when it returns false the progress dialog
	 * is hidden, which also clears it.
	 */
	private void sendtoWechatG(){	
		AppConfig.diamond = DiamondActivity.this;
		Bitmap temp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
		if(!mShareutil.isWxInstalled()){
			showToast(R.string.wx_alert_notinstall);
			mIsClickState = false;
		}else{
			showProgressDlg();
			if(mShareutil.snsUploadWebPageWechatFG(this, getResources().getString(R.string.weburl_emoji), temp, true)){
				mIsClickState = false;
			}else{
				hidemProgressDialog();
			}
		}
	}
	
	/**
	 * Runs inside startBackgroundJob with the wait message. It resolves redirects of the download
	 * URL, opens the final URL in a browser, then shows the reward notice.
	 */
	private void downloadYipai(){
		com.melnetor.util.Util.startBackgroundJob(this, null, getString(R.string.edt_dlg_wait), new Runnable() {
			
			@Override
			public void run() {
				String strUrl = "http://www.download.example:9978/resource/download/ZM3Ld5TjQS9/?source=CrazyEmoji";
				// 300 only forces the first pass of the loop; every 3xx answer loops again. For
				// example, if the first URL answers 302 pointing to a second URL that answers 200,
				// strUrl ends as that second URL.
				int httpCode = 300;
				HttpURLConnection urlConn = null;
				try {
				// follow redirects by hand until a non-3xx response
				while ((httpCode/100)==3){
					URL url = new URL(strUrl);
					urlConn =(HttpURLConnection) url.openConnection();
					// Connect timeout of 5000 ms per hop. Any exception aborts without opening the
					// browser or granting a reward, including a timeout or a missing Location
					// header that makes new URL fail.
					urlConn.setConnectTimeout(5000);
					urlConn.setInstanceFollowRedirects(false);
					urlConn.connect();
					httpCode = urlConn.getResponseCode();
					if((httpCode/100)==3){
						strUrl = urlConn.getHeaderField("Location");
						urlConn.disconnect();
					}else
						break;
				}} catch (Exception e) {
					e.printStackTrace();
					return;
				} finally {
					// Closes the connection that ended the loop.
					if (urlConn != null)
						urlConn.disconnect();
				}

				Uri uri = Uri.parse(strUrl);
				Intent it  = new Intent(Intent.ACTION_VIEW,uri);
				// Targets the stock browser by class name; if that launch throws, a plain
				// ACTION_VIEW intent lets the system pick a viewer.
				it.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
				mDownYipaiRequestCode = 10086;
				try{
					startActivityForResult(it, mDownYipaiRequestCode);
				}catch(Exception e){
					Intent it1  = new Intent(Intent.ACTION_VIEW,uri);
					startActivityForResult(it1, mDownYipaiRequestCode);
				}
				// Reached only after a resolved URL was launched; mClickIndex is 3 here, so
				// calDiamondCount pays 200 the first time and 25 afterwards.
				showAlertDlgComplete();
			}
		},mHandler );
	}
	
	@SuppressWarnings("unused")
	private boolean isYipaiInstalled(){
		List<PackageInfo>packages = getPackageManager().getInstalledPackages(0);
		boolean isInstalled = false;
		for(int i = 0;i<packages.size();i++){
			PackageInfo packageInfo = packages.get(i);
			if(packageInfo.packageName.equals("com.thundersoft.hz.selfportrait")){
				isInstalled = true;
				break;
			}
		}
		return isInstalled;
	}
	
	/**
	 * Same token check as sendtoSina, but sends the follow request; without a valid token, SSO
	 * runs and AuthDialogListener sends the follow because mClickIndex is 4.
	 */
	private void attentOurSinaWeiB(){
		 Oauth2AccessToken accessToken = AccessTokenKeeper.readAccessToken(mConfig.appContext);
		 if(accessToken.isSessionValid()){
			 mShareutil.snsAttEmojiSinaWeibo(this, mListenSina);
			 showProgressDlg();
		 }else{
			 mSsoHandler = new SsoHandler(this, mShareutil.getWeibo());
			 mSsoHandler.authorize (new AuthDialogListener());
		 }
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (mSsoHandler != null) {
			mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
		if (mTencent != null){
			mTencent.onActivityResult(requestCode, resultCode, data);
		} 
	}
	
	public void showAlertDlg() {
		mHandler.post(new Runnable() {
			public void run() {
				mAlertDlg.show();
			}
		});
	}
	
	/**
	 * The reward is computed inside the posted runnable, so calDiamondCount and the notice both
	 * run on the handler's thread; each call adds one reward for the current mClickIndex.
	 */
	public void showAlertDlgComplete() {
		mHandler.post(new Runnable() {
			public void run() {
				NoticeParams params = new NoticeParams(DiamondActivity.this, NoticeConstant.DIALOG_DIAMOND_GET);  
				params.setMessage(calDiamondCount());
				params.setCommonListener(mAlertDlgShowOnCompletelisten);

				mAlertDlgShowOnComplete = NoticeBox.showDialog(params);
		
			}
		});
	}		
	
	/**
	 * Adds the reward for mClickIndex, persists the total and returns the amount text. Shares (0,
	 * 1, 2, 5) and -1 pay 100 the first time, then 25; the download (3) pays 200, then 25; the
	 * follow (4) always pays 100 and records the follow. Example: from a total of 40, a first
	 * Qzone share gives 140 and "100", and the next gives 165 and "25".
	 */
	private String calDiamondCount(){
		String diamondCount = null;
		switch(mClickIndex){
			default:
				if(isFirstShare()){
					mDiamondAccount += 100;
					diamondCount = ONEHUNDRED;
					saveFirstShareStatus();
				}else{
					mDiamondAccount +=25;
					diamondCount = TWENTYFIVE;
				}
				break;
			case 3:
				if(isFirstShare()){
					mDiamondAccount += 200;
					diamondCount = TWOHUNDRED;
					saveFirstShareStatus();
				}else{
					mDiamondAccount +=25;
					diamondCount = TWENTYFIVE;
				}
				break;
			case 4:
				mDiamondAccount +=100;
				diamondCount = ONEHUNDRED;
				saveFirstShareStatus();
				// Empties the follow label, matching initControls, which leaves it empty once
				// following is recorded.
				mTextFollow.setText("");
		}
		// The total is saved on every reward, not only in onDestroy.
		mConfig.setDiamondAccount(mDiamondAccount);
		return diamondCount;
	}
	
	/**
	 * Records first use of the current channel under its Util key and switches that row's label to
	 * +25 with a shake; index 4 uses the separate follow flag and changes no label here.
	 */
	private void saveFirstShareStatus(){
		if(mClickIndex == 0){
			Util.saveFirstShareStatus(mConfig.appContext, "firstsharetosina");
			mTextSina.startAnimation(mShake);
			mTextSina.setText("+25");
		}
		if(mClickIndex == 1){
			Util.saveFirstShareStatus(mConfig.appContext, "firstsharetoqzone");
			mTextQzone.startAnimation(mShake);
			mTextQzone.setText("+25");
		}
		if(mClickIndex == 2){
			Util.saveFirstShareStatus(mConfig.appContext, "firstsharetowechatfriendg");
			mTextWechatFG.startAnimation(mShake);
			mTextWechatFG.setText("+25");
		}
		if(mClickIndex == 3){
			Util.saveFirstShareStatus(mConfig.appContext, "firstdown");
			mTextYipai.startAnimation(mShake);
			mTextYipai.setText("+25");
		}
		if(mClickIndex == 4){
			Util.saveFirstAttStatus(mConfig.appContext);
		}
		if(mClickIndex == 5){
			Util.saveFirstShareStatus(mConfig.appContext, "firstsharetorenren");
			mTextRenRen.startAnimation(mShake);
			mTextRenRen.setText("+25");
		}
	}
	
	/**
	 * Reads the first-use flag for mClickIndex; index 4 or -1 has no share flag and yields true.
	 */
	private boolean isFirstShare(){
		boolean isFirstShare = true;
		if (mClickIndex == 0){
			isFirstShare = isFirstShareSina();
		}else if (mClickIndex == 1){
			isFirstShare = isFirstShareQzone();
		}else if (mClickIndex == 2){
			isFirstShare = isFirstShareWechatFG();
		}else if (mClickIndex == 3){
			isFirstShare = isFirstDownYiP();
		}else if (mClickIndex == 5){
			isFirstShare = isFirstShareRenRen();
		}
		return isFirstShare;
	}
	
	private boolean isFirstShareRenRen(){
		return Util.getFirstShareStatus(mConfig.appContext, "firstsharetorenren");
	}
	
	private boolean isFirstDownYiP(){
		return Util.getFirstShareStatus(mConfig.appContext, "firstdown");
	}
	
	private boolean isFirstAttSina(){
		return Util.getFirstAttStatus(mConfig.appContext);
	}
	
	private boolean isFirstShareSina(){
		return Util.getFirstShareStatus(mConfig.appContext, "firstsharetosina");
	}
	
	private boolean isFirstShareQzone(){
		return Util.getFirstShareStatus(mConfig.appContext, "firstsharetoqzone");
	}
	
	private boolean isFirstShareWechatFG() {
		return Util.getFirstShareStatus(mConfig.appContext, "firstsharetowechatfriendg");
	}
	
	/**
	 * Shows the follow dialog, then adds the reward; the amount follows mClickIndex when the
	 * runnable runs, which gives 100 for index 4.
	 */
	public void showAlertDlgattComplete() {
		mHandler.post(new Runnable() {
			public void run() {
				mAlertDlgShowAttOnComplete.show();
				calDiamondCount();
			}
		});
	}
	
	/**
	 * These toast helpers are posted, so they can be called off the handler's thread.
	 */
	public void showToastHasAtt() {
		mHandler.post(new Runnable() {
			public void run() {
				ToastUtil.showShortToast(DiamondActivity.this,
						R.string.diamond_duplicate_download);
			}
		});
	}
	
	public void showToastAuthDeny() {
		mHandler.post(new Runnable() {
			public void run() {
				ToastUtil.showShortToast(DiamondActivity.this,
						R.string.errcode_deny);
			}
		});
	}
	
	public void showToastUnknow() {
		mHandler.post(new Runnable() {
			public void run() {
				ToastUtil.showShortToast(DiamondActivity.this,
						R.string.errcode_unknow);
			}
		});
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Heights read here come from layout, which has run by the time the window has focus; in
		// onCreate they would still be 0.
		DisplayMetrics metric = new DisplayMetrics();   
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		RelativeLayout title = (RelativeLayout)findViewById(R.id.diamond_rl_title);
		RelativeLayout body =(RelativeLayout)findViewById(R.id.relativelayout);
		RelativeLayout bottom =(RelativeLayout)findViewById(R.id.diamond_rl_bottom);
		// densityDpi*30/160 turns 30dp into pixels, so 320 dpi gives 60 px. With a title of 100, a
		// body of 1100 and a bottom of 120 px the sum is 1380, which exceeds a 1280 px window, so
		// the bar is hidden.
		int density = metric.densityDpi;
		int windowHeight = metric.heightPixels;
		// hide the bottom bar when the content plus a 30dp margin does not fit the screen
		int actH = title.getHeight()+body.getHeight()+bottom.getHeight()+density*30/160;
		if(actH > windowHeight){
			((RelativeLayout)findViewById(R.id.diamond_rl_bottom)).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Completes Weibo SSO and resumes the action chosen by mClickIndex: 0 uploads the picture and
	 * 4 sends the follow. Exception, error and cancel only release the guard.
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
			// A bundle with a code needs a blocking exchange with the server, so it runs on a new
			// thread; a bundle without one already carries the token.
			mTokenCode = values.getString("code");
			if (mTokenCode != null) {
				Log.d(TAG, "SinaAuth complete");
				Thread thread = new Thread(new Runnable() {
					
					@Override
					public void run() {
						try {
							WeiboParameters params = new WeiboParameters();
							params.add("client_id", ShareUtil.CONSUMER_KEY_SINA);
							params.add("client_secret", ShareUtil.APP_SECRECT_SINA);
							params.add("grant_type", "authorization_code");
							params.add("redirect_uri", ShareUtil.REDIRECT_URL);
							params.add("code", mTokenCode);
							// POST to the Weibo OAuth2 token endpoint with the app credentials and
							// the received code; the JSON answer supplies access_token and
							// expires_in.
							String result = HttpManager.openUrl("https://api.weibo.com/oauth2/access_token", "POST", params, null);
						
							JSONObject json = new JSONObject(result);
							String token = json.getString("access_token");
							String expires_in = json.getString("expires_in");
							Oauth2AccessToken accessToken = new Oauth2AccessToken(token,expires_in);
							// Only a valid token is saved and acted on; an invalid one is dropped
							// without a message.
							if(accessToken.isSessionValid()){
								AccessTokenKeeper.keepAccessToken(mConfig.appContext, accessToken);
								Log.d(TAG, "SinaAuth complete");
								if(mClickIndex == 0){
									mShareutil.snsUploadPicSina(DiamondActivity.this,
											getResources().getString(R.string.share_sinatopic),
											mFilePath, mListenSina);
								}
								if(mClickIndex == 4){
									mShareutil.snsAttEmojiSinaWeibo(DiamondActivity.this, mListenSina);	
								}
								// The wait dialog is shown after the request starts; mListenSina
								// hides it when the answer arrives.
								showProgressDlg();
							}
						
						} catch (WeiboException e) {
							// Exchange failures hide any dialog, release the guard and report
							// share_err.
							e.printStackTrace();
							hidemProgressDialog();
							showToast(R.string.share_err);
						} catch (JSONException e) {
							e.printStackTrace();
							hidemProgressDialog();
							showToast(R.string.share_err);
						}
					}
				});
				thread.start();
			} else {
				// The token arrives directly in the bundle; the same save-and-resume steps run on
				// this callback's own thread.
				String token = values.getString("access_token");
				String expires_in = values.getString("expires_in");
				Oauth2AccessToken accessToken = new Oauth2AccessToken(token,expires_in);
				if(accessToken.isSessionValid()){
					AccessTokenKeeper.keepAccessToken(mConfig.appContext, accessToken);
					Log.d(TAG, "SinaAuth complete");
					if(mClickIndex == 0){
						mShareutil.snsUploadPicSina(DiamondActivity.this,
								getResources().getString(R.string.share_sinatopic),
								mFilePath, mListenSina);
					}
					if(mClickIndex == 4){
						mShareutil.snsAttEmojiSinaWeibo(DiamondActivity.this, mListenSina);	
					}
					showProgressDlg();
				}
			}
		}

		@Override
		public void onCancel() {
			mIsClickState = false;
		}
	}
	
	
	/**
	 * Handles answers to both the Weibo upload (index 0) and the follow request (index 4).
	 */
	private RequestListener mListenSina = new RequestListener() {

		@Override
		public void onIOException(IOException arg0) {
			hidemProgressDialog();
		}

		@Override
		public void onError(WeiboException e) {
			e.printStackTrace();
			Log.d("SINAERR", ("ERRCODE="+e.getStatusCode()));
			hidemProgressDialog();
			// Status 400 or 40303 shows the reward notice, paid by mClickIndex, while no follow is
			// recorded; once one is, it shows the already-done toast. Other errors toast
			// share_err, with attent_err first for a follow.
			if (e.getStatusCode() == 400 || e.getStatusCode() == 40303) {
				if (isFirstAttSina()) {
					showAlertDlgComplete();
				}else 
					showToastHasAtt();
			}else {
				if (mClickIndex == 4) showToast(R.string.attent_err);
				showToast(R.string.share_err);
			}
		}

		@Override
		public void onComplete4binary(ByteArrayOutputStream arg0) {
		}

		@Override
		public void onComplete(String arg0) {
			Log.d(TAG, "sina Upload gif or attent sinaweibo  OnComplete  |"+arg0);
			hidemProgressDialog();
			// Only indices 0 and 4 send requests with this listener, and both branches show the
			// reward notice.
			switch (mClickIndex) {
				case 0:
					showAlertDlgComplete();
					break;
				case 4:
					showAlertDlgComplete();
					break;
			}
			mIsClickState = false;
		}
		
	};
	
	
	
	
	/**
	 * Tencent API callback for the Qzone upload. Every path hides the wait dialog and so releases
	 * the guard, and only a JSON answer with ret 0 grants the reward.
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
			hidemProgressDialog();
			doComplete(response, state);
		}

		/**
		 * Reads ret from the answer: 100030 starts reAuth on the UI thread when needReAuth was
		 * set, with a listener that does nothing, and 0 shows the reward notice. A missing ret is
		 * printed and no reward follows.
		 */
		protected void doComplete(JSONObject response, Object state) {
			try {
				int ret = response.getInt("ret");
				if (ret == 100030 && mNeedReAuth) {
					Runnable r = new Runnable() {
						public void run() {
							mTencent.reAuth(DiamondActivity.this, mScope,
									new IUiListener() {
										@Override
										public void onComplete(JSONObject arg0) {}
										@Override
										public void onError(UiError arg0) {}
										@Override
										public void onCancel() {}
									});
						}
					};
					DiamondActivity.this.runOnUiThread(r);
				}
				if(ret == 0){

					showAlertDlgComplete();
					mIsClickState = false;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onIOException(IOException e, Object state) {
			hidemProgressDialog();
		}

		@Override
		public void onMalformedURLException(MalformedURLException e,
				Object state) {
			hidemProgressDialog();
		}

		@Override
		public void onJSONException(JSONException e, Object state) {
			hidemProgressDialog();
		}

		@Override
		public void onConnectTimeoutException(ConnectTimeoutException arg0,
				Object arg1) {
			hidemProgressDialog();
		}

		@Override
		public void onSocketTimeoutException(SocketTimeoutException arg0,
				Object arg1) {
			hidemProgressDialog();
		}

		@Override
		public void onUnknowException(Exception arg0, Object arg1) {
			hidemProgressDialog();
		}

		@Override
		public void onHttpStatusException(HttpStatusException arg0, Object arg1) {
			hidemProgressDialog();
		}

		@Override
		public void onNetworkUnavailableException(
				NetworkUnavailableException arg0, Object arg1) {
			hidemProgressDialog();
		}
	}
	
	
}
