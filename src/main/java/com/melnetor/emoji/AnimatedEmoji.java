/*
 * Reads anim.json from a directory, builds one AnimatedClip per entry, and forwards frame
 * stepping, landmarks, visible size and drawing to those clips. Loading happens lazily inside
 * setFaceInfo. Until it succeeds, nextFrame and drawFrame do nothing. recycle() releases the clips
 * and clears the loaded flag, so the next setFaceInfo reads the file again.
 */
package com.melnetor.emoji;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import com.melnetor.util.Util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONObject;

public class AnimatedEmoji {
	private Context mContext = null;
	private String mPath = null;
	private boolean mIsLoaded = false;
	private int mWidth = 0;
	private int mHeight = 0;
	private AnimatedClip[] mClips = null;
	/**
	 * Largest frame count among all clips, raised during loading. It is 0 before the first load
	 * and is not reset by recycle().
	 */
	private int mMaxImages = 0;

	public AnimatedEmoji(Context context, String path) {
		mContext = context;
		mPath = path;
	}
	public void recycle() {
		if (mClips != null) {
			for (AnimatedClip clip : mClips) {
				if (clip != null)
					clip.recycle();
			}
			mClips = null;
		}
		mIsLoaded = false;
	}
	public void nextFrame() {
		if (!mIsLoaded || mClips == null)
			return;

		for(AnimatedClip clip: mClips) {
			clip.nextFrame();
		}
	}

	/**
	 * Loads the clips first, so the first call to this method is what triggers reading anim.json.
	 */
	private void setFaceInfo(Rect face, Point leye, Point reye, Point mouth, Point nose) {
		loadClips();

		// Swaps the eyes so the one with the smaller x goes out as leye; e.g. leye.x 300 and
		// reye.x 120 are swapped.
		if (leye != null && reye != null && leye.x > reye.x) {
			Point temp = leye;
			leye = reye;
			reye = temp;
		}

		if (mClips != null) {
			for (AnimatedClip clip : mClips)
				if (clip != null)
					clip.setFaceInfo(face, leye, reye, mouth, nose);
		}
	}
	/**
	 * Turns the eye and mouth rectangles into their center points; the nose arrives as a point
	 * already.
	 */
	public void setFaceInfo(Rect face, Rect leye, Rect reye, Rect mouth, Point nose) {
		setFaceInfo(
				face, 
				leye != null ? new Point(leye.centerX(), leye.centerY()) : null,
				reye != null ? new Point(reye.centerX(), reye.centerY()) : null,
				mouth != null ? new Point(mouth.centerX(), mouth.centerY()) : null,
				nose);
	}
	/**
	 * The size is kept so that clips built later get it too.
	 */
	public void setVisibleSize(int width, int height) {
		mWidth = width;
		mHeight = height;

		if (mClips != null) {
			for (AnimatedClip clip : mClips)
				if (clip != null)
					clip.setVisibleSize(width, height);
		}
	}
	public void drawFrame(Canvas c) {
		drawFrame(c, null);
	}
	public void drawFrame(Canvas c, Paint p) {
		if (!mIsLoaded)
			return ;

		// mIsLoaded is only set after mClips has been filled, so the array is non-null here.
		for(AnimatedClip clip : mClips) {
			clip.drawFrame(c, p);
		}
	}
	public int getMaxImageFrame() {
		return mMaxImages;
	}
	/**
	 * Reads the whole file in 512-char chunks and parses it as a JSON array. Each entry needs ref,
	 * pivotX, pivotY and an image array of names relative to mPath. On any exception, the error is
	 * logged and mIsLoaded stays false. mClips may then be partly filled with nulls, and the next
	 * setFaceInfo tries again.
	 */
	private void loadClips() {
		if(!mIsLoaded) {
			InputStream is = null;
			InputStreamReader in = null;
			
			try {
				is = new FileInputStream(mPath + "/anim.json");
				in = new InputStreamReader(is);
				StringBuilder sb = new StringBuilder();
				char buffer[] = new char[512]; 
				int ret;
			
				while(true) {			
					ret = in.read(buffer);
					// read() returns -1 at end of stream.
					if (ret <= 0)
						break;
					sb.append(buffer, 0, ret);
				}

				JSONArray array = new JSONArray(sb.toString());
				int length = array.length();

				mClips = new AnimatedClip[length];
				for (int i = 0; i < length; ++i) {
					JSONObject obj = array.getJSONObject(i);
					String ref = obj.getString("ref");
					double px = obj.getDouble("pivotX");
					double py = obj.getDouble("pivotY");

					JSONArray imgs = obj.getJSONArray("image");
					int n =  imgs.length();
					mMaxImages = Math.max(mMaxImages, n);

					String[] paths = new String[n];

					for (int j = 0; j < n; ++j) {
						String fn = mPath + "/" + imgs.getString(j);
						paths[j] = fn;
					}
					mClips[i] = new AnimatedClip(
							mContext, ref, px, py, paths);
					mClips[i].setVisibleSize(mWidth, mHeight);
				}
				mIsLoaded = true;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				Util.closeSilently(in);
				Util.closeSilently(is);
			}
		}
	}
	/**
	 * Returns null when the emoji is not loaded. The cloned clips share their bitmaps, and
	 * mMaxImages is not copied, so the copy reports 0.
	 */
	@Override
	public AnimatedEmoji clone() {
		if (!mIsLoaded)
			return null;
		AnimatedEmoji cpy = new AnimatedEmoji(mContext, mPath);
		cpy.mIsLoaded = mIsLoaded;
		cpy.mWidth = mWidth;
		cpy.mHeight = mHeight;	
		cpy.mClips = new AnimatedClip[mClips.length];
		for(int i = 0; i < mClips.length; ++i)
			cpy.mClips[i] = mClips[i].clone();
		
		return cpy;
	}
}
