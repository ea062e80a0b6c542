/*
 * Stand-in for the com.ant.liao GIF library (GifView): a View, usable from XML, that shows the GIF given to
 * setGifImage. A GifDecoder decodes it on its own thread; the first frame shows (and is put in currentImage) as soon
 * as it is decoded, and once all frames are in they play in a loop with their delays. The frames are drawn at the
 * size given to setShowDimension (their own size until then), inside the padding.
 */
package com.ant.liao;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.io.InputStream;

public class GifView extends View {
	/**
	 * COVER: the first frame shows while the rest decode.
	 */
	public enum GifImageType {
		COVER
	}

	public volatile Bitmap currentImage;
	public GifDecoder gifDecoder;
	private int mShowWidth = -1;
	private int mShowHeight = -1;
	private int mIndex = 0;
	private Rect mRect = new Rect();

	private Runnable mNextFrame = new Runnable() {
		public void run() {
			int count = gifDecoder.getFrameCount();
			if (count < 2) {
				return;
			}
			mIndex = (mIndex + 1) % count;
			currentImage = gifDecoder.getFrame(mIndex);
			invalidate();
			postDelayed(this, gifDecoder.getDelay(mIndex));
		}
	};

	public GifView(Context context) {
		super(context);
	}

	public GifView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * COVER is the only type, so there is nothing to switch.
	 */
	public void setGifImageType(GifImageType type) {
	}

	public void setShowDimension(int width, int height) {
		if (width > 0 && height > 0) {
			mShowWidth = width;
			mShowHeight = height;
			requestLayout();
		}
	}

	public void setGifImage(InputStream is) {
		if (gifDecoder != null) {
			gifDecoder.free();
		}
		removeCallbacks(mNextFrame);
		mIndex = 0;
		currentImage = null;
		gifDecoder = new GifDecoder(is, this);
		gifDecoder.start();
	}

	/** called on the decoder's thread */
	void firstFrame(GifDecoder decoder, Bitmap frame) {
		if (decoder == gifDecoder) {
			currentImage = frame;
			postInvalidate();
		}
	}

	/** called on the decoder's thread */
	void decodeFinished(GifDecoder decoder) {
		if (decoder == gifDecoder && decoder.getFrameCount() > 1) {
			postDelayed(mNextFrame, decoder.getDelay(0));
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = mShowWidth;
		int h = mShowHeight;
		Bitmap bmp = currentImage;
		if (w <= 0 && bmp != null) {
			w = bmp.getWidth();
			h = bmp.getHeight();
		}
		w = Math.max(w, 0) + getPaddingLeft() + getPaddingRight();
		h = Math.max(h, 0) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Bitmap bmp = currentImage;
		if (bmp == null) {
			return;
		}
		int left = getPaddingLeft();
		int top = getPaddingTop();
		if (mShowWidth > 0) {
			mRect.set(left, top, left + mShowWidth, top + mShowHeight);
		} else {
			mRect.set(left, top, left + bmp.getWidth(), top + bmp.getHeight());
		}
		canvas.drawBitmap(bmp, null, mRect, null);
	}
}
