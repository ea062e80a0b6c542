/*
 * Marks each pixel of an NV21 frame as skin or not and passes the mask to findSkin. FaceDetect
 * uses the same isSkin and findSkin for bitmaps.
 */
package com.melnetor.hz.amusedface.detect;

import android.graphics.Rect;

/**
 * Finds a face in an NV21 frame as the largest face-sized square that is mostly skin tones.
 */
public class FaceTrack implements PreviewDetect {
	public void initialize() {}

	public void uninitialize() {}

	public Rect[] detect(byte[] data, int width, int height) {
		boolean[] skin = new boolean[width * height];
		int uv = width * height;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// The chroma plane follows the width×height luma plane as V,U pairs at half
				// resolution in both directions. Each pair serves a 2x2 block: data[p] is V (Cr)
				// and data[p+1] is U (Cb).
				int p = uv + (y >> 1) * width + (x & ~1);
				skin[y * width + x] = isSkin(data[y * width + x] & 0xff, data[p + 1] & 0xff, data[p] & 0xff);
			}
		}
		Rect r = findSkin(skin, width, height);
		// Returns null rather than an empty array when no square qualifies.
		return r == null ? null : new Rect[] { r };
	}

	/**
	 * All bounds are inclusive except the luma floor, which must be exceeded.
	 */
	static boolean isSkin(int y, int cb, int cr) {
		return y > 40 && cb >= 77 && cb <= 127 && cr >= 133 && cr <= 173;
	}

	/**
	 * Tries squares from 9/10 down to 2/10 of the short side and returns the first size whose
	 * best position is at least 55% skin, or null.
	 */
	static Rect findSkin(boolean[] skin, int width, int height) {
		// Summed-area table padded with a zero row and column, so the skin count of any square
		// takes four lookups.
		int[] sum = new int[(width + 1) * (height + 1)];
		for (int y = 0; y < height; y++) {
			int row = 0;
			for (int x = 0; x < width; x++) {
				row += skin[y * width + x] ? 1 : 0;
				sum[(y + 1) * (width + 1) + x + 1] = sum[y * (width + 1) + x + 1] + row;
			}
		}
		int shortSide = Math.min(width, height);
		for (int k = 9; k >= 2; k--) {
			int s = shortSide * k / 10;
			// Positions advance by an eighth of the side. Larger sizes are tried first, and the
			// first position with the highest count wins ties. For example, a 640x480 frame starts
			// with s = 432 and step 54, and needs best ≥ 102644, since 432²×55/100 = 102643.2.
			int step = Math.max(1, s / 8);
			int best = -1, bx = 0, by = 0;
			for (int y = 0; y + s <= height; y += step) {
				for (int x = 0; x + s <= width; x += step) {
					int n = sum[(y + s) * (width + 1) + x + s] - sum[y * (width + 1) + x + s]
							- sum[(y + s) * (width + 1) + x] + sum[y * (width + 1) + x];
					if (n > best) {
						best = n;
						bx = x;
						by = y;
					}
				}
			}
			// When the short side is under 5, s becomes 0 at k=2 and best is 0. The s > 0 test
			// stops a zero-sized square from passing the threshold.
			if (s > 0 && best * 100 >= s * s * 55)
				return new Rect(bx, by, bx + s, by + s);
		}
		return null;
	}
}
