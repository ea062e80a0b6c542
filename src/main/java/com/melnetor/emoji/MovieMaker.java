/*
 * Records camera frames with an animated emoji drawn over them and turns them into a GIF. Callers
 * queue NV21 frames with addFrameAsync, and this thread polls the queue; addFrame turns each frame
 * into a bitmap, rotates and optionally mirrors it, crops it to the visible aspect, draws the
 * emoji, and writes it as a JPEG named by its index into a private cache directory. Orientation
 * and sizes must be set before frames arrive. After recording stops, save reads the numbered files
 * back in order, encodes a looping GIF and registers it with the MediaStore.
 */
package com.melnetor.emoji;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.net.Uri;

import com.melnetor.gif.AnimatedGifEncoder;
import com.melnetor.hz.amusedface.AppConfig;
import com.melnetor.hz.amusedface.detect.NV21Sampler;
import com.melnetor.util.LogUtil;
import com.melnetor.util.StorageUtil;
import com.melnetor.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.LinkedList;

public class MovieMaker extends Thread {
	private static final String TAG = "MovieMaker";
	private static final String CACHE_DIR = "TEMP";
	private static final int SAVE_WIDTH = 240;
	private Context mContext = null;
	
	
	// Preview orientation, default 0.
	private int mOrientation = 0;
	private boolean mIsMirror = false;
	/**
	 * Number of frames written so far; cache files are named 0 to mCount minus one, and recycle
	 * deletes exactly that range.
	 */
	private int mCount = 0;

	// Display size.
	private int mDispWidth = 0;
	private int mDispHeight = 0;
	private int mVisiableWidth = 0;
	private int mVisiableHeight = 0;

	private Paint mPaint = null;
	private PaintFlagsDrawFilter mFilter = null;

	private static class Frame {
		byte[] nv21;
		int width;
		int height;
		AnimatedEmoji emoji;
	}
	/**
	 * Guards mQueue; run holds it for the whole of addFrame, so frames written plus frames queued
	 * stays unchanged while one frame moves from the queue to a file.
	 */
	private Object mLock = new Object();
	private LinkedList<Frame> mQueue = null;
	
	private boolean mRunning = false;
	
	private NumRefreshListener mNumRefreshListener = null;

	public MovieMaker(Context c) {
		mContext = c;
		setName("RecordThread");
		mQueue = new LinkedList<Frame>();
		mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mFilter = new PaintFlagsDrawFilter(0,
                Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	}

	public void recycle() {
		if (mRunning) {
			cancelRecord();
		}
		
		// The recording is cancelled first, so no new index is written by this object's worker
		// during the loop.
		for (int i = 0; i < mCount; i++) {
        	String ext = mContext.getDir(CACHE_DIR, 0).getAbsolutePath();
        	new File(ext + "/" + i).delete();
        }
        mCount = 0;
	}

	// Must be applied before calling addFrame().
	public void setDisplayOrientation(int degree, boolean mirror) {
		mOrientation = degree;
		mIsMirror = mirror;
	}

	public void setDisplaySize(int width, int height) {
		mDispWidth = width;
		mDispHeight = height;
	}
	
	public void setVisibleSize(int width, int height) {
		
		mVisiableWidth = width;
		mVisiableHeight = height;
	}
	public void addFrame(final byte[] nv21frame, int width, int height, final AnimatedEmoji emoji) {
		LogUtil.startLogTime("addFrame build");
		Bitmap bmpOriginal = NV21Sampler.toBitmap(nv21frame, width, height);
		// Swaps the dimensions for 90 or 270 degrees so the output holds the rotated frame; a
		// 640x480 frame at 90 becomes 480 wide and 640 tall.
		int emojiWidth = width;
		int emojiHeight = height;
		if (mOrientation % 180 != 0) {
			emojiWidth = height;
			emojiHeight = width;
		}
		System.out.println("addFrame width=" + width + " height=" + height + " mVisiableWidth=" + mVisiableWidth+" mVisiableHeight="+mVisiableHeight);
		// Gives the output the visible area's aspect at the output width, capped at the full
		// height; a 480x640 output with a 1080x1200 visible area gets 1200*480/1080 = 533 rows.
		// mVisiableWidth must be nonzero or the integer division throws.
		int visiableheight = mVisiableHeight*emojiWidth/mVisiableWidth;
		visiableheight = Math.min(emojiHeight, visiableheight);
		Bitmap bmp = Bitmap.createBitmap(emojiWidth, visiableheight, Bitmap.Config.ARGB_8888);

		Canvas c = new Canvas(bmp);
		c.setDrawFilter(mFilter);

		// Moves the source center to the origin, flips it horizontally if mirrored, rotates it,
		// then centers it in the full emojiWidth by emojiHeight box; the bitmap is only
		// visiableheight tall, so rows below that are clipped.
		Matrix matPreview = new Matrix();
		matPreview.postTranslate(-width/2f, -height/2f);
		if (mIsMirror) {
			matPreview.postScale(-1, +1);
		}
		matPreview.postRotate(mOrientation);
		matPreview.postTranslate(emojiWidth/2f, emojiHeight/2f);
		c.drawBitmap(bmpOriginal, matPreview, mPaint);
		
		// Maps display coordinates, in which the emoji draws itself, onto the output by scaling
		// each axis separately around the center; a 1080x1920 display on a 480x640 output scales
		// by about 0.444 and 0.333. It is set after the preview draw, so it affects only the
		// emoji.
		Matrix matEmoji = new Matrix();
		matEmoji.postTranslate(-mDispWidth/2f, -mDispHeight/2f);
		matEmoji.postScale(emojiWidth/(float)mDispWidth, emojiHeight/(float)mDispHeight);
		matEmoji.postTranslate(emojiWidth/2f, emojiHeight/2f);
		c.setMatrix(matEmoji);

		if (emoji != null) {
			emoji.drawFrame(c, mPaint);
		}

		// The source bitmap is freed here; only bmp is used past this point.
		bmpOriginal.recycle();

		LogUtil.stopLogTime("addFrame build");

		FileOutputStream stream = null;
		try {
			String ext = mContext.getDir(CACHE_DIR, 0).getAbsolutePath();
			// A failed write is only logged and mCount still advances, so that index later reads
			// back as null and save skips it.
			stream = new FileOutputStream(ext + "/" + mCount);
			
			bmp.compress(Bitmap.CompressFormat.JPEG, 85, stream);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			Util.closeSilently(stream);
		}
		bmp.recycle();

		mCount++;
		
		// The listener runs on the recording thread and gets the new count.
		if (mNumRefreshListener != null) {
			mNumRefreshListener.OnNumRefresh(mCount);
		}
	}

	public void startRecord() {
		// Thread.start may run only once per object, so one instance runs one recording session.
		if (!mRunning) {
			mRunning = true;
			super.start();
		}
	}

	public void stopRecord() {
		if (mRunning) {
			// Clearing the flag ends the outer loop in run, and the interrupt wakes the idle
			// sleep; a woken worker still drains whatever is queued before it sees the flag.
			mRunning = false;
			this.interrupt();
			Util.joinThreadSilently(this);
		}
	}

	public void cancelRecord() {
		// Emptying the queue first leaves the worker only the frame in progress.
		synchronized (mLock) {
			mQueue.clear();
		}
		stopRecord();
	}

	public void run() {
		while (mRunning) {
			// Polls every 200 ms instead of waiting on the lock; an interrupt leaves this loop at
			// once.
			while (mQueue.isEmpty()) {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) { break; }
			}
			while (!mQueue.isEmpty()) {
				synchronized (mLock) {
					Frame f = mQueue.poll();
					if (f != null)
						addFrame(f.nv21, f.width, f.height, f.emoji);
				}
			}
		}
	}

	public void addFrameAsync(byte[] nv21frame, int width, int height, AnimatedEmoji emoji) {
		// Copies the bytes so later writes to the caller's array do not change the queued frame.
		byte[] nv21 = new byte[nv21frame.length];
		System.arraycopy(nv21frame, 0, nv21, 0, nv21frame.length);
		
		Frame f = new Frame();
		f.nv21 = nv21;
		f.width = width;
		f.height = height;
		f.emoji = emoji;
		synchronized (mLock) {
			
			// The frame is queued unless written plus pending frames already equal
			// AppConfig.MAX_FRAME_SIZE, which stops the total at that limit.
			int savefrom = mCount + mQueue.size();
			if(savefrom!=AppConfig.MAX_FRAME_SIZE){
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
	 * Decodes cache file i, or returns null on any read or decode failure; if the recording flag
	 * is set, it calls stopRecord first.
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
		// Repeat 0 makes the GIF loop forever, and each frame uses AppConfig.FRAME_INTERVAL as its
		// delay.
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

			// Scale frames wider than SAVE_WIDTH down for the GIF.
			if (bmp.getWidth() > SAVE_WIDTH) {
				// Keeps the aspect at 240 wide; a 480x533 frame becomes 240x266, since 533*240/480
				// is 266.5 truncated.
				int h = bmp.getHeight() * SAVE_WIDTH / bmp.getWidth();
				bmpNew = Bitmap.createScaledBitmap(bmp, SAVE_WIDTH, h, false);
				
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
		// Registers the file with size and orientation 0 and no location, and broadcasts the new
		// picture only when the insert returned a URI.
		Uri uri = StorageUtil.insertImageToMediaStore(path, dateTaken, 0, 0, null,
				mContext.getContentResolver(), title);
		if(uri!=null){
			mContext.sendBroadcast(new Intent("android.hardware.action.NEW_PICTURE",uri));
		}
		return uri;
	}

	public void setNumRefreshListener(NumRefreshListener mNumRefreshListener) {
		this.mNumRefreshListener = mNumRefreshListener;
	}
	
}
