/*
 * Encodes one 40x30 two-colour bitmap twice into an animated GIF in the cache directory, then
 * decodes the file with BitmapFactory and checks its size and the colour of each half. The encoder
 * is driven in order: start, then delay and repeat, then frames, then finish, each step reporting
 * success as a boolean.
 */
package com.melnetor.gif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnimatedGifEncoderTest {
	@Test
	public void writesGifThatDecodesWithTheFrameColours() {
		// The left half stays red and x 20 to 39 is blue, so the samples at (5,5) and (35,25) each
		// land in a different colour.
		Bitmap frame = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		frame.eraseColor(Color.rgb(200, 40, 40));
		for (int x = 20; x < 40; x++) {
			for (int y = 0; y < 30; y++) {
				frame.setPixel(x, y, Color.rgb(30, 60, 220));
			}
		}
		File out = new File(RuntimeEnvironment.getApplication().getCacheDir(), "t.gif");
		AnimatedGifEncoder encoder = new AnimatedGifEncoder();
		assertTrue(encoder.start(out.getAbsolutePath()));
		encoder.setDelay(200);
		encoder.setRepeat(0);
		assertTrue(encoder.addFrame(frame));
		assertTrue(encoder.addFrame(frame));
		assertTrue(encoder.finish());

		Bitmap decoded = BitmapFactory.decodeFile(out.getAbsolutePath());
		assertEquals(40, decoded.getWidth());
		assertEquals(30, decoded.getHeight());
		assertColour(Color.rgb(200, 40, 40), decoded.getPixel(5, 5));
		assertColour(Color.rgb(30, 60, 220), decoded.getPixel(35, 25));
	}

	/**
	 * Passes when red, green and blue each differ by at most 8, allowing for palette quantisation;
	 * alpha is not compared.
	 */
	private static void assertColour(int expected, int actual) {
		assertTrue(Math.abs(Color.red(expected) - Color.red(actual)) <= 8);
		assertTrue(Math.abs(Color.green(expected) - Color.green(actual)) <= 8);
		assertTrue(Math.abs(Color.blue(expected) - Color.blue(actual)) <= 8);
	}
}
