/*
 * Stands in for the device's drawing of a bitmap through a matrix (Canvas.drawBitmap(Bitmap, Matrix, Paint)), which
 * Robolectric's legacy canvas only records: the source pixels are mapped into the canvas's bitmap (nearest pixel,
 * transparent source pixels left out). Registered in robolectric.properties; every other call is Robolectric's own.
 */
package com.melnetor.stub;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyCanvas;

@Implements(value = Canvas.class, isInAndroidSdk = false)
public class ShadowPixelCanvas extends ShadowLegacyCanvas {
	private Bitmap mTarget;

	@Implementation
	protected void __constructor__(Bitmap bitmap) {
		super.__constructor__(bitmap);
		mTarget = bitmap;
	}

	@Implementation
	protected void setBitmap(Bitmap bitmap) {
		super.setBitmap(bitmap);
		mTarget = bitmap;
	}

	@Implementation
	protected void drawBitmap(Bitmap bitmap, Matrix matrix, Paint paint) {
		super.drawBitmap(bitmap, matrix, paint);
		Matrix inverse = new Matrix();
		if (mTarget == null || !matrix.invert(inverse))
			return;
		float[] m = new float[9];
		inverse.getValues(m);
		int sw = bitmap.getWidth(), sh = bitmap.getHeight(), w = mTarget.getWidth(), h = mTarget.getHeight();
		int[] src = new int[sw * sh], dst = new int[w * h];
		bitmap.getPixels(src, 0, sw, 0, 0, sw, sh);
		mTarget.getPixels(dst, 0, w, 0, 0, w, h);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int sx = (int) Math.floor(m[0] * (x + 0.5f) + m[1] * (y + 0.5f) + m[2]);
				int sy = (int) Math.floor(m[3] * (x + 0.5f) + m[4] * (y + 0.5f) + m[5]);
				if (sx >= 0 && sy >= 0 && sx < sw && sy < sh && (src[sy * sw + sx] >>> 24) != 0)
					dst[y * w + x] = src[sy * sw + sx];
			}
		}
		mTarget.setPixels(dst, 0, w, 0, 0, w, h);
	}
}
