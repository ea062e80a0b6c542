/*
 * Checks two detect helpers on plain inputs. NV21Sampler.toBitmap gets a 4x2 frame with a white
 * top row, a black bottom row and neutral chroma. FacialMarks.figure must return
 * IFacialMarks.NUMBER points, all inside the given face rectangle.
 */
package com.melnetor.hz.amusedface.detect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DetectNativeTest {
	@Test
	public void nv21ToBitmapConvertsKnownFrame() {
		int w = 4, h = 2;
		// NV21 holds a full-size Y plane, then interleaved V/U at quarter resolution: 4 * 2 + 4 =
		// 12 bytes.
		byte[] nv21 = new byte[w * h * 3 / 2];
		for (int i = 0; i < w * h; i++) {
			nv21[i] = (byte) (i < w ? 235 : 16); // white row over black row
		}
		for (int i = w * h; i < nv21.length; i++) {
			nv21[i] = (byte) 128; // no chroma
		}
		Bitmap bmp = NV21Sampler.toBitmap(nv21, w, h);
		assertEquals(w, bmp.getWidth());
		assertEquals(h, bmp.getHeight());
		// Pixel (1,0) lies in the white row and pixel (1,1) in the black row, with margins for
		// conversion rounding.
		assertTrue(Color.red(bmp.getPixel(1, 0)) > 240 && Color.blue(bmp.getPixel(1, 0)) > 240);
		assertTrue(Color.green(bmp.getPixel(1, 1)) < 15);
	}

	@Test
	public void facialMarksOnBitmapLieInsideTheFace() {
		Bitmap bmp = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.rgb(220, 170, 140));
		Rect face = new Rect(40, 50, 160, 170);
		FacialMarks marks = new FacialMarks();
		// initialize comes before figure and uninitialize after it.
		marks.initialize();
		Point[] points = marks.figure(bmp, face);
		marks.uninitialize();
		assertNotNull(points);
		assertEquals(IFacialMarks.NUMBER, points.length);
		for (Point p : points) {
			assertTrue(p.toString(), face.contains(p.x, p.y));
		}
	}
}
