/*
 * downSample walks the output grid and asks map which subsampled source position each output pixel
 * comes from, so shrinking and rotating happen in one pass. It does luma first, then one chroma
 * pair per 2x2 output block. mPos is scratch space shared by map and downSample, so one instance
 * must not be used by two threads at once. toBitmap converts NV21 to ARGB with integer arithmetic.
 */
package com.melnetor.hz.amusedface.detect;

import android.graphics.Bitmap;

/**
 * Shrinks an NV21 frame by a whole factor and turns it clockwise by 0, 90, 180 or 270 degrees.
 */
public class NV21Sampler {
	private int[] mPos = new int[2];

	public void destroy() {}

	/**
	 * dst is NV21 of (srcW/sample)x(srcH/sample), with the sides swapped for 90 and 270.
	 */
	public void downSample(byte[] src, int srcW, int srcH, byte[] dst, int sample, int rotation) {
		int iw = srcW / sample, ih = srcH / sample;
		// For example, 640x480 with sample 2 and rotation 90 gives iw 320 and ih 240, so the
		// output is 240 wide and 320 high.
		int ow = rotation % 180 == 0 ? iw : ih, oh = rotation % 180 == 0 ? ih : iw;
		for (int y = 0; y < oh; y++) {
			for (int x = 0; x < ow; x++) {
				map(x, y, iw, ih, rotation);
				// Nearest neighbour: takes one source pixel with no averaging.
				dst[y * ow + x] = src[mPos[1] * sample * srcW + mPos[0] * sample];
			}
		}
		// Each output chroma pair comes from the source position of its block's top-left pixel.
		// The row is halved for the chroma plane, and & ~1 aligns the column to a V,U pair.
		for (int y = 0; y < oh / 2; y++) {
			for (int x = 0; x < ow / 2; x++) {
				map(x * 2, y * 2, iw, ih, rotation);
				int s = srcW * srcH + (mPos[1] * sample / 2) * srcW + ((mPos[0] * sample) & ~1);
				// The output chroma rows also hold ow bytes each, that is ow/2 pairs, after the
				// ow×oh luma plane.
				int d = ow * oh + y * ow + x * 2;
				dst[d] = src[s];
				dst[d + 1] = src[s + 1];
			}
		}
	}

	// Output (x,y) to the position on the subsampled source grid.
	private void map(int x, int y, int iw, int ih, int rotation) {
		// Rotation is clockwise. At 90, output (0,0) takes source (0, ih-1), the bottom-left
		// pixel. Any value other than 90, 180 or 270 maps without rotation.
		switch (rotation) {
		case 90:
			mPos[0] = y;
			mPos[1] = ih - 1 - x;
			break;
		case 180:
			mPos[0] = iw - 1 - x;
			mPos[1] = ih - 1 - y;
			break;
		case 270:
			mPos[0] = iw - 1 - y;
			mPos[1] = x;
			break;
		default:
			mPos[0] = x;
			mPos[1] = y;
		}
	}

	/**
	 * Returns a new, unrotated width x height ARGB_8888 bitmap.
	 */
	public static Bitmap toBitmap(byte[] nv21, int width, int height) {
		int[] argb = new int[width * height];
		for (int y = 0; y < height; y++) {
			int uv = width * height + (y >> 1) * width;
			for (int x = 0; x < width; x++) {
				// Values are kept as 8-bit channels times 1024 and clamped to 18 bits, 0 to
				// 262143. Luma starts at 16, so Y=16 with U=V=128 gives black.
				int yy = Math.max(0, (nv21[y * width + x] & 0xff) - 16) * 1192;
				int v = (nv21[uv + (x & ~1)] & 0xff) - 128;
				int u = (nv21[uv + (x & ~1) + 1] & 0xff) - 128;
				int r = Math.min(262143, Math.max(0, yy + 1634 * v));
				int g = Math.min(262143, Math.max(0, yy - 833 * v - 400 * u));
				int b = Math.min(262143, Math.max(0, yy + 2066 * u));
				// The shifts move bits 10 to 17 of each channel into the red, green and blue
				// bytes, with alpha set to opaque.
				argb[y * width + x] = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
			}
		}
		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bmp.setPixels(argb, 0, width, 0, 0, width, height);
		return bmp;
	}
}
