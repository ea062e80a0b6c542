/*
 * Draws a frame bitmap scaled to fit the view inside its layout margin, with a region of another
 * image drawn beneath it into a rectangle given in frame-bitmap coordinates. The scaling matrix is
 * rebuilt whenever the frame or the view size changes. Drawing is skipped until both bitmaps are
 * set.
 */
package com.melnetor.face.clapack;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class PreviewView extends View {
	private Bitmap mBmpImage = null;
	private Bitmap mBmpFrame = null;
	private Rect mRectSrc = null;
	private Rect mRectDst = null;
	private int mMargin = 0;
	private Matrix mMatrix = null;

	public PreviewView(Context context) {
		super(context);

		init();
	}

	public PreviewView(Context context, AttributeSet attrs) {
		super(context, attrs);

		int[] attrsArray = new int[] { android.R.attr.layout_margin };
		
		TypedArray ta = context.obtainStyledAttributes(attrs, attrsArray);
		// Only android:layout_margin is read, and it is used as one inset for all four sides. It
		// defaults to 0 when absent.
		mMargin = ta.getDimensionPixelSize(0, 0);
		ta.recycle();
		
		init(); 
	}

	private void init() {
		mMatrix = new Matrix();
	}

	public void setImage(Bitmap bmp, Rect rcDisp) {
		mBmpImage = bmp;
		mRectSrc = rcDisp;
		invalidate();
	}

	public void setFrame(Bitmap bmp, Rect rcDisp) {
		mBmpFrame = bmp;
		mRectDst = rcDisp;		
		refreshMatrix();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		refreshMatrix();
	}

	// Maps the frame bitmap into the view area inside the margins
	private void refreshMatrix() {
		int viewWidth = getWidth();
		int viewHeight = getHeight();
		if (viewWidth != 0 && mBmpFrame != null) {
			RectF rcFrom = new RectF(mMargin, mMargin, viewWidth - mMargin, viewHeight - mMargin);
			RectF rcTo = new RectF(0, 0, mBmpFrame.getWidth(), mBmpFrame.getHeight());
			mMatrix.reset();
			// CENTER keeps the aspect ratio. For a 600x800 view with margin 20, the area is
			// 560x760. A 480x800 frame scales by min(1.167, 0.95) = 0.95 to 456x760 and is placed
			// at x = 20 + 52 = 72, y = 20.
			mMatrix.setRectToRect(rcTo, rcFrom, Matrix.ScaleToFit.CENTER);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mBmpImage == null || mBmpFrame == null)
			return;
		
		// After concat, both draws use frame-bitmap coordinates. The mRectSrc part of the image
		// lands in mRectDst, and the frame at 0,0 is painted over it.
		canvas.concat(mMatrix);
		canvas.drawBitmap(mBmpImage, mRectSrc, mRectDst, null);
		canvas.drawBitmap(mBmpFrame, 0, 0, null);
	}
}
