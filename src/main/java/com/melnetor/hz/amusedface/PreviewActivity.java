/*
 * Previews a GIF before it is shared, from one of two sources: an existing file named by the
 * "filePath" extra, or the frames held by mConfig.mRecorder, which are shown in turn every 200 ms
 * through handler message 16387. For a file, a throwaway GifView decodes the first frame so the
 * visible view can be sized. OK either uploads to WeChat when mConfig.mIsFromWx is set or starts
 * ShareActivity. Recorder frames are first written to a new timestamped .gif in a background job.
 * finish() releases the recorder state shared through mConfig and frees the gallery decoder.
 */
package com.melnetor.hz.amusedface;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ant.liao.GifDecoder;
import com.ant.liao.GifView;
import com.melnetor.util.BitmapUtil;
import com.melnetor.util.DensityUtil;
import com.melnetor.util.StorageUtil;
import com.melnetor.util.ToastUtil;
import com.melnetor.util.Util;
import com.sns.ShareUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class PreviewActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = "PreviewActivity";
	/**
	 * Extra key under which ShareActivity receives the path of the GIF to share.
	 */
	public static final String GIF_FILEPATH_SAVED = "gifFilePath";
	public static final String GIF_FILEPATH_PER_ARRBYTE = "gifFirstArrByte";
	
	private RelativeLayout mPanelViewfinder = null;
	private ImageView mImageViewOk = null;
	private ImageView mImageViewCancel = null;
	private ImageView mImageViewPreviewItems = null;
	private int mPreviewItemsCount = 0;
	/**
	 * Grows on every animation tick and is reduced modulo mPreviewItemsCount, so the frames repeat
	 * in a loop.
	 */
	private int mPreviewItemIndex = 0;
	/**
	 * Frame currently shown; it is recycled once the next frame replaces it.
	 */
	private Bitmap mBmpDisplay = null;
	private String mGifPath = null;
	private String mFilePath = null;
	
	private GifDecoder mGifDecoder = null;
	private Bitmap mBmpThunmb = null;
	private Intent mTmpIntent = null;
	private GifView mGifView = null;
	/**
	 * Set only when a file preview started; tells finish() to free mGifView's decoder, and is
	 * cleared so that happens once.
	 */
	private boolean mIsPreviewFromGallery = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preview);	
		
		initControls();
	}
	
	private void initControls() {
		mTmpIntent = getIntent();
		mFilePath = mTmpIntent.getStringExtra("filePath");
		Log.d(TAG, "mFilePath=" + mFilePath);
		
		mPanelViewfinder = (RelativeLayout) findViewById(R.id.preview_rl_panel_viewfinder);
		mImageViewOk = (ImageView) findViewById(R.id.preview_imageview_ok);
		mImageViewCancel = (ImageView) findViewById(R.id.preview_imageview_cancel);
		mGifView = (GifView) findViewById(R.id.gifview);
		
		mImageViewOk.setOnClickListener(this);
		mImageViewCancel.setOnClickListener(this);
		
		if(mFilePath != null) {//preview an existing gif file
			InputStream is1 = null;
			InputStream is2 = null;
			try {
				// Two streams on the same file: the temporary view consumes is1 for measuring, and
				// is2 feeds the visible mGifView.
				is1 = new FileInputStream(mFilePath);
				is2 = new FileInputStream(mFilePath);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			GifView mTempGifView = new GifView(mConfig.appContext);
			if(is1 != null) {
				mTempGifView.setGifImage(is1);
			}
			
			// wait until the decoder has produced the first frame, or has ended without one
			Bitmap bmp = mTempGifView.currentImage;
			boolean decoding = is1 != null;
			while(bmp == null && decoding) {
				decoding = mTempGifView.gifDecoder.isAlive();
				bmp = mTempGifView.currentImage;
			}
			// Nothing decoded, either because the file did not open or it is not a readable GIF:
			// warn and leave. The early return also skips the brightness setup.
			if(bmp == null) {
				Util.closeSilently(is2);
				ToastUtil.showShortToast(this, R.string.invalide_file);
				finish();
				return;
			}
			
			int widthPhone = getResources().getDisplayMetrics().widthPixels;
			int heightPhone = getResources().getDisplayMetrics().heightPixels; 
			int bottomHeight =  DensityUtil.dip2px(mConfig.appContext, 59);
			
			int bmpWidth = bmp.getWidth();
			int bmpHeight = bmp.getHeight();
			
			int width = widthPhone;
			// Fills the screen width and keeps the aspect ratio, with integer division. For
			// example, a 1080 px screen and a 200x150 GIF give 1080*150/200 = 810.
			int  height= width*bmpHeight/bmpWidth;
			
			// The temporary decoder is needed only for the first frame's size.
			mTempGifView.gifDecoder.free();
			
			if(is1 != null) {
				mIsPreviewFromGallery = true;
				// Centres the GIF vertically in the space above the 59 dp bottom bar. For example,
				// a 1920 px screen, a 177 px bar and height 810 give (1920-177-810)/2 = 466. The
				// offset goes negative when the GIF is taller than that space.
				int offset = (heightPhone - bottomHeight - height)/2;
				mGifView.setPadding(0, offset, 0, offset);
				mGifView.setGifImageType(GifView.GifImageType.COVER);
				mGifView.setShowDimension(width, height);
				
				mGifView.setVisibility(View.VISIBLE);
				mGifView.setGifImage(is2);
			}
		}
		else {
			//for current gif items
			mImageViewPreviewItems = (ImageView) findViewById(R.id.preview_imageview);
			if (mConfig.mRecorder == null) {
				finish();
				return;
			}
			mPreviewItemsCount = mConfig.mRecorder.getFrameCount();
			// Starts the loop only when there are frames, which also keeps the modulo in
			// handleMessage from dividing by zero.
			if (mPreviewItemsCount > 0) {
				mHandler.sendEmptyMessage(16387);
			}
		}		

		Util.initializeScreenBrightness(getWindow(), getContentResolver());
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		if(mFilePath == null) {
			// Only the recorder preview looks up mImageViewPreviewItems; in file mode the field
			// stays null.
			mImageViewPreviewItems.setVisibility(View.GONE);
		}
		super.onDestroy();
	}
	
	@Override
	protected void handleMessage(Message msg) {
		switch (msg.what) {
			case 16387:
				if (mConfig.mRecorder == null) {
					finish();
					return;
				}
				// Post-increment, then modulo. With 3 frames the indices run 0, 1, 2, 0, 1 and so
				// on. The next tick is queued before the frame is fetched, so the loop keeps
				// going.
				int index = (mPreviewItemIndex++) % mPreviewItemsCount;
				mHandler.sendEmptyMessageDelayed(16387, 200);
				Bitmap bmp = mConfig.mRecorder.getFrame(index);
				mImageViewPreviewItems.setImageBitmap(bmp);
				
				if (mBmpDisplay != null) {
					mBmpDisplay.recycle();
				}
				mBmpDisplay = bmp;
				
				break;
			default:
				super.handleMessage(msg);
				break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.preview_imageview_ok:
				// A visible GifView means file mode, so the existing file is shared as it is,
				// without saving.
				if(mGifView.getVisibility() == View.VISIBLE) {
					Log.d("PreviewActivity mConfig.mIsFromWx", " " + mConfig.mIsFromWx);
					
					if(mConfig.mIsFromWx){
						setDestroyMark(true);
						mHandler.post(new Runnable(){
			
							@Override
							public void run() {
								setWxRsponMessageFromG();
								finish();
							}
						});
						
					}else{
						Intent intent = new Intent();
						intent.putExtra(GIF_FILEPATH_SAVED, mFilePath);
						Uri uri = Uri.fromFile(new File(mFilePath));
						intent.setData(uri);
						intent.setClass(mConfig.appContext, ShareActivity.class);

						// The start is handed to the handler as MSG_START_ACTIVITY, with the
						// intent as the message object.
						Message msg = Message.obtain(mHandler, MSG_START_ACTIVITY, intent);
						mHandler.sendMessage(msg);
						 
						finish();
					}					
					
					break;
				}				
				// Recorder mode: stops the frame cycle so no ticks arrive while the frames are
				// saved.
				mHandler.removeMessages(16387);
				String msg = getString(R.string.edt_dlg_wait);
				Util.startBackgroundJob(this, "", msg, new Runnable() {
					@Override
					public void run() {					
						long time = System.currentTimeMillis();
						// The file name is the current time in milliseconds.
						mGifPath = StorageUtil.DIRECTORY + "/" + time + ".gif";
						if (mConfig.mRecorder != null) {
							Uri uri = mConfig.mRecorder.save(mGifPath, mConfig.mEmojiTitle);
							Log.d(TAG + " SmConfig.mIsFromWx", " " + mConfig.mIsFromWx);
							if(mConfig.mIsFromWx){
								setDestroyMark(true);
								mHandler.post(new Runnable(){

									@Override
									public void run() {
										setWxRsponMessage();
										finish();
									}
								});
								// Returns before MSG_FINISH because the posted runnable calls
								// finish() itself.
								return;
							}
							else {
								Intent intent = new Intent();
								
								intent.putExtra(GIF_FILEPATH_SAVED, mGifPath);
								
								intent.setData(uri);
								intent.setClass(mConfig.appContext, ShareActivity.class);

								Message msg = Message.obtain(mHandler, MSG_START_ACTIVITY, intent);
								mHandler.sendMessage(msg);
							}
						
						}
						
						// Reached after ShareActivity is queued or when there is no recorder.
						mHandler.sendEmptyMessage(MSG_FINISH);
					}
				}, mHandler);
				break;
			case R.id.preview_imageview_cancel:
				setDestroyMark(false);
				finish();
				break;
			default:
				break;
		}
	}
	
	@Override
	  public void finish(){
		
		// A hidden GifView marks the recorder preview, whose frames and title are cleared here and
		// tempIndex reset to 1.
		if(mGifView.getVisibility() == View.GONE) {
			mHandler.removeMessages(16387);
			Log.d("recoder", "Recorder=" + mConfig.mRecorder);
			if (mConfig.mRecorder != null) {
				mConfig.mRecorder.recycle();
				mConfig.mRecorder = null;
				mConfig.tempIndex = 1;
				mConfig.mEmojiTitle = null;
			}
			Log.d("recoder", "Recorder=" + mConfig.mRecorder);
		}
		
		if(mGifView != null && mIsPreviewFromGallery){
			mGifView.gifDecoder.free();
			mIsPreviewFromGallery = false;
		}
		super.finish();
	}
	
	private void setDestroyMark(boolean mToDestroy){
		// Only writes the flag when the request came from WeChat.
		if(mConfig.mIsFromWx){
			Log.d("setDestroyMark", "" + mToDestroy);
			mConfig.mToDestroy = mToDestroy;
		}
	}
	
	/**
	 * Needs mGifPath set and the recorder still alive. It builds a 90x90 thumbnail from frame 0,
	 * uploads the saved GIF, then returns to MainActivity and clears the activities above it.
	 */
	private void setWxRsponMessage(){
		mBmpThunmb = mConfig.mRecorder.getFrame(0);
		mBmpThunmb = BitmapUtil.createBitmap(mBmpThunmb, 90, 90);
		
		ShareUtil mShareutil = ShareUtil.getInstance(mConfig.appContext);
		mShareutil.snsWXpluginUploadPic(this, mGifPath, mBmpThunmb, mConfig.TANSACTION);
		Intent intent = new Intent(mConfig.appContext, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		this.startActivity(intent);
	}
	
	private void setWxRsponMessageFromG(){
		Log.d("PreviewActivity mFilePath", "" + mFilePath);
		// Does nothing without a file path; otherwise it uploads the file with a 90x90 thumbnail.
		if(mFilePath != null) {
			mBmpThunmb = BitmapUtil.getThumbnail(mFilePath, 90, 90, false);
			mBmpThunmb = BitmapUtil.createBitmap(mBmpThunmb, 90, 90);
			Log.d("PreviewActivity mBmpThunmb", mBmpThunmb.getWidth() + " " + mBmpThunmb.getHeight());;
			ShareUtil mShareutil = ShareUtil.getInstance(mConfig.appContext);
			mShareutil.snsWXpluginUploadPic(this, mFilePath, mBmpThunmb, mConfig.TANSACTION);	
		}		
	}
}
