/*
 * Decodes images from streams, files, byte arrays and HTTP, and scales bitmaps to fit a box. File
 * and byte decoding take two passes. First a bounds-only decode gives the size and sampleSize
 * picks a power-of-two subsample that keeps both sides at least the target. Then the real decode
 * runs and fit scales that result down exactly, recycling the intermediate bitmap. createBitmap
 * instead draws into a new ARGB_8888 bitmap and can enlarge.
 */
package com.melnetor.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Bitmap decoding and scaling helpers.
 */
public class BitmapUtil {
	private static final String TAG = "BitmapUtil";

	private BitmapUtil() {
	}

	/**
	 * Decodes a stream as an xhdpi resource, scaled to the device density.
	 */
	public static Bitmap decodeBitmapResource(Context context, InputStream is) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inScaled = true;
		// The source is treated as drawn for xhdpi (320 dpi), so on a 480 dpi screen a 100 px wide
		// image decodes 150 px wide.
		opts.inDensity = DisplayMetrics.DENSITY_XHIGH;
		opts.inTargetDensity = context.getResources().getDisplayMetrics().densityDpi;
		return BitmapFactory.decodeStream(is, null, opts);
	}

	/**
	 * Downloads and decodes an image; null on failure.
	 */
	public static Bitmap decodeBitmapHttp(Context context, String url) {
		HttpURLConnection conn = null;
		InputStream is = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			is = conn.getInputStream();
			// Also returns null when the body cannot be decoded as an image.
			return BitmapFactory.decodeStream(is);
		} catch (IOException e) {
			LogUtil.logE(TAG, "decode %s failed: %s", url, e);
			return null;
		} finally {
			Util.closeSilently(is);
			if (conn != null)
				conn.disconnect();
		}
	}

	/**
	 * Decodes a file scaled down to fit maxW x maxH.
	 */
	public static Bitmap getBitmap(String path, int maxW, int maxH) {
		return getThumbnail(path, maxW, maxH, true);
	}

	/**
	 * Decodes JPEG bytes scaled down to fit maxW x maxH.
	 */
	public static Bitmap getBitmap(byte[] jpeg, int maxW, int maxH) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		// With inJustDecodeBounds only outWidth and outHeight are filled; no pixels are allocated.
		BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, opts);
		opts.inSampleSize = sampleSize(opts, maxW, maxH);
		opts.inJustDecodeBounds = false;
		return fit(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, opts), maxW, maxH, true);
	}

	/**
	 * Decodes a file (a GIF gives its first frame) scaled down, never up, to fit maxW x maxH;
	 * filter smooths the scaling. Null if the file cannot be decoded.
	 */
	public static Bitmap getThumbnail(String path, int maxW, int maxH, boolean filter) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		opts.inSampleSize = sampleSize(opts, maxW, maxH);
		opts.inJustDecodeBounds = false;
		return fit(BitmapFactory.decodeFile(path, opts), maxW, maxH, filter);
	}

	/**
	 * A new bitmap holding src scaled to fit maxW x maxH, keeping its aspect ratio; at least 1x1.
	 */
	public static Bitmap createBitmap(Bitmap src, int maxW, int maxH) {
		if (src == null)
			return null;
		// Unlike fit, this also scales up: for a 100x50 source into 300x300, scale = min(3, 6) =
		// 3, giving 300x150.
		float scale = Math.min(maxW / (float) src.getWidth(), maxH / (float) src.getHeight());
		int w = Math.max(1, Math.round(src.getWidth() * scale));
		int h = Math.max(1, Math.round(src.getHeight() * scale));
		Bitmap dst = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		new Canvas(dst).drawBitmap(src, null, new Rect(0, 0, w, h), new Paint(Paint.FILTER_BITMAP_FLAG));
		return dst;
	}

	/**
	 * Doubles the sample while the next step still leaves both sides at or above the target.
	 * Example: 4000x3000 into 1000x1000 checks 4000/4 = 1000 and 3000/4 = 750, so it stops at 2.
	 * That decodes to 2000x1500, which fit then shrinks to 1000x750. Math.max(1, …) keeps a zero
	 * target from looping endlessly, and a failed bounds decode stops at 1.
	 */
	private static int sampleSize(BitmapFactory.Options opts, int maxW, int maxH) {
		int sample = 1;
		while (opts.outWidth / (sample * 2) >= Math.max(1, maxW) && opts.outHeight / (sample * 2) >= Math.max(1, maxH)) {
			sample *= 2;
		}
		return sample;
	}

	private static Bitmap fit(Bitmap bmp, int maxW, int maxH, boolean filter) {
		if (bmp == null)
			return null;
		float scale = Math.min(maxW / (float) bmp.getWidth(), maxH / (float) bmp.getHeight());
		// Never enlarges: a bitmap already inside the box is returned unchanged.
		if (scale >= 1)
			return bmp;
		int w = Math.max(1, Math.round(bmp.getWidth() * scale));
		int h = Math.max(1, Math.round(bmp.getHeight() * scale));
		Bitmap scaled = Bitmap.createScaledBitmap(bmp, w, h, filter);
		// createScaledBitmap can return the same instance, which must not be recycled because it
		// is the result.
		if (scaled != bmp)
			bmp.recycle();
		return scaled;
	}
}
