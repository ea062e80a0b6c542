/*
 * Draws a region of a photo under a frame bitmap, with both scaled together to fit the view. The
 * frame's pixel size sets the drawing coordinates: a matrix maps it into the view, inset by the
 * layout_margin read from XML, and the photo's source rect is drawn into a destination rect given
 * in frame pixels.
 */
package com.melnetor.facewarp;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class WarpPreviewView extends View {
	private Bitmap		mBmpImage	= null;
	private Bitmap		mBmpFrame	= null;
	private Rect		mRectSrc	= null;
	private Rect		mRectDst	= null;
	private int			mMargin		= 0;
	private Matrix		mMatrix		= null;
	
	public WarpPreviewView(Context context) {
		super(context);
		init();
	}
	
	public WarpPreviewView(Context context, AttributeSet attrs) {
		super(context, attrs);
		int[] attrsArray = {
	        android.R.attr.layout_margin,
	      };
	      TypedArray ta = context.obtainStyledAttributes(attrs, attrsArray);
	      mMargin = ta.getDimensionPixelSize(0, 0);
	      ta.recycle();
		init();
	}
	
	private void init() {
		mMatrix = new Matrix();
	}
	
	public void setImage(Bitmap image, Rect disp) {
		mBmpImage = image;
		mRectSrc = disp;
		invalidate();
	}
	
	public void setFrame(Bitmap frame, Rect disp) {
		mBmpFrame = frame;
		mRectDst = disp;
		refreshMatrix();
		invalidate();
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		refreshMatrix();
	}
	
	/**
	 * Fits the frame, keeping its aspect ratio, centred in the inset area. For example, a 500x500
	 * view with margin 10 and a 480x640 frame gives a 480x480 area and a scale of 0.75, so the
	 * frame becomes 360x480 and starts at x=70, y=10.
	 */
	private void refreshMatrix() {
		int vw = getWidth();
		int vh = getHeight();
		
		if(vw==0 || mBmpFrame==null)
			return;
		RectF rcView = new RectF(mMargin, mMargin, vw-mMargin, vh-mMargin);
		RectF rcFrame = new RectF(0, 0, mBmpFrame.getWidth(), mBmpFrame.getHeight());
		mMatrix.reset();
		mMatrix.setRectToRect(rcFrame, rcView, Matrix.ScaleToFit.CENTER);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if(mBmpImage==null || mBmpFrame==null)
			return;
		
		canvas.concat(mMatrix);
		
		// The photo is drawn first so that the frame's pixels cover it.
		canvas.drawBitmap(mBmpImage, mRectSrc, mRectDst, null);
		canvas.drawBitmap(mBmpFrame, 0, 0, null);
	}
}
