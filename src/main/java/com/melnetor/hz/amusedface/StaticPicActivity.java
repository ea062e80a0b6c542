/*
 * Shows a picture passed in by file path, runs face detection on it once in the background, and
 * overlays an animated emoji that the user picks from category and emoji strips. onCreate starts
 * the detection thread, and that thread waits until the first onWindowFocusChanged has built the
 * square bitmap mBmp and the mMatMatrix scale that maps detected bitmap coordinates onto the view.
 * Picking an emoji decides whether the shutter records directly or first opens an unlock dialog,
 * based on the emoji's price. Recording state lives in the shared mConfig: handler message 16386
 * adds one frame per tick until the recorder's frame count reaches the emoji's frame count.
 * Message 24580 then saves a GIF on a worker thread and either goes back through the Wx share path
 * or opens ShareActivity.
 */
package com.melnetor.hz.amusedface;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melnetor.emoji.AnimatedEmoji;
import com.melnetor.emoji.CategoryAdapter;
import com.melnetor.emoji.CategoryItem;
import com.melnetor.emoji.EmojiAdapter;
import com.melnetor.emoji.EmojiItem;
import com.melnetor.emoji.MovieMakerExpand;
import com.melnetor.emoji.NumRefreshListener;
import com.melnetor.hz.amusedface.detect.DetectView;
import com.melnetor.hz.amusedface.detect.DetectViewExpand;
import com.melnetor.hz.amusedface.detect.FaceDetect;
import com.melnetor.hz.amusedface.detect.FaceInfo;
import com.melnetor.hz.amusedface.detect.FacialMarks;
import com.melnetor.hz.amusedface.detect.FacialMarksSW;
import com.melnetor.hz.amusedface.detect.IFacialMarks;
import com.melnetor.hz.amusedface.detect.OnDetectListener;
import com.melnetor.store.LocalCategory;
import com.melnetor.store.StoreCategoryActivity;
import com.melnetor.util.BitmapUtil;
import com.melnetor.util.LogUtil;
import com.melnetor.util.StorageUtil;
import com.melnetor.util.Util;
import com.sns.ShareUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Handles the back and shutter clicks itself, and receives the recorder's frame-count callbacks
 * through OnNumRefresh; most state that must outlive the activity is kept in the inherited
 * mConfig.
 */
public class StaticPicActivity  extends BaseActivity implements View.OnClickListener,NumRefreshListener{

    private static final String TAG = "StaticPicActivity";

    private HorizontalScrollView mHscoll = null;
    private HorizontalScrollView mHscrollCate = null;
    private ImageView mIvShutter = null; 
    private ImageView mIvBack = null;   
    private LinearLayout mLlHscrool = null; 
    private LinearLayout mHscrCateLout = null;
    private RelativeLayout mRlViewfinder = null; 
    private RelativeLayout mRlRoot = null; 	
    private RelativeLayout mRlNofaceAlter = null; 
    /**
     * Created in initControl as a DetectViewExpand; it draws the selected emoji and is registered
     * as a detect listener, so it also receives the face results.
     */
    protected DetectView mDetectView = null;

    private String mPicPath = null;
    /**
     * Square crop of the picture; stays null until onWindowFocusChanged builds it, and the
     * detection thread polls this field until it is set.
     */
    private Bitmap mBmp = null;
    private EmojiAdapter mEmojiAdp = null;
    private EmojiItem mSelectedEmoji = null; 
    /**
     * Picture size after scaling to fit the preview panel; used as the detect view's size and as
     * the emoji's visible size, and 0 until the bitmap is built.
     */
    private int mDetectWidth = 0;
    private int mDetectHeight = 0;
    private ArrayList<OnDetectListener> mlstDetectListener = null;
    private PreviewDetectThread mPreviewDetectThread = null;
    private FaceDetect mFaceDetectorBmp = null;
    private IFacialMarks mFaceMarksDetector = null;
    private Dialog mDlgUnlock = null; 
    private Dialog mDialog = null;
    /**
     * Maps bitmap coordinates to view coordinates; only a scale is posted, once, when mBmp is
     * built.
     */
    private Matrix mMatMatrix = new Matrix();	
    /**
     * True means the shutter records straight away; false means the selected emoji has a price
     * above 0 and the shutter opens an UnlockDialog instead.
     */
    private boolean mHasLockMarked = true;
    /**
     * True while the 16386 frame tick is scheduled; a tap on a paid emoji clears it and removes
     * the pending tick.
     */
    private boolean mRecordState = false ;
    private CategoryAdapter mCateAdpter = null;
    private String[] mEmojiCategorySlug = null;
    private CategoryItem mSelectedCate = null;

    //Animation
    private static ImageView animImage;
    /**
     * Static so that the static controlCallAnimation can reach the loading icon and its drawable.
     */
    private static AnimationDrawable animationDrawable = null;
    public static final String PICVIEW_W = "view_w";
    public static final String PICVIEW_H = "view_h";

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        doCateScrollTo();
        doEmojiScrollTo();

        View previewPanel = findViewById(R.id.camera_panel_visiable);
        int previewWidth = previewPanel.getWidth();
        int previewHeight = previewPanel.getHeight();

        if(mPicPath != null && mBmp == null){
        	Bitmap tmp = BitmapUtil.getBitmap(mPicPath, 640, 640);
        	int tmpw = tmp.getWidth();
        	int tmph = tmp.getHeight();
        	int w = Math.min(tmpw, tmph);
        	int xoffset = (tmpw - w)/2;
        	int yoffset = (tmph - w)/2;
        	// Drawing at negative offsets onto a w x w canvas keeps only the centered square of
        	// the loaded picture.
        	mBmp = Bitmap.createBitmap(w, w, Bitmap.Config.ARGB_8888);
        	Canvas c = new Canvas(mBmp);
        	c.drawBitmap(tmp, -xoffset, -yoffset, null);
        	
            mDetectWidth = mBmp.getWidth();
	        mDetectHeight = mBmp.getHeight();	    		        
	        float scale = Math.min(previewWidth/(float)mDetectWidth, previewHeight/(float)mDetectHeight);
	        mMatMatrix.postScale(scale, scale);
	        // Integer fields times a float scale are truncated back to int here.
	        mDetectWidth *= scale;
	        mDetectHeight *= scale;

	        Log.d(TAG,"mDetectWidth="+mDetectWidth+" mDetectHeight="+mDetectHeight);
            if (mDetectView != null) {
            	if(mPreviewDetectThread != null){
        	        ((DetectViewExpand)mDetectView).setBmp(mBmp,previewWidth,previewHeight);
                    // Wakes the detection thread from its 100 ms sleep so that it sees the new
                    // mBmp without waiting out the sleep.
                    mPreviewDetectThread.doInterrupt();
            	}
            }            
        }

        if(mDetectView != null){
	        // This is mDetectView's own params object, so setting its size and centering margins
	        // also sizes that view; the same object is then given to the no-face overlay so that
	        // both share the position.
	        RelativeLayout.LayoutParams  params = (RelativeLayout.LayoutParams)mDetectView.getLayoutParams();
	        params.width = mDetectWidth;
	        params.height = mDetectHeight;
	        Log.d(TAG,"params.width="+params.width+" params.height="+ params.height);
	        params.topMargin = (previewHeight - mDetectHeight) / 2;
	        params.leftMargin = (previewWidth - mDetectWidth) / 2;
	        mRlNofaceAlter.setLayoutParams(params);
        }
        
        if(mSelectedEmoji != null){
        	// Keeps the emoji's drawing area equal to the scaled picture size, which is 0 if an
        	// emoji was selected before the bitmap existed.
        	mSelectedEmoji.getEmoji().setVisibleSize(mDetectWidth, mDetectHeight); 
        }

        mRlRoot.invalidate();
    }

    // Scrolls so that the selected emoji sits near the left edge
    private void doEmojiScrollTo() {
        View view = null;
        if(mConfig.emojiId > 1){
            view = mLlHscrool.getChildAt(mConfig.emojiId - 2);
            if(view != null)mHscoll.scrollTo(view.getLeft(), 0);
        }

        if(mConfig.emojiId == 1){
            view = mLlHscrool.getChildAt(mConfig.emojiId - 1);
            if(view != null)mHscoll.scrollTo(view.getLeft(), 0);
        }
        
        if(mConfig.emojiId == 0){
            view = mLlHscrool.getChildAt(mConfig.emojiId);
            if(view != null)mHscoll.scrollTo(view.getLeft(), 0);
        }
    }

    // Scrolls so that the selected category sits near the left edge
    private void doCateScrollTo() {
        Log.d(TAG, "mConfig.cateId=" + mConfig.cateId);
        View view = null;

        if(mConfig.cateId > 1){
            view = mHscrCateLout.getChildAt(mConfig.cateId - 2);
            if(view != null) mHscrollCate.scrollTo(view.getLeft(), 0);
        }

        if(mConfig.cateId == 1){
            view = mHscrCateLout.getChildAt(mConfig.cateId - 1);
            if(view != null) mHscrollCate.scrollTo(view.getLeft(), 0);
        }

        if(mConfig.cateId == 0){
            view = mHscrCateLout.getChildAt(mConfig.cateId);
            if(view != null) mHscrollCate.scrollTo(view.getLeft(), 0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_staticpic);
        Intent intent = getIntent();
        if(intent != null){
        	mPicPath = intent.getStringExtra("SIGNALSELECTED");
        }
        
        if(mPicPath == null){
        	finish();
        	return;
        }
        initControl();
    }

    /**
     * The detection thread starts here, before any bitmap exists; it waits until
     * onWindowFocusChanged sets mBmp.
     */
    private void initControl() {
        mRlNofaceAlter = (RelativeLayout) findViewById(R.id.camera_alter_noface_rl);
        mHscoll = (HorizontalScrollView) findViewById(R.id.camera_hscroll);
        mHscrollCate = (HorizontalScrollView) findViewById(R.id.camera_cate_hscroll);
        mRlRoot = (RelativeLayout) findViewById(R.id.preview_layout_main);
        mIvShutter = (ImageView) findViewById(R.id.preview_btn_shutter);
        mIvBack = (ImageView) findViewById(R.id.title_text_button_imagebutton_back);
        mLlHscrool = (LinearLayout) findViewById(R.id.camera_hscrool_ll_facialitems);
        mHscrCateLout = (LinearLayout)findViewById(R.id.camera_hscrool_ll_cateitems);
        mRlViewfinder = (RelativeLayout) findViewById(R.id.camera_panel_viewfinder);
        mCateAdpter = new CategoryAdapter(mConfig.appContext);
        mCateAdpter.setmCateSlug(mConfig.mCategorySlug);
        mIvShutter.setOnClickListener(this);
        mIvBack.setOnClickListener(this);

        mlstDetectListener = new ArrayList<OnDetectListener>();
        mDetectView = new DetectViewExpand(mConfig.appContext);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        mRlViewfinder.addView(mDetectView,params);
        // Registering the detect view as a listener lets it receive the face result and the null
        // reset sent by stopDetect.
        addOnDetectListener(mDetectView);

        mPreviewDetectThread = new PreviewDetectThread();
        mPreviewDetectThread.start();
    }

    private void initCategory() {
        refreshCate();
    }

    /**
     * Returns early once the strip has children, so the call from every onResume builds the strip
     * only once. The item whose slug matches mConfig.mCategorySlug is selected with resetEmojiId
     * false, which keeps the stored emojiId.
     */
    private void refreshCate() {
        Log.d(TAG, "mConfig.mCategorySlug=" + mConfig.mCategorySlug);
        if (mHscrCateLout.getChildCount() != 0) return ;

        for(int i=0; i< mCateAdpter.getCount(); i++){
            View item = mCateAdpter.getView(i, null, mHscrCateLout);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CategoryItem item = (CategoryItem) v;
                    selectCateItem(item, true);
                }
            });
            
            mHscrCateLout.addView(item, i);
            if(((CategoryItem) item).getCategorySlug().equalsIgnoreCase(mConfig.mCategorySlug)){
            	Log.d(TAG, "refreshCate");
                selectCateItem((CategoryItem) item, false);
            }
        }
    }

    /**
     * A user tap passes true so that the emoji index restarts in the new category. The slug, name
     * and id go into mConfig, and the emoji strip is rebuilt and scrolled for that category.
     */
    private void selectCateItem(CategoryItem item, boolean resetEmojiId) {
        if(resetEmojiId) mConfig.resetEmojiId();
        if(mSelectedCate != null) mSelectedCate.setSelected(false);
        mSelectedCate = item;
        mSelectedCate.setSelected(true);
        Log.d(TAG, "item.getCategorySlug()=" + item.getCategorySlug());
            mConfig.mCategorySlug = item.getCategorySlug();
            mConfig.mCateName = item.getText();
            mCateAdpter.setmCateSlug(mConfig.mCategorySlug);
            mConfig.cateId = item.getId();
            Log.d(TAG, "mCategorySlug=" + mConfig.mCategorySlug + " mConfig.cateId=" + mConfig.cateId);
            refreshEmoji();
            doEmojiScrollTo();
    }

    /**
     * Rebuilds the whole emoji strip from a new adapter for the current slug: the plus view goes
     * at child 0 and emoji i at child i+1. An empty category clears and recycles the selected
     * emoji and leaves the shutter unlocked. Returning from the store through the plus view
     * (mClickPlusMask) resets the emoji index in a non-empty category.
     */
    private void refreshEmoji(){
        mLlHscrool.removeAllViews();
        if(mEmojiAdp !=null){
            mEmojiAdp = null;
        }
        mEmojiAdp = new EmojiAdapter(mConfig.appContext, mConfig.mCategorySlug);
        if(mEmojiAdp.getCount() == 0) {
            mConfig.resetEmojiId();
            if(mSelectedEmoji != null){
                mSelectedEmoji.setSelected(false);
                mDetectView.setEmoji(null);
                mSelectedEmoji.getEmoji().recycle();
                mSelectedEmoji = null;
            }
            mHasLockMarked = true;
            mIvShutter.setBackgroundResource(R.drawable.camera_btn_finish_select);
            if(mIvShutter != null) mIvShutter.setEnabled(true);
            mConfig.mClickPlusMask =false;
        }
        else{
            if(mConfig.mClickPlusMask){
                mConfig.resetEmojiId();
                mConfig.mClickPlusMask = false;
            }

        }

        //----------------------add a "plus" view---------------------
        View view = View.inflate(mConfig.appContext, R.layout.editor_item_frame, null);
        ((ImageView)view.findViewById(R.id.editor_frame_img)).setImageResource(R.drawable.icn_plus_select);
        view.findViewById(R.id.editor_frame_bg).setBackgroundResource(R.drawable.nothing);
        ((TextView)view.findViewById(R.id.editor_frame_lable)).setText(R.string.addemojitext);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is checked on the next refreshEmoji, after the store activity returns;
                // the store gets the current category as a LocalCategory under the "slug" extra.
                mConfig.mClickPlusMask = true;

                LocalCategory cate= new LocalCategory(mConfig.appContext,mConfig.mCateName, mConfig.mCategorySlug, "");
                Intent i = new Intent(mConfig.appContext, StoreCategoryActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra("slug", cate);
                startActivity(i);
            }
        });
        mLlHscrool.addView(view);
        for(int i=0; i< mEmojiAdp.getCount(); i++){
            final View item = mEmojiAdp.getView(i, null, mLlHscrool);
            item.setOnClickListener(new View.OnClickListener() {				
                @Override
                public void onClick(View v) {
                    EmojiItem item = (EmojiItem)v;
                    // A paid emoji stops any running frame tick and turns the shutter into the
                    // unlock button; a free one restores the finish button.
                    if(item.getPrice() > 0){//resource is not free
                        if (mRecordState) {
                            mHandler.removeMessages(16386);
                            mRecordState = false;
                        }
                        if(mIvShutter != null){
                            mIvShutter.setEnabled(false);
                            mHasLockMarked = false;
                            mIvShutter.setBackgroundResource(R.drawable.dialog_btn_unlock);
                            mIvShutter.setEnabled(true);
                        }
                    }
                    else{//resource is free
                        mHasLockMarked = true;
                        mIvShutter.setBackgroundResource(R.drawable.camera_btn_finish_select);
                        if(mIvShutter != null) mIvShutter.setEnabled(true);
                    }
                    selectEmoji(item);
                }
            });

            item.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    EmojiItem item = (EmojiItem)v;
                    if(item.getPrice() > 0){
                        //如果当前的弹框是显示的则关闭，不然喝多个一个dialog联合显示
                        if(mDlgUnlock != null && mDlgUnlock.isShowing())
                            mDlgUnlock.dismiss();
                        mDlgUnlock = new UnlockDialog(StaticPicActivity.this,item );
                        mDlgUnlock.setOnDismissListener(new DialogInterface.OnDismissListener() {

                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // The price is read again when the dialog closes, so a price below
                                // 1 at that point unlocks the shutter.
                                if(item.getPrice()<1){
                                    mHasLockMarked = true;
                                    mIvShutter.setBackgroundResource(R.drawable.camera_btn_finish_select);
                                }else{
                                    mHasLockMarked = false;
                                }
                            }
                        });
                        mDlgUnlock.show();
                    }
                    else{
                        if(mIvShutter != null) mIvShutter.setEnabled(true);
                    }
                    selectEmoji(item);
                    return false;
                }
            });

            // The index i + 1 leaves child 0 for the plus view.
            mLlHscrool.addView(item,i + 1);

            // Auto-selects the emoji whose adapter index equals the stored emojiId and sets the
            // shutter lock from its price.
            if(i == mConfig.emojiId){
                selectEmoji((EmojiItem) item);
                if(((EmojiItem) item).getPrice() > 0){
                    mHasLockMarked = false;
                    mIvShutter.setBackgroundResource(R.drawable.dialog_btn_unlock);
                }else{
                    mHasLockMarked = true;
                    mIvShutter.setBackgroundResource(R.drawable.camera_btn_finish_select);
                }
            }
        }
    }

    /**
     * Records the item's id in mConfig.emojiId so that strip rebuilds and scrolling return to it;
     * the visible size is set from the current detect size.
     */
    private void selectEmoji(EmojiItem item) {
        // The old emoji is detached from the view before it is recycled, so the view never draws a
        // recycled emoji. Selecting the same item again keeps its emoji.
        if(mSelectedEmoji != null && mSelectedEmoji != item){
            mSelectedEmoji.setSelected(false);
            mDetectView.setMarksAndEmoji(null);
            mSelectedEmoji.getEmoji().recycle();
        }

        mSelectedEmoji = item;
        mSelectedEmoji.setSelected(true);            

        mDetectView.setMarksAndEmoji(mSelectedEmoji.getEmoji());
        mConfig.emojiId = item.getId();
        
        mSelectedEmoji.getEmoji().setVisibleSize(mDetectWidth, mDetectHeight);
    }

    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        Log.d(TAG + " mConfig.mToDestroy", mConfig.mToDestroy + "");
        if(mConfig.mToDestroy){
            Log.d("StaticPicActivityonResume", "finish");
            finish();
        }
        initCategory();		
        super.onResume();
        
        if(mConfig.mRecorderExpand == null) {
            mConfig.mFrameNumUI2 = 0;       		
        }
    }

    /**
     * Stops detection and releases any recorder; tempIndex returns to 1, so the next first shot
     * takes the emoji title again.
     */
    public void finish() {
        stopDetect();
        if(mConfig.mRecorderExpand != null){
            mConfig.mRecorderExpand.recycle();
            mConfig.mRecorderExpand = null;
            mConfig.tempIndex = 1;
            mConfig.mEmojiTitle = null;
        }
        super.finish();
    }

    @Override
    public void onClick(View v) {

        switch(v.getId())
        {
        case R.id.title_text_button_imagebutton_back:
            if(mConfig.mRecorderExpand != null){
                mConfig.mRecorderExpand.recycle();
                mConfig.mRecorderExpand = null;
                mConfig.tempIndex = 1;
                mConfig.mEmojiTitle = null;
            }
            finish();
            break;
        case R.id.preview_btn_shutter:
            if(!mHasLockMarked){
                if(mDlgUnlock != null && mDlgUnlock.isShowing())
                    mDlgUnlock.dismiss();
                mDlgUnlock = new UnlockDialog(StaticPicActivity.this,mSelectedEmoji );
                mDlgUnlock.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if(mSelectedEmoji.getPrice()<1){
                            mHasLockMarked = true;
                            mIvShutter.setBackgroundResource(R.drawable.camera_btn_finish_select);
                        }else{
                            mHasLockMarked = false;
                        }
                    }
                });
                mDlgUnlock.show();
            }
            else
                onShutter();
            break;
        }
    }

    @Override
    public void onBackPressed(){
        if(mConfig.mRecorderExpand != null){
            mConfig.mRecorderExpand.recycle();
            mConfig.mRecorderExpand = null;
            mConfig.tempIndex = 1;
            mConfig.mEmojiTitle = null;
        }
        super.onBackPressed();
    }

    /**
     * The dialog cannot be cancelled, so it stays up until dismissDlgWaiting; the icon is kept in
     * the static animImage so that its animation can be started.
     */
    public Dialog showDlgWaiting(){
        Dialog dialog = new Dialog(this, R.style.Theme_dialog);
        dialog.setContentView(R.layout.loading_background);
        animImage = (ImageView)dialog.findViewById(R.id.load_icon);
        animImage.setBackgroundResource(R.anim.load_anim);

        StaticPicActivity.controlCallAnimation(true);

        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }

    /**
     * Dismisses the dialog that onShutter stored in mDialog, but only while it has a window and
     * the activity is not finishing; the animation is stopped in every case.
     */
    public void dismissDlgWaiting(){
        if (mDialog.getWindow() != null && !isFinishing()) mDialog.dismiss();
        controlCallAnimation(false);
    }

    /**
     * Opening defers start() to a pre-draw listener, so the drawable starts once the icon is being
     * drawn. The listener stays registered, but after closing has nulled the drawable it does
     * nothing, and it returns true so drawing goes on.
     */
    private static void controlCallAnimation(boolean open){

        if(!open){
            if (animationDrawable != null){
                animationDrawable.stop();
                animationDrawable=null;
            }

        }else{
            if (animationDrawable != null && animationDrawable.isRunning()){
            }
            else {
                animationDrawable = ((AnimationDrawable)animImage.getBackground());
                ViewTreeObserver.OnPreDrawListener preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        if (animationDrawable != null)
                            animationDrawable.start();
                        return true;
                    }
                }; 
                animImage.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
            }
        }
    }

    /**
     * The first shot creates a recorder sized to the detect view and starts it; later shots reuse
     * it. The tick message is removed before it is sent, so only one tick chain runs.
     */
    private void onShutter(){
        mDialog =  showDlgWaiting();
        if(mConfig.mRecorderExpand == null){
            mConfig.mRecorderExpand = new MovieMakerExpand(mConfig.appContext);		
            mConfig.mRecorderExpand.setDisplaySize(mDetectView.getWidth(), mDetectView.getHeight());		
            mConfig.mRecorderExpand.setVisibleSize(mDetectView.getWidth(), mDetectView.getHeight());	
            mConfig.mRecorderExpand.startRecord();
        }

       	mConfig.mRecorderExpand.setNumRefreshListener(this);
        mHandler.removeMessages(16386);
        mHandler.sendEmptyMessage(16386);
        mRecordState = true;
        
        // Post-increment compares the old value: with tempIndex 1 the emoji name becomes the title
        // and tempIndex becomes 2, so later shots keep that title.
        if(mConfig.tempIndex++ == 1)
        	if(mSelectedEmoji != null){
        		mConfig.mEmojiTitle =mSelectedEmoji.getName();
        	}
       
        //统计图片点击的数量
        if(mSelectedEmoji != null){
            HashMap<String, String> args = new HashMap<String, String>();
            args.put("EmojiName", mSelectedEmoji.getName());
            MobclickAgent.onEvent(mConfig.appContext, "UseEmoji", args);
        }
    }

    //录制帧
    int mCurrEmojiMaxFrame = 0;
    /**
     * Called on every tick: it resets the recorder's maximum frame count and queues mBmp together
     * with emoji.clone(), not the instance attached to mDetectView.
     */
    private void recordFrame() {
        Log.d(TAG, "mConfig.mRecorderExpand.getFrameCount()=" + mConfig.mRecorderExpand.getFrameCount());
        
        AnimatedEmoji emoji = null;
        if (mSelectedEmoji != null){
        	emoji = mSelectedEmoji.getEmoji();
        }
        // Without an emoji the picture alone is saved as a single frame.
        mCurrEmojiMaxFrame = emoji != null ? emoji.getMaxImageFrame() : 1;

    	Log.d(TAG, "mCurrEmojiMaxFrame=" + mCurrEmojiMaxFrame);
        mConfig.mRecorderExpand.setMaxFrame(mCurrEmojiMaxFrame);
        mConfig.mRecorderExpand.addFrameAsync(mBmp, emoji != null ? emoji.clone() : null);
    }

    /**
     * Reached through OnNumRefresh. Once the recorded count reaches mCurrEmojiMaxFrame the tick
     * stops and 24580 starts the save; an emoji with 12 frames ends at num 12, and no emoji ends
     * at the first frame.
     */
    private void refreshRecordingProgress(int num){
        if(num >= mCurrEmojiMaxFrame){
            mHandler.removeMessages(16386);
            mRecordState = false;
            mConfig.mRecorderExpand.stopRecord();

            mHandler.sendEmptyMessage(24580);
        }
    }

    String mGifPath = null;
    /**
     * Saves on a new thread to a file named after the current milliseconds in
     * StorageUtil.DIRECTORY. On the Wx path the recorder is kept until finish(), because
     * setWxRsponMessage still reads its first frame.
     */
    private void saveGifAndJump(){
        getString(R.string.edt_dlg_wait);
        new Thread(new Runnable(){

            @Override
            public void run() {
                long time = System.currentTimeMillis();
                mGifPath = StorageUtil.DIRECTORY + "/" + time + ".gif";
                if(mConfig.mRecorderExpand != null){
                    Uri uri = mConfig.mRecorderExpand.save(mGifPath, mConfig.mEmojiTitle);

                    Log.d(TAG + " SmConfig.mIsFromWx", " " + mConfig.mIsFromWx);
                    if(mConfig.mIsFromWx){
                        // Makes the next onResume of this activity call finish.
                        setDestroyMark(true);
                        mHandler.post(new Runnable(){
                            @Override
                            public void run() {
                                setWxRsponMessage();
                                dismissDlgWaiting();
                                finish();
                            }
                        });

                    }
                    else{
                        // Otherwise the recorder is dropped after saving, and the ShareActivity
                        // intent goes to the handler as MSG_START_ACTIVITY, which falls through to the
                        // base handleMessage.
                        if(mConfig.mRecorderExpand != null){
                            mConfig.mRecorderExpand.recycle();
                            mConfig.mRecorderExpand = null;
                            mConfig.tempIndex = 1;
                            mConfig.mEmojiTitle = null;
                        }
                        Intent intent = new Intent();
                        intent.putExtra("gifFilePath", mGifPath);
                        intent.setData(uri);
                        intent.setClass(mConfig.appContext, ShareActivity.class);
                        Message msg = Message.obtain(mHandler, MSG_START_ACTIVITY, intent);				
                        mHandler.sendMessage(msg);
                        dismissDlgWaiting();
                    }
                }
            }
        }).start();
    }

    /**
     * Builds a 90x90 thumbnail from recorded frame 0 for the share call, then returns to
     * MainActivity with CLEAR_TOP; the recorder must still exist when this runs.
     */
    private void setWxRsponMessage(){
        Bitmap mBmpThunmb = mConfig.mRecorderExpand.getFrame(0);
        mBmpThunmb = BitmapUtil.createBitmap(mBmpThunmb,90,90);
        ShareUtil mShareutil = ShareUtil.getInstance(mConfig.appContext);
        mShareutil.snsWXpluginUploadPic(this, mGifPath, mBmpThunmb, mConfig.TANSACTION);

        Intent intent = new Intent(mConfig.appContext, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Writes the flag only on the Wx path; otherwise mToDestroy keeps its previous value.
     */
    private void setDestroyMark(boolean mToDestroy){
        if(mConfig.mIsFromWx){
            Log.d("setDestroyMark", mToDestroy + "");
            mConfig.mToDestroy = mToDestroy;
        }
    }

    /**
     * A null or empty input gives null rather than an empty array; null elements stay null through
     * mapPoint.
     */
    private Point[] mapPoints(Point[] src){
        Point res[] = null;
        if(src != null && src.length >= 1){
            res = new Point[src.length];
        }
        else{
            return res;
        }

        for (int i = 0; i < src.length; i++) {
            res[i] = mapPoint(src[i]);
        }
        return res;
    }

    /**
     * Applies the picture-to-view scale and truncates; at scale 2.25, (100, 50) becomes (225,
     * 112).
     */
    private Point mapPoint(Point src){
        if(src == null){
            return null;
        }

        float dst[] = new float[2];
        mMatMatrix.mapPoints(dst, new float[]{src.x, src.y});
        return new Point((int)dst[0], (int)dst[1]);
    }

    /**
     * Maps the rectangle as floats, then converts it back with Util.RectFtoRect.
     */
    private Rect mapRect(Rect src){
        if(src == null){
            return null;
        }

        RectF temp = new RectF();
        temp.set(src);
        mMatMatrix.mapRect(temp);
        return Util.RectFtoRect(temp);
    }

    /**
     * The detector is created and initialized on first use: FacialMarks when the ABI is
     * "armeabi-v7a", FacialMarksSW otherwise. Here it is called only from the detection thread,
     * with the face rect in bitmap coordinates.
     */
    public Point[] detectFaceMarks(Bitmap bmp,Rect face){

        if(mFaceMarksDetector == null){
            if(Build.CPU_ABI.equals("armeabi-v7a")){
                mFaceMarksDetector = new FacialMarks();
            }
            else{
                mFaceMarksDetector = new FacialMarksSW();

            }
            mFaceMarksDetector.initialize();
        }
        return mFaceMarksDetector.figure(bmp, face);
    }

    /**
     * Creates and initializes the face detector on first use and reuses it afterwards.
     */
    public FaceInfo[] detectFace(Bitmap bmp){
        if(mFaceDetectorBmp  == null){
            mFaceDetectorBmp  = new FaceDetect();
            mFaceDetectorBmp .initialize();
        }
        return mFaceDetectorBmp .dectectFeatures(bmp);
    }

    /**
     * Skips a listener already in the list, so a listener is never notified twice.
     */
    public void addOnDetectListener(OnDetectListener l){
        if(!mlstDetectListener.contains(l)){
            mlstDetectListener.add(l);
        }
    }

    /**
     * Compresses to JPEG at quality 100; the bitmap can be recycled right after compress because
     * the bytes are already in the stream.
     */
    public byte[] bmpToByteArray(final Bitmap bitmap, final boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
        if (needRecycle) {
            bitmap.recycle();
        }

        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * terminate clears the run flag and interrupts, and the join waits for the thread to exit; the
     * thread reference is then nulled, so a second call skips this part. Every listener then gets
     * null face and data to clear its result.
     */
    public void stopDetect(){
        if(mPreviewDetectThread != null){
            mPreviewDetectThread.terminate();
            Util.joinThreadSilently(mPreviewDetectThread);
            mPreviewDetectThread=null;
        }

        if(mlstDetectListener == null){
            return;
        }
        for(OnDetectListener l:mlstDetectListener){
            l.onDetectFace(null, null);
        }
    }

    @Override
    protected void handleMessage(Message msg){
        switch(msg.what){   	   
        case 16386:{
            mHandler.sendEmptyMessageDelayed(16386, AppConfig.FRAME_INTERVAL);
            recordFrame();
        }
        break;
        case 24580:{
            saveGifAndJump();
        } break;
        default:
            super.handleMessage(msg);
        }
    }

    @Override
    public void OnNumRefresh(int num) {
    	Log.d(TAG, "num=" + num);
    	refreshRecordingProgress(num);
    }

    /**
     * Runs a single pass: it waits for mBmp, detects faces once, notifies the listeners, and then
     * ends.
     */
    private class PreviewDetectThread extends Thread {
        private boolean mRunning =false;

        /**
         * Only wakes the thread from its sleep; unlike terminate, it leaves mRunning set.
         */
        public void doInterrupt(){
            interrupt();
        }

        public void start() {
            mRunning = true;
            setName("PreviewDetectThread");
            super.start();
        }

        public void terminate() {
            mRunning = false;
            interrupt();
        }

        public void run() {

            // Polls every 100 ms; an interrupt just ends the current sleep early, and the loop
            // checks again.
            while (mRunning && mBmp == null) {
                try {
                    sleep(100);
                } catch (InterruptedException e) {
                }
            }

            // Terminated before the picture was loaded
            if (mBmp == null) {
                return;
            }
         
            // Sized from the bitmap's width times its row bytes and passed to the listeners as it
            // is.
            byte[] nv21 = new byte[mBmp.getWidth() * mBmp.getRowBytes()];
                     
            LogUtil.startLogTime("FaceDetect detect");
            FaceInfo[] faces = detectFace(mBmp);
            LogUtil.stopLogTime("FaceDetect detect");
            
            // Only a non-null empty result shows the no-face overlay, posted to the UI thread; a
            // null result shows nothing.
            if(faces!=null && faces.length == 0){
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mRlNofaceAlter.setVisibility(View.VISIBLE);
					}
				});    			
			}
            
            // A terminate call during detection ends the thread here without notifying any
            // listener.
            if (!mRunning) {
                return;
            }

            FaceInfo[] face = null;
            Rect leye = null;
            Rect reye = null;
            Rect mouth = null;
            Point marks[] = null;

            if(faces !=null && faces.length>0){
            	Log.d("ddkl", faces+" "+faces.length);
            	
                // Only the first face is used. Its rect is mapped into view coordinates, but
                // landmark detection runs on mBmp with the unmapped rect; the eye and mouth
                // centers and all marks are mapped afterwards.
                face = new FaceInfo[1];
                face[0] = new FaceInfo();
            
                face[0].face = mapRect(faces[0].face);

                LogUtil.startLogTime("detectFaceMarks");
                marks = detectFaceMarks(mBmp, faces[0].face);
                LogUtil.stopLogTime("detectFaceMarks");
                
                leye = IFacialMarks.getLeftEyeCenter(marks);
                reye = IFacialMarks.getRightEyeCenter(marks);
                mouth = IFacialMarks.getMouthCenter(marks);


                face[0].eye1 = mapRect(leye);
                face[0].eye2 = mapRect(reye);
                face[0].mouth = mapRect(mouth);
                face[0].marks = mapPoints(marks);
            }

            // Listeners are called on this background thread; face stays null when nothing was
            // found.
            for (OnDetectListener l : mlstDetectListener) {
                l.onDetectFace(face, nv21);
            }
        }
    }
}
