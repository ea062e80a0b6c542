/*
 * Runs the home screen: each logo tap launches the camera, gallery, store, settings, face-warp,
 * event or diamond screen and logs the tap to MobclickAgent under "HomeClick". mBtnClickable gates
 * taps: branches that leave the screen clear it and onResume sets it again, so taps made before
 * returning are dropped. The first load credits a diamond bonus and shows a notice. onResume
 * fetches update info into the shared config, and onBackPressed checks it to offer an update
 * before exiting. The logo animation starts in onResume and stops in onPause unless the locale
 * locked that entry.
 */
package com.melnetor.hz.amusedface;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melnetor.emoji.EmojiDataSource;
import com.melnetor.face.clapack.EventWebActivity;
import com.melnetor.facewarp.FaceWarpOriginalActivity;
import com.melnetor.hz.amusedface.dialog.NoticeBox;
import com.melnetor.hz.amusedface.dialog.NoticeConstant;
import com.melnetor.hz.amusedface.dialog.NoticeParams;
import com.melnetor.hz.amusedface.setting.SettingActivity;
import com.melnetor.store.ResourceDownloadService;
import com.melnetor.store.StoreMainActivity;
import com.melnetor.util.CompatibilityUtil;
import com.melnetor.util.LogUtil;
import com.melnetor.util.ManifestUtil;
import com.melnetor.util.SoundUtil;
import com.melnetor.util.ToastUtil;
import com.sns.Util;
import com.umeng.analytics.MobclickAgent;

import java.util.Locale;

public class MainActivity extends BaseActivity implements View.OnClickListener{

    public static final String TAG = "MainActivity";
    /**
     * Key handed to mConfig.isFirstLoad in onCreate to decide whether the one-time diamond bonus
     * is granted.
     */
    private static final String appfirstload = "FIRSTLOAD";

    private Dialog                          mUpdateDialog                   = null;
    private Dialog                          mGetDiamondDlg                  = null;
    private Dialog                          mAlertDlgShowOnComplete         = null;
    private boolean                         mBtnClickable                   = true;
    /**
     * Set once in onCreate from the locale; when true the lock logo gets no click listener and
     * onResume and onPause skip the animation.
     */
    private boolean                         mLockYMB                        = false;
    private TextView                        mDlgTvGetDiamondcount           = null;
    /**
     * Passed to the notice built in showAlertDlgComplete; it dismisses whatever dialog
     * mAlertDlgShowOnComplete holds at tap time.
     */
    private View.OnClickListener            mAlertDlgShowOnCompletelisten   = null;

    private ImageView animImage;
    private ImageView mIvlock_zi;

    private MainTipsDialog mDialog = null;
    /**
     * Written by addDiamond and read later by the posted runnable in showAlertDlgComplete, so the
     * notice shows the amount just credited.
     */
    private String mDiamondCountDlgText = null;

    /**
     * Non-null only between a start request and the next stop; controlCallAnimation relies on this
     * to avoid starting twice.
     */
    private AnimationDrawable animationDrawable = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // Init control.
        findViewById(R.id.record_logo).setOnClickListener(this);
        findViewById(R.id.book_logo).setOnClickListener(this);
        findViewById(R.id.store_logo).setOnClickListener(this);
        findViewById(R.id.btn_setting).setOnClickListener(this);

        //新动画运行	
        animImage = (ImageView)findViewById(R.id.lock_logo);
        // Must stay an animation-list resource, because controlCallAnimation casts getBackground()
        // to AnimationDrawable.
        animImage.setBackgroundResource(R.anim.main_warp_logo_anim);
        mIvlock_zi = (ImageView)findViewById(R.id.lock_zi);

        // Lock the face warp entry for non-Chinese locales
        Locale current = getResources().getConfiguration().locale;
        // Locale.equals compares every field, so zh_CN unlocks the entry while zh_TW or en_US lock
        // it.
        mLockYMB = !current.equals(Locale.CHINA);
        if (mLockYMB) {
            // Disabled and given no listener, so taps on the locked logo never reach onClick.
            animImage.setEnabled(false);
            animImage.setImageResource(R.drawable.lock);
            mIvlock_zi.setImageResource(R.drawable.lock_zi);
        }
        else {
            animImage.setOnClickListener(MainActivity.this);
        }

        //添加获钻成功以后的提示框代码
        mAlertDlgShowOnCompletelisten = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mAlertDlgShowOnComplete.isShowing() && mAlertDlgShowOnComplete != null)
                    mAlertDlgShowOnComplete.dismiss();
            }
        };
        
        findViewById(R.id.btn_diamond).setOnClickListener(this);
        // This dialog is replaced by the one NoticeBox returns once showAlertDlgComplete runs.
        mAlertDlgShowOnComplete		= new Dialog(this, R.style.Theme_dialog);
        mAlertDlgShowOnComplete.setContentView(R.layout.dialog_diamond);
        mDlgTvGetDiamondcount = (TextView)mAlertDlgShowOnComplete.findViewById(R.id.dialog_diamond_ll_center_tv);
        mAlertDlgShowOnComplete.findViewById(R.id.dialog_diamond_img_sure).setOnClickListener(this);
        mAlertDlgShowOnComplete.findViewById(R.id.dialog_diamond_img_close).setOnClickListener(this);
        
        // The bonus is 500 for the channel "CHL_360A", compared ignoring case, and 300 otherwise.
        // addDiamond must run first because the notice text comes from mDiamondCountDlgText.
        if (mConfig.isFirstLoad(appfirstload)) {
        	if (CompatibilityUtil.getUMengChannel(getApplicationContext()).equalsIgnoreCase("CHL_360A")) {
        		addDiamond(500);
        	} else {
        		addDiamond(300); 
        	}
        	
        	showAlertDlgComplete();
        }
    }

    /**
     * style selects the tip list shown by MainTipsDialog. For -1 the buttons only record the
     * network-tip choice (sure stores true, cancel stores false); for any other style sure opens
     * the store. The dialog closes only through its two buttons.
     */
    private void topDlgDelConfirm(int style) {
        mDialog = new MainTipsDialog(this, R.style.Theme_dialog, style);
        mDialog.setCancelable(false);
        mDialog.setSureClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                closeTipDialog();
                if (style == -1) {
                    mConfig.setNetTip(true);
                } else {
                    onBtnToStore();
                }
            }
        });

        mDialog.setCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeTipDialog();
                if (style == -1)
                    mConfig.setNetTip(false);
            }
        });

        mDialog.setCanceledOnTouchOutside(false);

        if (mDialog != null) {
            mDialog.show();
        }
    }
    
    
    /**
     * Clears the field after dismissing, so later calls and onClick's gallery-sure case see no
     * dialog.
     */
    private void closeTipDialog() {
        if(mDialog != null) {
            mDialog.dismiss();
            mDialog = null ;
        }
    }

    /**
     * Posting to mHandler defers creation to the handler's queue; the field then holds the dialog
     * NoticeBox returns.
     */
    public void showAlertDlgComplete() {

        mHandler.post(new Runnable() {
            public void run() {
                NoticeParams params = new NoticeParams(MainActivity.this, NoticeConstant.DIALOG_DIAMOND_GET);
                params.setMessage(mDiamondCountDlgText);
                params.setCommonListener(mAlertDlgShowOnCompletelisten);
                mAlertDlgShowOnComplete = NoticeBox.showDialog(params);
            }
        });
    }
    
    /**
     * Adds mCount to the stored balance and keeps the added amount as text for the notice; e.g.
     * 120 stored plus 300 saves 420 and the text "300".
     */
    private void addDiamond(int mCount) 
    {
    	int tempCount = mConfig.getDiamondAccount() + mCount;
    	
    	mConfig.setDiamondAccount(tempCount);
    	
    	mDiamondCountDlgText = String.valueOf(mCount);
    }

    /**
     * Both buttons only dismiss; nothing here changes the balance.
     */
    private void showGetDiamondDialog() {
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
    public void onClick(View v) {

        String clickName = null;

        // While this is false every tap is dropped, analytics included, until onResume sets it
        // true.
        if (mBtnClickable) {
            switch (v.getId()) {
                // Closes the tip dialog without blocking further taps.
                case R.id.dlg_gallery_img_sure:
                    clickName = "Gallery";
                    if (mDialog != null) {
                        mDialog.dismiss();
                        mDialog = null ;
                    }
                    break;

                case R.id.record_logo: {
                    mBtnClickable = false;
                    clickName = "record";
                    onBtnToCamera();
                }
                break;

                case R.id.book_logo: {
                    mBtnClickable = false;
                    clickName = "Gallery";
                    onBtnToGallery();
                }
                break;

                case R.id.store_logo: {
                    clickName = "store";
                    // Once the network tip was accepted the store opens directly. Otherwise the
                    // style-3 tip dialog appears, its sure button opens the store, and taps stay
                    // enabled meanwhile.
                    if (mConfig.isNetTip()) {
                        mBtnClickable = false;
                        onBtnToStore();
                    } else {
                        topDlgDelConfirm(3);
                    }
                }
                break;

                case R.id.lock_logo: {
                    clickName = "FortuneTeller";
                    // Without a network only a toast appears and taps stay enabled.
                    if(Util.isNetWork(this)) {
                        mBtnClickable = false;
                        onBtnToLock();
                    } else {
                        ToastUtil.showToast(this, Toast.LENGTH_LONG, R.string.clapack_network);
                    }
                }
                break;

                case R.id.btn_setting:
                    clickName = "Setting";
                    mBtnClickable = false;
                    onBtnToSetting();
                    break;

                case R.id.data_logo:
                    clickName = "Event";
                    if(!Util.isNetWork(this)) {
                        ToastUtil.showShortToast(this, R.string.common_network_error);
                    } else {
                        mBtnClickable = false;
                        Intent i = new Intent(mConfig.appContext, EventWebActivity.class);
                        startActivity(i);
                    }
                    break;

                // Opens the diamond screen without clearing mBtnClickable.
                case R.id.btn_diamond: {
                    clickName = "Diamond";
                    Intent intent = new Intent(mConfig.appContext, DiamondActivity.class);
                    startActivity(intent);
                }
                break;

                default:
                    break;
            }

            // Only ids matched by a case set clickName, so taps that reach default are not logged.
            if (clickName != null) {
                MobclickAgent.onEvent(mConfig.appContext, "HomeClick", clickName);
            }
        }
    }

    private void onBtnToLock(){
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), FaceWarpOriginalActivity.class);
        startActivity(intent);
    }
    
    private void onBtnToSetting(){
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), SettingActivity.class);
        startActivity(intent);
    }

    private void onBtnToCamera() {
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), CameraActivity.class);
        startActivity(intent);
    }

    private void onBtnToGallery() {
        Intent intent = new Intent(this, GalleryActivity.class);
        startActivity(intent);
    }

    private void onBtnToStore() {
        Intent intent = new Intent(this, StoreMainActivity.class);
        startActivity(intent);
    }

    @Override
    public void onBackPressed(){
        // The update dialog is offered at most once: after showUpdateDialog sets mUpdateDialog,
        // the next back press takes the else branch and finishes. Every exit path clears
        // mIsFromWx.
        if(mConfig.mUpdateinfo != null && mUpdateDialog == null) {
            // e.g. installed code 12 against server code 13 shows the dialog; 13 against 13
            // finishes at once.
            if(ManifestUtil.getVersionCode(this) < mConfig.mUpdateinfo.versionCode) {   // current version not latest
                showUpdateDialog();
            } else {
                Log.d(TAG, "onBack1111111111111");
                mConfig.mIsFromWx = false;
                finish();
            }
        } else {
            Log.d(TAG, "onBack222222222222");
            mConfig.mIsFromWx = false;
            finish();
        }
    }

    @Override
    protected void  onDestroy() {
        // Releases process-wide singletons (emoji data, sound, download service) before the base
        // teardown.
        EmojiDataSource.getInstance().uninitialize();
        SoundUtil.destoryInstance();
        ResourceDownloadService.getInstance().stop();
        super.onDestroy();
    }

    private void showUpdateDialog() {
        mUpdateDialog = new Dialog(this, R.style.Theme_dialog);
        // Every way out of this dialog ends the activity: dismissing fires this listener, and both
        // buttons also call finish.
        mUpdateDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog){
                finish();
            }
        });
        mUpdateDialog.setContentView(R.layout.dialog_update);

        ((TextView) mUpdateDialog.findViewById(R.id.update_version)).setText(mConfig.mUpdateinfo.versionName);
        ((TextView) mUpdateDialog.findViewById(R.id.update_exitor)).setText(mConfig.mUpdateinfo.releaseNote);

        mUpdateDialog.findViewById(R.id.cancel_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDialog(mUpdateDialog);
                finish();
            }
        });

        mUpdateDialog.findViewById(R.id.dialog_rightbutton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doUpdate();
                closeDialog(mUpdateDialog);
                finish();
            }
        });

        mUpdateDialog.setCanceledOnTouchOutside(false);

        mUpdateDialog.show();
    }

    private void closeDialog(Dialog dialog) {
        if (dialog != null){
            dialog.dismiss();
        }
    }

    private void doUpdate() {
        // Without a network only a toast appears. Otherwise the runnable goes to
        // startBackgroundJob with a wait message and mHandler. It first targets the stock browser
        // component, and if starting that throws, for example ActivityNotFoundException when the
        // package is absent, it retries with a plain ACTION_VIEW intent under the same request
        // code.
        if (!Util.isNetworkAvailable(mConfig.appContext)) {
            ToastUtil.showShortToast(this,R.string.common_network_error);
        } else {
            com.melnetor.util.Util.startBackgroundJob(this, null, getString(R.string.edt_dlg_wait), 
                    new Runnable() {
                        public void run() {
                            Uri uri = Uri.parse(mConfig.mUpdateinfo.downloadUrl);
                            LogUtil.logV(TAG, "doUpdate>>>>>>>>>>>>>");
                            Intent it = new Intent(Intent.ACTION_VIEW, uri);
                            it.setClassName("com.android.browser",  "com.android.browser.BrowserActivity");
                            try {
                                startActivityForResult(it, 10086);
                            } catch (Exception e) {
                                // Fall back to any app that can view the link
                                Intent it1 = new Intent(Intent.ACTION_VIEW, uri);
                                startActivityForResult(it1, 10086);
                            }
                            LogUtil.logV(TAG, "doUpdate<<<<<<<<<<<<<");
                        }
                    }, mHandler);
        }
    }

    private void checkUpdate(){
        Log.d("checkUpdate", "start");
        // Skipped when offline or when mConfig already holds info. Success stores the info for
        // onBackPressed; an error is only logged, leaving the field null so the next onResume
        // tries again.
        if(Util.isNetworkAvailable(mConfig.appContext) && mConfig.mUpdateinfo == null) {
            UpdateAgent ug = new UpdateAgent();
            ug.getUpdateInfo(new UpdateAgent.OnUpdateInfoLinstener() {
                @Override
                public void onUpdateInfo(UpdateAgent.UpdateInfo info){
                    Log.d("checkUpdate", "getinfo success");
                    mConfig.mUpdateinfo = info;
                    Log.d("checkUpdate", "end");

                }
                @Override
                public void onError(int errorCode){
                    Log.d("checkUpdate", "errorCode"+errorCode);
                }
            },mConfig.appContext);
        }
    }

    @Override
    protected void onResume() {
        // mToDestroy asks this screen to close on return; both flags are cleared, and the rest of
        // onResume still runs after finish is called.
        if (mConfig.mToDestroy) {
            finish();
            mConfig.mToDestroy = false;
            mConfig.mIsFromWx = false;
        }

        // Re-enables taps that were blocked when a screen was launched.
        mBtnClickable = true;
        if (!mLockYMB) {
            controlCallAnimation(true);
        }
        super.onResume();
        checkUpdate();	 //检测程序更新
    }

    @Override
    protected void onPause() {
        // Stopping drops the drawable, so the next onResume takes it again from the background.
        if (!mLockYMB) {
            controlCallAnimation(false);
        }
        super.onPause();
    }
    
    /**
     * Starting is deferred to a pre-draw listener because an AnimationDrawable started before its
     * view is drawn may not play. Each listener removes itself on its first pre-draw. Stopping
     * nulls the field, so a listener still registered skips start until a new drawable is taken.
     */
    private void controlCallAnimation(boolean open) {
        // stop logo anim
        if (!open) {
            if(animationDrawable != null){
                animationDrawable.stop();
                animationDrawable = null;
            }
        }
        else{
            // start logo anim
            if(animationDrawable == null || !animationDrawable.isRunning()){
                // getBackground returns the drawable set in onCreate, so each resume restarts that
                // same animation.
                animationDrawable = (AnimationDrawable)animImage.getBackground();
                final ViewTreeObserver.OnPreDrawListener preDrawListener =
                        new ViewTreeObserver.OnPreDrawListener() {

                            @Override
                            public boolean onPreDraw() {
                                if(animationDrawable != null)
                                    animationDrawable.start();
                                animImage.getViewTreeObserver().removeOnPreDrawListener(this);

                                // Returning true lets the pending frame draw.
                                return true;
                            }
                        };
                animImage.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
            }
        }
    }

}
