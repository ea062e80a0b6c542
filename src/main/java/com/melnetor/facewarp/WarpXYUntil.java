/*
 * Supplies the landmark point buffers and face rectangles used to warp a photo into a frame, and
 * loads frame images and JSON configs from assets. Each point buffer it returns is a flat array of
 * interleaved x,y values that ends with the same sixteen frame values. Target points come either
 * from one of ten built-in tables chosen by position or from a markers list in a JSON asset.
 * Source points are copied from the caller's array, with some y values overwritten.
 */
package com.melnetor.facewarp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import com.melnetor.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONObject;

public class WarpXYUntil {
	/**
	 * Thirty values, read as fifteen interleaved x,y pairs; the other tables below have the same
	 * length.
	 */
	private double[] clapackIndex_linZhiLing = { 144.0, 398.0, 148.0, 445.0,
			164.0, 485.0, 195.0, 524.0, 246.0, 542.0, 292.0, 520.0, 318.0,
			485.0, 330.0, 448.0, 334.0, 394.0, 278.0, 389.0, 194.0, 392.0,
			238.0, 445.0, 238.0, 485.0, 197.0, 472.0, 280.0, 472.0 };

	private double[] clapackIndex_aoBaMa = { 140.0, 375.0, 144.0, 418.0,
			156.0, 467.0, 182.0, 520.0, 246.0, 548.0, 301.0, 516.0, 324.0,
			465.0, 335.0, 414.0, 339.0, 372.0, 279.0, 366.0, 192.0, 368.0,
			233.0, 413.0, 236.0, 465.0, 186.0, 457.0, 284.0, 455.0 };

	private double[] clapackIndex_tiger = { 132.0, 359.0, 144.0, 448.0, 169.0,
			502.0, 197.0, 532.0, 239.0, 548.0, 292.0, 533.0, 318.0, 500.0,
			334.0, 448.0, 352.0, 363.0, 295.0, 359.0, 190.0, 358.0, 232.0,
			448.0, 233.0, 502.0, 176.0, 490.0, 298.0, 490.0 };

	private double[] clapackIndex_liuXiang = { 130.0, 390.0, 148.0, 439.0,
			161.0, 485.0, 189.0, 527.0, 247.0, 547.0, 297.0, 528.0, 321.0,
			490.0, 335.0, 443.0, 351.0, 387.0, 286.0, 384.0, 194.0, 385.0,
			238.0, 442.0, 243.0, 488.0, 194.0, 479.0, 277.0, 479.0 };

	private double[] clapackIndex_jinSanPang = { 134.0, 393.0, 144.0, 434.0,
			159.0, 486.0, 190.0, 526.0, 246.0, 548.0, 295.0, 528.0, 323.0,
			490.0, 339.0, 434.0, 352.0, 384.0, 291.0, 380.0, 205.0, 380.0,
			251.0, 431.0, 252.0, 481.0, 215.0, 483.0, 272.0, 483.0 };

	private double[] clapackIndex_yaoMing = { 141.0, 388.0, 148.0, 446.0,
			153.0, 485.0, 187.0, 526.0, 243.0, 542.0, 299.0, 526.0, 331.0,
			488.0, 335.0, 447.0, 346.0, 386.0, 293.0, 386.0, 202.0, 385.0,
			249.0, 444.0, 248.0, 482.0, 210.0, 481.0, 282.0, 483.0 };

	private double[] clapackIndex_hanDou = { 139.0, 381.0, 145.0, 427.0,
			157.0, 476.0, 193.0, 520.0, 243.0, 547.0, 294.0, 522.0, 329.0,
			476.0, 338.0, 425.0, 343.0, 378.0, 289.0, 377.0, 189.0, 377.0,
			240.0, 424.0, 242.0, 479.0, 199.0, 468.0, 281.0, 466.0 };

	private double[] clapackIndex_lion = { 142.0, 341.0, 163.0, 433.0, 186.0,
			494.0, 205.0, 530.0, 247.0, 546.0, 287.0, 530.0, 305.0, 494.0,
			325.0, 436.0, 343.0, 341.0, 298.0, 338.0, 191.0, 338.0, 246.0,
			433.0, 252.0, 492.0, 213.0, 506.0, 277.0, 506.0 };

	private double[] clapackIndex_panda = { 142.0, 341.0, 118.0, 433.0, 139.0,
			458.0, 187.0, 503.0, 262.0, 524.0, 337.0, 496.0, 373.0, 454.0,
			382.0, 428.0, 388.0, 377.0, 292.0, 374.0, 205.0, 371.0, 252.0,
			426.0, 259.0, 457.0, 230.0, 453.0, 280.0, 447.0 };

	private double[] clapackIndex_xiaoMei = { 133.0, 380.0, 141.0, 447.0,
			164.0, 488.0, 192.0, 518.0, 244.0, 543.0, 294.0, 520.0, 322.0,
			490.0, 343.0, 451.0, 350.0, 383.0, 319.0, 383.0, 170.0, 380.0,
			244.0, 447.0, 242.0, 479.0, 211.0, 487.0, 275.0, 484.0 };

	/**
	 * Eight fixed x,y pairs that are appended to every buffer this class returns, so the trailing
	 * sixteen values match across buffers.
	 */
	private double[] clapacek_frame = { 52.0, 175.0,

	52.0, 406.0,

	52.0, 626.0,

	240.0, 626.0,

	422.0, 626.0,

	422.0, 406.0,

	422.0, 175.0,

	240.0, 175.0,

	};
	/**
	 * getClapackIndex indexes this order with selPosition; a value outside 0 to 9 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private double[][] clapackGoup = { clapackIndex_lion,
			clapackIndex_jinSanPang, clapackIndex_linZhiLing,
			clapackIndex_xiaoMei, clapackIndex_yaoMing, clapackIndex_aoBaMa,
			clapackIndex_tiger, clapackIndex_liuXiang, clapackIndex_hanDou,
			clapackIndex_panda };

	private Context mContext;

	public WarpXYUntil(Context context) {
		mContext = context;
	}

	/**
	 * 获得人物标志位
	 */
	public double[] getClapackIndex(int selPosition) {
		// The result is the chosen table followed by the frame points, 30 + 16 = 46 values. The
		// frame points land at indices 30 to 45 because the first loop leaves inda at 30.
		double clapacke_index[] = new double[clapackGoup[selPosition].length
				+ clapacek_frame.length];
		int inda = 0;
		double objIndex[] = clapackGoup[selPosition];
		for (inda = 0; inda < objIndex.length; inda++) {
			clapacke_index[inda] = objIndex[inda];
		}
		for (int i = 0; i < clapacek_frame.length; i++) {
			clapacke_index[inda++] = clapacek_frame[i];
		}
		return clapacke_index;

	}

	/**
	 * 获得原图的映射坐标系
	 */
	public double[] getCalpackOrgIndex(double srcIndex[]) {
		// srcIndex needs at least 26 values, since indices up to 25 are read. The frame points
		// start right after the copied values.
		double clapacke_index[] = new double[srcIndex.length
				+ clapacek_frame.length];
		int inda = 0;
		for (inda = 0; inda < srcIndex.length; inda++) {

			clapacke_index[inda] = srcIndex[inda];
		}
//		用源图像中特定点的y坐标覆盖部分轮廓点的y坐标
		clapacke_index[1] = srcIndex[19];
		clapacke_index[3] = srcIndex[23];
		clapacke_index[5] = srcIndex[25];
		clapacke_index[17] = srcIndex[21];
		clapacke_index[15] = srcIndex[23];
		clapacke_index[13] = srcIndex[25];

		for (int i = 0; i < clapacek_frame.length; i++) {
			clapacke_index[inda++] = clapacek_frame[i];
		}
		return clapacke_index;

	}

	/**
	 * 获得动画
	 */
	public Bitmap getFrameBitmap(String path) {
		InputStream is = null;
		Bitmap bmp = null;
		try {

			is = mContext.getAssets().open(path);
			// Asks for 32-bit ARGB pixels. The result is null if the asset cannot be opened or
			// decoded, and the stream is closed in either case.
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inScaled = true;
			opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
			bmp = BitmapFactory.decodeStream(is, null, opts);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			Util.closeSilently(is);
		}
		return bmp;
	}

	/**
	 * 获得动画人脸框
	 */
	public Rect getFrameFaceRect(int selPosition) {
		try {
			// Reads face_rect as left, top, right, bottom. Any failure, including a missing file
			// whose null JSON then throws, makes the method return null.
			final JSONObject configJson = getJsonObject("res/warp/frame/"
					+ selPosition + "/config.json");
			JSONArray m = configJson.getJSONArray("face_rect");
			Rect rect = new Rect(m.getInt(0), m.getInt(1), m.getInt(2),
					m.getInt(3));
			return rect;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

	}

	public double[] getObjectMarkBuf(String filename) {
		final JSONObject configJson = getJsonObject(filename);
		double[] mMarks = null;
		JSONArray markArray = null;
		try {
			markArray = configJson.getJSONArray("markers");
			// Leaves room for the sixteen frame values after the markers. The swap below reads
			// indices up to 21, so with fewer than 22 markers it throws outside the try, and the
			// exception reaches the caller.
			mMarks = new double[markArray.length() + clapacek_frame.length];
			for (int i = 0; i < markArray.length(); i++) {
				mMarks[i] = markArray.getDouble(i);
			}
		} catch (Exception e) {
			// A missing or unreadable config returns null, which the callers check.
			e.printStackTrace();
			return null;
		}
//		交换第9、10两个点的坐标
		double temp = mMarks[18];
		mMarks[18] = mMarks[20];
		mMarks[20] = temp;

		temp = mMarks[19];
		mMarks[19] = mMarks[21];
		mMarks[21] = temp;

		// The frame points are appended right after the last marker.
		int inda = markArray.length();
		for (int i = 0; i < clapacek_frame.length; i++) {
			mMarks[inda++] = clapacek_frame[i];
		}
		return mMarks;

	}

	/**
	 * Reads the whole asset in 512-char chunks using the platform default charset, then parses it.
	 * Any failure is logged and null is returned, and both streams are closed either way.
	 */
	private JSONObject getJsonObject(String filename) {
		InputStream is = null;
		InputStreamReader isr = null;
		try {
			is = mContext.getAssets().open(filename);
			isr = new InputStreamReader(is);
			StringBuilder sb = new StringBuilder();
			char[] buf = new char[512];
			int len;
			while ((len = isr.read(buf)) > 0) {
				sb.append(buf, 0, len);
			}
			return new JSONObject(sb.toString());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			Util.closeSilently(isr);
			Util.closeSilently(is);
		}
		return null;
	}

	/**
	 * 获取图片中脸的坐标
	 */
	public Rect getImageFaceRect() {
		/**
		 * 左上角点x坐标
		 */
		int left = 101;
		/**
		 * 左上角点y坐标
		 */
		int top = 257;
		/**
		 * 右下角点x坐标
		 */
		int right = 381;
		/**
		 * 右下角点y坐标 341+257=598
		 */
		int bottom = 598;

		// Always the same rectangle, 280 wide and 341 tall; nothing in the image is read.
		return new Rect(left, top, right, bottom);
	}
}
