/*
 * Converts a bitmap's RGB pixels to luma and two chroma values and marks skin with FaceTrack's
 * test. It then reports FaceTrack's best skin square as the face of a single FaceInfo.
 */
package com.melnetor.hz.amusedface.detect;

import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * Finds a face in a bitmap the way FaceTrack does in a frame. An empty array means no face.
 */
public class FaceDetect {
	public void initialize() {}

	public FaceInfo[] dectectFeatures(Bitmap bmp) {
		int w = bmp.getWidth(), h = bmp.getHeight();
		int[] pixels = new int[w * h];
		bmp.getPixels(pixels, 0, w, 0, 0, w, h);
		boolean[] skin = new boolean[w * h];
		for (int i = 0; i < pixels.length; i++) {
			int r = (pixels[i] >> 16) & 0xff, g = (pixels[i] >> 8) & 0xff, b = pixels[i] & 0xff;
			// Integer weights divided by 256, with chroma offset by 128. The luma weights sum to
			// 256, so white gives 255. Any grey (r = g = b) gives both chroma values 128, which
			// falls below the Cr range and so never counts as skin.
			skin[i] = FaceTrack.isSkin((77 * r + 150 * g + 29 * b) >> 8,
					((-43 * r - 85 * g + 128 * b) >> 8) + 128, ((128 * r - 107 * g - 21 * b) >> 8) + 128);
		}
		Rect r = FaceTrack.findSkin(skin, w, h);
		if (r == null)
			return new FaceInfo[0];
		FaceInfo[] res = new FaceInfo[1];
		res[0] = new FaceInfo();
		res[0].face = r;
		return res;
	}
}
