/*
 * Builds a GIF from bitmaps that already hold the preview image, drawing an animated emoji over
 * each. Callers set the display size, visible size and frame limit, start the thread, and queue
 * bitmaps with addFrameAsync; the thread draws each one into a new bitmap cropped to the visible
 * aspect, adds the emoji, and stores the result as a numbered JPEG in a private cache directory.
 * After recording stops, save encodes the files into a looping GIF at most 240 pixels tall and
 * records it in the MediaStore through insertImageToMediaStore. The numbered files stay until
 * recycle deletes them.
 */
package com.melnetor.emoji;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.location.Location;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;
import android.webkit.MimeTypeMap;

import com.melnetor.gif.AnimatedGifEncoder;
import com.melnetor.hz.amusedface.AppConfig;
import com.melnetor.util.LogUtil;
import com.melnetor.util.StorageUtil;
import com.melnetor.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;

public class MovieMakerExpand extends Thread {
	private static final String TAG = "MovieMaker";
	private static final String CACHE_DIR = "TEMP";
	private static final int SAVE_HEIGHT = 240;
	private Context mContext = null;
	/** 
	 * 录制到第几张
	 */
	private int mCount = 0;

	// Display size.
	private int mDispWidth = 0;
	private int mDispHeight = 0;
	private int mVisiableWidth = 0;
	private int mVisiableHeight = 0;

	private Paint mPaint = null;
	private PaintFlagsDrawFilter mFilter = null;

	private static class FrameExpand {
		 Bitmap bmp;
		AnimatedEmoji emoji;
	}
	/**
	 * Held by run for the whole of addFrame, so frames written plus frames queued stays unchanged
	 * while one frame moves across; the limit check relies on this.
	 */
	private Object mLock = new Object();
	private LinkedList<FrameExpand> mQueue = null;
	 
	private boolean mRunning = false;
	
	/**
	 * Frame limit checked in addFrameAsync; at the default of 0 no frame is ever queued, because
	 * the count starts at 0, so setMaxFrame must come before recording.
	 */
	private int mMaxFrameSize = 0;
	
	private NumRefreshListener mNumRefreshListener = null;

	public MovieMakerExpand(Context c) {
		mContext = c;
		
		setName("RecordThread");
		mQueue = new LinkedList<FrameExpand>();
		mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mFilter = new PaintFlagsDrawFilter(0,
                Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
       
	}

	public void recycle() {
		if (mRunning) {
			cancelRecord();
		}
		
		// Deletes cache files 0 to mCount minus one, after cancelling any running recording.
		for (int i = 0; i < mCount; i++) {
        	String ext = mContext.getDir(CACHE_DIR, 0).getAbsolutePath();
        	new File(ext + "/" + i).delete();
        }
        mCount = 0;
	}


	public void setDisplaySize(int width, int height) {
		mDispWidth = width;
		mDispHeight = height;
	}
	
	public void setVisibleSize(int width, int height) {
		mVisiableWidth = width;
		mVisiableHeight = height;
	}
	public void addFrame(final Bitmap bmpOriginal , final AnimatedEmoji emoji) {
		LogUtil.startLogTime("addFrame build");
		// Output width and height come straight from the source; unlike the camera path there is
		// no rotation or mirroring.
		int emojiWidth = bmpOriginal.getWidth();
		int emojiHeight = bmpOriginal.getHeight();
		System.out.println("addFrame width=" + emojiWidth + " height=" + emojiHeight + " mVisiableWidth=" + mVisiableWidth+" mVisiableHeight="+mVisiableHeight);
		// Height follows the visible aspect at the source width, capped at the source height; a
		// 720x1280 bitmap with a 1080x1440 visible area gets 1440*720/1080 = 960 rows.
		// mVisiableWidth must be nonzero.
		int visiableheight = mVisiableHeight*emojiWidth/mVisiableWidth;
		visiableheight = Math.min(emojiHeight, visiableheight);
		Bitmap bmp = Bitmap.createBitmap(emojiWidth, visiableheight, Bitmap.Config.ARGB_8888);

		Canvas c = new Canvas(bmp);
		c.setDrawFilter(mFilter);

		Matrix matPreview = new Matrix();
		// The two translations cancel, so the source is drawn at the origin and rows below
		// visiableheight are clipped.
		matPreview.postTranslate(-bmpOriginal.getWidth()/2f, -bmpOriginal.getHeight()/2f);
		matPreview.postTranslate(emojiWidth/2f, emojiHeight/2f);
		c.drawBitmap(bmpOriginal, matPreview, mPaint);
		
		Matrix matEmoji = new Matrix();
		// Scales display coordinates onto the full source size, each axis around the center, so
		// the emoji lands where it appeared on screen; it is set after the bitmap draw, so it
		// applies only to the emoji.
		matEmoji.postTranslate(-mDispWidth/2f, -mDispHeight/2f);
		matEmoji.postScale(emojiWidth/(float)mDispWidth, emojiHeight/(float)mDispHeight);
		matEmoji.postTranslate(emojiWidth/2f, emojiHeight/2f);
		c.setMatrix(matEmoji);

		if (emoji != null) {
			emoji.drawFrame(c, mPaint);
		}

		// bmpOriginal is not recycled here and stays owned by the caller.
		LogUtil.stopLogTime("addFrame build");

		FileOutputStream stream = null;
		try {
			String ext = mContext.getDir(CACHE_DIR, 0).getAbsolutePath();
			// JPEG at quality 85 named by mCount; a failed write is only logged and the index is
			// still used, so save later skips that file as missing.
			stream = new FileOutputStream(ext + "/" + mCount);
			
			bmp.compress(Bitmap.CompressFormat.JPEG, 85, stream);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			Util.closeSilently(stream);
		}
		bmp.recycle();
		mCount++;
		
		if (mNumRefreshListener != null) {
			mNumRefreshListener.OnNumRefresh(mCount);
		}
	}

	public void startRecord() {
		if (!mRunning) {
			mRunning = true;
			super.start();
		}
	}

	public void stopRecord() {
		if (mRunning) {
			mRunning = false;
			// Clearing the flag ends the outer loop in run, and the interrupt wakes the idle
			// sleep; a woken worker still drains the queue before it sees the flag.
			this.interrupt();
			Util.joinThreadSilently(this);
		}
	}

	public void cancelRecord() {
		// Clearing first leaves the worker only the frame in progress.
		synchronized (mLock) {
			mQueue.clear();
		}
		stopRecord();
	}

	public void run() {
		while (mRunning) {
			// Sleeps in 200 ms steps while idle; an interrupt breaks out so the outer loop can
			// recheck the flag.
			while (mQueue.isEmpty()) {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) { break; }
			}
			while (!mQueue.isEmpty()) {
				synchronized (mLock) {
					FrameExpand f = mQueue.poll();
					if (f != null)
						addFrame(f.bmp, f.emoji);
				}
			}
		}
	}

	public void setMaxFrame(int frame){
		mMaxFrameSize = frame;
	}
	/**
	 * Queues the bitmap by reference, so the caller must not recycle or redraw it until the worker
	 * has written it.
	 */
	public void addFrameAsync(Bitmap bmp, AnimatedEmoji emoji) {
		
		FrameExpand f = new FrameExpand();
		f.bmp = bmp;
		f.emoji = emoji;
		synchronized (mLock) {
			
			// The frame is queued unless written plus pending frames already equal mMaxFrameSize,
			// which stops the total at that count.
			int savefrom = mCount + mQueue.size();
			if(savefrom!=mMaxFrameSize){
				mQueue.add(f);
			}
			
		}
	}

	public int getFrameCount() {
		synchronized (mLock) {
			return mCount + mQueue.size();
		}
	}

	/**
	 * Reads back cache file i and returns null on any failure; if the recording flag is set, it
	 * calls stopRecord first.
	 */
	public Bitmap getFrame(int i) {
		if (mRunning) {
			Util.Assert(false);
			stopRecord();
		}
		FileInputStream stream = null;
		try {
			String ext = mContext.getDir(CACHE_DIR, 0).getAbsolutePath();
			stream = new FileInputStream(ext + "/" + i);
			
			return BitmapFactory.decodeStream(stream);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			Util.closeSilently(stream);
		}
	}

	public Uri save(String path, String title) {
		if (mRunning) {
			Util.Assert(false);
			stopRecord();
		}

		long dateTaken = System.currentTimeMillis();
		AnimatedGifEncoder e = new AnimatedGifEncoder();
		e.setQuality(20);
		// Repeat 0 loops the GIF forever, with AppConfig.FRAME_INTERVAL as each frame's delay.
		e.setRepeat(0);
		e.start(path);
		for (int i = 0; i < mCount; i++) {
			LogUtil.startLogTime("save getFrame");
			Bitmap bmp = getFrame(i);
			LogUtil.stopLogTime("save getFrame");
			if (bmp == null) {
				LogUtil.logE(TAG, "Error file %d not found.", i);
				continue;
			}

			Bitmap bmpNew = null;

			// Scale frames taller than SAVE_HEIGHT down for the GIF.
			if (bmp.getHeight() > SAVE_HEIGHT) {
				// Keeps the aspect at 240 rows; a 720x960 frame becomes 180x240, since 720*240/960
				// = 180.
				int w = bmp.getWidth() * SAVE_HEIGHT / bmp.getHeight();
				bmpNew = Bitmap.createScaledBitmap(bmp, w, SAVE_HEIGHT, false);
				
				bmp.recycle();
				bmp = bmpNew;
			}
			e.setDelay(AppConfig.FRAME_INTERVAL);
			LogUtil.startLogTime("save addFrame");
			e.addFrame(bmp);
			LogUtil.stopLogTime("save addFrame");

			if (bmpNew != null) {
				bmpNew.recycle();
			}

			
			bmp.recycle();
		}
		e.finish();

		StorageUtil.ensureOSXCompatible();
		// Uses this class's own insert with orientation 0, size 0 and no location; the broadcast
		// goes out only when a URI comes back.
		Uri uri = insertImageToMediaStore(path, dateTaken, 0, 0, null,
				mContext.getContentResolver(), title);
		if(uri!=null){
			mContext.sendBroadcast(new Intent("android.hardware.action.NEW_PICTURE",uri));
		}
		return uri;
	}

	/**
	 * Builds the MediaStore row from the path: the text between the last slash and the last dot is
	 * the default title, and the text after the dot is the extension. So "/x/face.gif" gives title
	 * "face", display name "face.gif" and the MIME type found for "gif". A non-empty emojiTitle
	 * replaces the title. The path needs a dot after its last slash, or substring throws. Returns
	 * null, after logging, when the insert fails.
	 */
	public static Uri insertImageToMediaStore(
			String path, long time, int orientation, long size, Location loc,
			ContentResolver cr, String emojiTitle) {
	    ContentValues values = new ContentValues(9);
	    int f = path.lastIndexOf("/") + 1;
	    int e = path.lastIndexOf(".");
	    String title = null;
	    if(emojiTitle==null || emojiTitle.isEmpty()){
	    	title = path.substring(f, e);
	    }else{
	    	title = emojiTitle;
	    }
	    
	    String ext = path.substring(e + 1);
	    String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);

	    values.put(ImageColumns.TITLE, title);
	    values.put(ImageColumns.DISPLAY_NAME, title + "." + ext);
	    values.put(ImageColumns.DATE_TAKEN, time);
	    values.put(ImageColumns.MIME_TYPE, mimeType);
	    values.put(ImageColumns.ORIENTATION, orientation);
	    values.put(ImageColumns.DATA, path);
	    values.put(ImageColumns.SIZE, size);

	    // Latitude and longitude are stored only when a location is given.
	    if (loc != null) {
	        values.put(ImageColumns.LATITUDE, loc.getLatitude());
	        values.put(ImageColumns.LONGITUDE, loc.getLongitude());
	    }

	    Uri uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	    if (uri == null) {
	        LogUtil.logE(TAG, "Failed to write MediaStore");
	    }
	    return uri;
	}

	public void setNumRefreshListener(NumRefreshListener mNumRefreshListener) {
		this.mNumRefreshListener = mNumRefreshListener;
	}
	
	/**
	 * Writes the bitmap as a lossless PNG to a fixed file under /sdcard named by bitName; a failed
	 * create is ignored, and if the stream cannot open, nothing is written.
	 */
	public static void saveMyBitmap(String bitName,Bitmap mBitmap){    
        File f = new File("/sdcard/"+bitName+".png");    
        try {    
            f.createNewFile();    
        } catch (IOException e) {    
        }    
        FileOutputStream fOut = null;    
        try {    
            fOut = new FileOutputStream(f);    
        } catch (FileNotFoundException e) {    
            e.printStackTrace();    
            return;
        }    
        mBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);    
        try {    
            fOut.flush();    
        } catch (IOException e) {    
            e.printStackTrace();    
        }    
        try {    
            fOut.close();    
        } catch (IOException e) {    
            e.printStackTrace();    
        }    
    }    
	
}
