/*
 * Draws one layer of an animated face overlay: a cycle of frame bitmaps anchored to a point taken
 * from face landmarks or from the edges of the visible area. The constructor turns a reference
 * name into an anchor constant. setFaceInfo and setVisibleSize supply the geometry, nextFrame
 * steps the frame index, and drawFrame decodes frames on first use, picks the anchor, computes a
 * scale and draws the current frame. Decoded bitmaps are cached by path in a static map shared by
 * every instance, and clones share the frame array too, so recycling frames in one clip recycles
 * them for all holders.
 */
package com.melnetor.emoji;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import com.melnetor.util.BitmapUtil;
import com.melnetor.util.LogUtil;
import com.melnetor.util.Util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;

public class AnimatedClip {
	private static final int REF_LEFT_EYE = 0;
	private static final int REF_RIGHT_EYE = 1;
	private static final int REF_CENTER_EYE = 2;
	private static final int REF_MOUTH = 3;
	private static final int REF_NOSE = 4;
	private static final int REF_FACE_CENTER = 5;
	private static final int REF_FACE_CENTER_TOP = 6;
	private static final int REF_FACE_LEFT_TOP = 7;
	private static final int REF_FACE_RIGHT_TOP = 8;
	private static final int REF_IMAGE_CENTER = 9;
	private static final int REF_IMAGE_CENTER_TOP = 10;
	private static final int REF_IMAGE_RIGHT_BOTTOM = 11;
	private static final int REF_IMAGE_RIGHT_CENTER = 12;
	private static final int REF_IMAGE_CENTER_BOTTOM = 13;
	private static final int REF_IMAGE_RIGHT_TOP = 14;
	private static final int REF_FACE_CENTER_BOTTOM=15;
	private static final int REF_FACE_LEFT_CENTER=16;
	private static final int REF_FACE_RIGHT_CENTER=17;
	private static final int REF_IMAGE_LEFT_BOTTOM=18;
	private static final int REF_NONE = -1;

	/**
	 * Face width at which face-anchored frames draw at scale 1 before mFaceScale is applied; for
	 * example, a 200-pixel-wide face gives 0.5.
	 */
	private static final float STANDARD_FACE_WIDTH = 400.f;
	/**
	 * Decoded bitmaps keyed by file path and shared across all clips; an entry whose bitmap was
	 * recycled, or that holds null after a failed decode, is decoded again on the next lookup.
	 */
	private static HashMap<String, Bitmap> sMapBmp =new HashMap<String, Bitmap>();
	
	private Context mContext = null;

	/**
	 * Stays REF_NONE only if the constructor finds no matching name; drawFrame then draws nothing.
	 */
	private int mRef = REF_NONE;
	/**
	 * The pivot is a fraction of the bitmap's width and height that lands on the anchor point:
	 * 0.5/0.5 centers the bitmap on it, and 0/0 puts the top-left corner there.
	 */
	private double mPivotX = 0;
	private double mPivotY = 0;
	private String[] mPaths = null;
	/**
	 * Null until load() runs and set back to null by recycle(), so the next load builds the array
	 * again through the cache.
	 */
	private Bitmap[] mFrames = null;
	private int mCurrent = 0;
	private int mWidth = 0;
	private int mHeight = 0;
	private Rect mFace = null;
	private Point mLeye = null;
	private Point mReye = null;
	private Point mMouth = null;
	private Point mNose = null;
	
	private Matrix mMatrix = null;
	/**
	 * Stays 1 on xhdpi and denser screens. It is also checked in decodeBitmap to choose the
	 * decoder.
	 */
	private float mFaceScale = 1.f;

	/**
	 * Used only by clone(), which sets every field itself.
	 */
	private AnimatedClip() { }

	/**
	 * ref must be non-null and one of the names below; frames are not decoded here but on the
	 * first nextFrame or drawFrame.
	 */
	public AnimatedClip(Context context, String ref, double pivotX, double pivotY, final String[] framePath) {
		mContext = context;
		mPivotX = pivotX;
		mPivotY = pivotY;
		mPaths = framePath;
		mMatrix = new Matrix();

		// Screens below xhdpi get an extra scale factor
		int dpi = mContext.getResources().getDisplayMetrics().densityDpi;
		// Example: at 240 dpi, mFaceScale = 320 / 240 ≈ 1.33.
		if (dpi < DisplayMetrics.DENSITY_XHIGH)
			mFaceScale = DisplayMetrics.DENSITY_XHIGH / (float)dpi;

		if (ref.equals("left_eye"))
			mRef = REF_LEFT_EYE;
		else if (ref.equals("right_eye"))
			mRef = REF_RIGHT_EYE;
		else if (ref.equals("center_eye"))
			mRef = REF_CENTER_EYE;
		else if (ref.equals("mouth"))
			mRef = REF_MOUTH;
		else if (ref.equals("nose"))
			mRef = REF_NOSE;
		else if (ref.equals("face"))
			mRef = REF_FACE_CENTER;
		else if (ref.equals("face_center_top"))
			mRef = REF_FACE_CENTER_TOP;
		else if (ref.equals("face_left_top"))
			mRef = REF_FACE_LEFT_TOP;
		else if (ref.equals("face_left_center"))
			mRef = REF_FACE_LEFT_CENTER;
		else if (ref.equals("face_right_center"))
			mRef = REF_FACE_RIGHT_CENTER;
		else if (ref.equals("face_center_bottom"))
			mRef = REF_FACE_CENTER_BOTTOM;
		else if (ref.equals("face_right_top"))
			mRef = REF_FACE_RIGHT_TOP;
		else if (ref.equals("image"))
			mRef = REF_IMAGE_CENTER;
		else if (ref.equals("image_center_top"))
			mRef = REF_IMAGE_CENTER_TOP;
		else if (ref.equals("image_right_bottom"))
			mRef = REF_IMAGE_RIGHT_BOTTOM;
		else if (ref.equals("image_right_center"))
			mRef = REF_IMAGE_RIGHT_CENTER;
		else if (ref.equals("image_center_bottom"))
			mRef = REF_IMAGE_CENTER_BOTTOM;
		else if (ref.equals("image_right_top"))
			mRef = REF_IMAGE_RIGHT_TOP;
		else if (ref.equals("image_left_bottom"))
			mRef = REF_IMAGE_LEFT_BOTTOM;
		else {
			// An unknown name is logged and asserted, and mRef is left as REF_NONE.
			LogUtil.logE("TAG", "Unkonwn type: " + ref);
			Util.Assert(false);
	    }		
	} 

	/**
	 * Decodes every path once per lifetime of mFrames; a path that fails to decode leaves a null
	 * entry, which drawFrame skips.
	 */
	private void load() {
		if (mFrames == null) {
			mFrames = new Bitmap[mPaths.length];
			
			for (int i = 0; i < mPaths.length; ++i)
				mFrames[i] = decodeBitmap(mPaths[i]);
		}			
	}
	/**
	 * These bitmaps also sit in sMapBmp and may be in a clone's shared array, so other holders
	 * will find them recycled. drawFrame reacts to that by calling recycle itself.
	 */
	public void recycle() {
		if (mFrames != null) {
			for (Bitmap b : mFrames) {
				if (b != null && !b.isRecycled())
					b.recycle();
			}
			mFrames = null;
		}
	}

	/**
	 * Stores the given objects as they are. A null landmark makes the anchors that depend on it
	 * draw nothing.
	 */
	public void setFaceInfo(Rect face, Point leye, Point reye, Point mouth, Point nose) {
		mFace = face;
		mLeye = leye;
		mReye = reye;
		mMouth = mouth;
		mNose = nose;
	}
	/**
	 * load() must come first so that mFrames.length is known; the index wraps from the last frame
	 * back to 0.
	 */
	public void nextFrame() {
		load();
		
		if (mCurrent == mFrames.length - 1)
			mCurrent = 0;
		else
			++mCurrent;
	}

	/**
	 * Only the image-anchored references use this size; until it is set, both values are 0, so
	 * those anchors collapse onto the origin.
	 */
	public void setVisibleSize(int width, int height) {
		mWidth = width;
		mHeight = height;
	}
	public void drawFrame(Canvas c) {
		drawFrame(c, null);
	}
	public void drawFrame(Canvas c, Paint p) {
		load();
		
		Point ref = null;
		// Face anchors scale with the detected face width, and image anchors scale with screen
		// density instead.
		boolean needFaceScale = true;

		switch(mRef) {
		case REF_NONE:
			break;
		case REF_LEFT_EYE:
			if (mLeye != null)
				ref = new Point(mLeye);
			break;
		case REF_RIGHT_EYE:
			if (mReye != null)
				ref = new Point(mReye);
			break;
		case REF_CENTER_EYE:
			if (mReye != null && mLeye!=null)
				ref = new Point((mReye.x+mLeye.x)/2,(mReye.y+mLeye.y)/2);
			break;
		case REF_MOUTH:
			if (mMouth != null)
				ref = new Point(mMouth);
			break;
		case REF_NOSE:
			if (mNose != null)
				ref = new Point(mNose);
			break;
		case REF_FACE_CENTER:
			if (mFace != null)
				ref = new Point(mFace.centerX(), mFace.centerY());
			break;
		case REF_FACE_CENTER_TOP:
			if (mFace != null)
				ref = new Point(mFace.centerX(), mFace.top);
			break;
		case REF_FACE_LEFT_TOP:
			if (mFace != null)
				ref = new Point(mFace.left, mFace.top);
			break;
		case REF_FACE_LEFT_CENTER:
			if (mFace != null)
				ref = new Point(mFace.left, mFace.centerY());
			break;
		case REF_FACE_RIGHT_CENTER:
			if (mFace != null)
				ref = new Point(mFace.right, mFace.centerY());
			break;
		case REF_FACE_CENTER_BOTTOM:
			if (mFace != null)
				ref = new Point(mFace.centerX(), mFace.bottom);
			break;
		case REF_FACE_RIGHT_TOP:
			if (mFace != null)
				ref = new Point(mFace.right, mFace.top);
			break;
		// Image anchors also require mFace, so nothing is drawn until face info arrives, even
		// though the point uses only the visible size.
		case REF_IMAGE_CENTER:
			needFaceScale = false;
			if (mFace != null)
				ref = new Point(mWidth/2,mHeight/2);
			break;
		case REF_IMAGE_LEFT_BOTTOM:
			needFaceScale = false;
			if (mFace != null)
				ref = new Point(0,mHeight);
			break;
		case REF_IMAGE_RIGHT_BOTTOM:
			needFaceScale = false;
			if (mFace != null)
				ref = new Point(mWidth,mHeight);
			break;
		case REF_IMAGE_CENTER_TOP:
			needFaceScale = false;
			if (mFace != null)
				ref = new Point(mWidth/2,0);
			break;
		case REF_IMAGE_CENTER_BOTTOM:
			needFaceScale = false;
			if (mFace != null)
				ref = new Point(mWidth/2,mHeight);
			break;
		case REF_IMAGE_RIGHT_TOP:
			needFaceScale = false;
			if (mFace != null)
				ref = new Point(mWidth,0);
			break;
		case REF_IMAGE_RIGHT_CENTER:
			needFaceScale = false;
			if (mFace != null)
				ref=new Point(mWidth,mHeight/2);
			break;
		default:
			Util.Assert(false);
			break;
		}

		if (ref != null && mFrames[mCurrent] != null) {
			Bitmap bmp = mFrames[mCurrent];
			// A recycled current frame means another holder released the shared bitmaps; dropping
			// this array makes the next load decode the frames again.
			if (bmp.isRecycled()) {
				recycle();
				return;
			}
			float s;
			
			if(needFaceScale){
				s = mFace.width() / STANDARD_FACE_WIDTH;
			}
			else{
			    int dpi = mContext.getResources().getDisplayMetrics().densityDpi;
			    // Example: at 480 dpi, s = 1.5; at 240 dpi, s = 0.75, which the mFaceScale of
			    // about 1.33 brings back to 1.
			    s = (float)dpi / (float)DisplayMetrics.DENSITY_XHIGH;
			}
			s *= mFaceScale;
			
			// Order matters: move the pivot to the origin, scale about the origin, then move to
			// the anchor. Example: a 100x80 bitmap with pivot (0.5,1), s = 0.5 and anchor
			// (300,400) covers x 275..325 and y 360..400.
			mMatrix.reset();
			mMatrix.postTranslate(-bmp.getWidth() * (float)mPivotX, -bmp.getHeight() * (float)mPivotY);
			mMatrix.postScale(s, s);
			mMatrix.postTranslate(ref.x, ref.y);
			c.drawBitmap(bmp, mMatrix, p);
		}
	}
	/**
	 * Returns the cached bitmap when it is present and not recycled; otherwise decodes the file,
	 * logs any exception and caches the result, even if it is null.
	 */
	private Bitmap decodeBitmap(String path) {
		Bitmap res = sMapBmp.get(path);
		if ( res== null || res.isRecycled()) {
			InputStream is = null;

			try {
				is = new FileInputStream(path);
				// Screens below xhdpi decode through BitmapUtil.decodeBitmapResource instead of
				// BitmapFactory.decodeStream.
				if (mFaceScale > 1.0f) 
					res = BitmapUtil.decodeBitmapResource(mContext, is);
				else
					res = BitmapFactory.decodeStream(is);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				Util.closeSilently(is);
			}
			sMapBmp.put(path, res);
		}
		return res;
	}
	/**
	 * A shallow copy: the copy shares the frame array, paths and landmark objects and gets only
	 * its own Matrix, so recycling either copy affects both.
	 */
	@Override
	public AnimatedClip clone() {
		AnimatedClip cpy = new AnimatedClip();

		cpy.mContext = mContext;
		cpy.mCurrent = mCurrent;
		cpy.mFace = mFace;
		cpy.mFaceScale = mFaceScale;
		cpy.mFrames = mFrames;
		cpy.mHeight = mHeight;
		cpy.mLeye = mLeye;
		cpy.mMatrix = new Matrix();
		cpy.mMouth = mMouth;
		cpy.mNose = mNose;
		cpy.mPaths = mPaths;
		cpy.mPivotX = mPivotX;
		cpy.mPivotY = mPivotY;
		cpy.mRef = mRef;
		cpy.mReye = mReye;
		cpy.mWidth = mWidth;

		return cpy;
	}
}
