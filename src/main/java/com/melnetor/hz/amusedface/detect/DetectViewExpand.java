/*
 * Draws a still picture scaled by one factor that fits it inside the panel while keeping its
 * aspect ratio. DetectView's own drawing then goes on top of the picture.
 */
package com.melnetor.hz.amusedface.detect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * A DetectView that draws a still picture under the emoji, at the scale that fits it into the
 * panel.
 */
public class DetectViewExpand extends DetectView {
	private Bitmap mBmp = null;
	private float mScale = 1;
	private Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

	public DetectViewExpand(Context context) {
		super(context);
	}

	public void setBmp(Bitmap bmp, int panelWidth, int panelHeight) {
		mBmp = bmp;
		// Takes the smaller of the two ratios. For example, 1000x500 in a 720x1280 panel gives
		// min(0.72, 2.56) = 0.72, so the picture is drawn at 720x360.
		mScale = Math.min(panelWidth / (float) bmp.getWidth(), panelHeight / (float) bmp.getHeight());
		// the caller resizes this view to the picture next
		requestLayout();
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas c) {
		if (mBmp != null) {
			// save and restore keep the scale from affecting what super.onDraw draws.
			c.save();
			c.scale(mScale, mScale);
			c.drawBitmap(mBmp, 0, 0, mPaint);
			c.restore();
		}
		super.onDraw(c);
	}
}
