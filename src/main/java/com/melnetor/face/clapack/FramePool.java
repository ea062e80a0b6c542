/*
 * Keeps a lazily created singleton pool of SIZE frame bitmaps read from numbered folders under
 * CLAPACK_PATH and hands one out at random on each call. getRandomFrame builds the pool on first
 * use. destroy recycles every bitmap and drops the list, so a later call loads it again.
 */
package com.melnetor.face.clapack;

import android.graphics.Bitmap;

import com.melnetor.hz.amusedface.AppConfig;

import java.util.ArrayList;

public class FramePool {
	
	public static final int SIZE = 10;
	private static final String CLAPACK_PATH = "res/clapack/object/demo";
	
	private static FramePool sInstance = null;
	
	public static FramePool getInstance() { 
		if (sInstance == null)
			sInstance = new FramePool();
		
		return sInstance;
	}

	private FramePool() { 
	}
	
	private ArrayList<Bitmap> mPool = null;
	
	public void create() {
		mPool = new ArrayList<Bitmap>();
		ClapackXYUntil until = new ClapackXYUntil(AppConfig.getInstance().appContext);
		for (int i = 0; i < SIZE; i++) {
			// Folder i holds frame i; for example, i = 3 reads
			// "res/clapack/object/demo/3/image.jpg".
			Bitmap bmp =  until.getFrameBitmap(CLAPACK_PATH + "/" + i + "/image.jpg");
			mPool.add(bmp);
		}
	}
	
	private int mLastIndex = -1;
	public Bitmap getRandomFrame() {
		if (mPool == null)
			create();
		
		// Pick a random frame that differs from the previous one
		int rnd = (int)(Math.random() * mPool.size());
		// mLastIndex starts at -1, so the first pick is never redrawn; later picks are redrawn
		// until they differ from the previous index.
		while (rnd == mLastIndex)
			rnd = (int)(Math.random() * mPool.size());
		mLastIndex = rnd;
		
		return mPool.get(rnd);
	}
	
	public void destroy() {
		if (mPool != null) {
			for (Bitmap bmp : mPool) {
				if (bmp != null && !bmp.isRecycled())
					bmp.recycle();
			}
			mPool.clear();
			mPool = null;
		}
	}
}
