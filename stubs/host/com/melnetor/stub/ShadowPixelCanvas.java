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
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.util.ReflectionHelpers;

@Implements(value = Canvas.class, isInAndroidSdk = false)
public class ShadowPixelCanvas extends ShadowLegacyCanvas {
	@RealObject
	private Canvas mCanvas;

	@Implementation
	protected void drawBitmap(Bitmap bitmap, Matrix matrix, Paint paint) {
		super.drawBitmap(bitmap, matrix, paint);
		Bitmap target = ReflectionHelpers.getField(mCanvas, "mBitmap");
		Matrix inverse = new Matrix();
		if (target == null || !matrix.invert(inverse))
			return;
		float[] m = new float[9];
		inverse.getValues(m);
		int sw = bitmap.getWidth(), sh = bitmap.getHeight(), w = target.getWidth(), h = target.getHeight();
		int[] src = new int[sw * sh], dst = new int[w * h];
		bitmap.getPixels(src, 0, sw, 0, 0, sw, sh);
		target.getPixels(dst, 0, w, 0, 0, w, h);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int sx = (int) Math.floor(m[0] * (x + 0.5f) + m[1] * (y + 0.5f) + m[2]);
				int sy = (int) Math.floor(m[3] * (x + 0.5f) + m[4] * (y + 0.5f) + m[5]);
				// Any source pixel with nonzero alpha overwrites the target pixel outright, and
				// the paint is ignored. A device instead blends partly transparent pixels
				// source-over and applies the paint's alpha and filtering.
				if (sx >= 0 && sy >= 0 && sx < sw && sy < sh && (src[sy * sw + sx] >>> 24) != 0)
					dst[y * w + x] = src[sy * sw + sx];
			}
		}
		target.setPixels(dst, 0, w, 0, 0, w, h);
	}
}
