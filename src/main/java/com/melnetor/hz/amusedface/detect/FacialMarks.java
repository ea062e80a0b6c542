/*
 * Adapts a native eight-point landmark detector to the IFacialMarks contract, keeping its instance
 * in an int handle that initialize creates and uninitialize releases. Each figure call hands a
 * frame and a face rectangle to native code, which fills a double array. The result is converted
 * to Points, or null is returned when the native call reports a nonzero result.
 */
package com.melnetor.hz.amusedface.detect;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

import com.melnetor.util.LogUtil;
import com.melnetor.util.Util;

public class FacialMarks extends IFacialMarks
{
	/**
	 * Zero means no native instance exists; both figure overloads require it to be nonzero.
	 */
	private int mHandle = 0;
	
	static 
	{
		System.loadLibrary("facialmarks");
		System.loadLibrary("facialmarks_jni");
	}
	
	public void initialize()
	{
		mHandle = native_create();
	}
	
	public void uninitialize()
	{
		if(mHandle != 0)
		{
			native_destroy(mHandle);
			mHandle = 0;
		}
	}
	
	/**
	 * coords holds 16 doubles, with x at even and y at odd indexes for each of the
	 * IFacialMarks.NUMBER points. Casting truncates toward zero, so 12.7 becomes 12 and -0.5
	 * becomes 0.
	 */
	public Point[] figure(byte[] nv21_data, int width, int height, Rect face_rt)
	{
		Util.Assert(mHandle != 0);
		double[] coords = new double[8*2];
		// Both timing calls use the same tag, so they bracket only the native call.
		LogUtil.startLogTime("FacialMarks");
		int err =  native_figure(mHandle, nv21_data, width, height, face_rt, coords);
		LogUtil.stopLogTime("FacialMarks");
		Point[] res = null;
		if(err == 0)
		{
			res = new Point[IFacialMarks.NUMBER];
			for(int i = 0; i < res.length; ++i)
			{
				res[i] = new Point();
				res[i].x = (int)coords[i*2];
				res[i].y = (int)coords[i*2 + 1];
			}
		}
		return res;
	}	
	
	/**
	 * Same conversion as the byte-array overload, without the timing calls.
	 */
	public Point[] figure(Bitmap nv21_data, Rect face_rt)
	{
		Util.Assert(mHandle != 0);
		double[] coords = new double[8*2];
		int err =  native_figure(mHandle, nv21_data, face_rt, coords);
		Point[] res = null;
		if(err == 0)
		{
			res = new Point[IFacialMarks.NUMBER];
			for(int i = 0; i < res.length; ++i)
			{
				res[i] = new Point();
				res[i].x = (int)coords[i*2];
				res[i].y = (int)coords[i*2 + 1];
			}
		}
		return res;
	}	
	
	private static native int native_create();
	
	private static native void native_destroy(int handle);
	
	private static native int native_figure(int handle, byte[] nv21_data, int width, int height, Rect face_rt, double[] coords);
	
	private static native int native_figure(int handle, Bitmap nv21_data, Rect face_rt, double[] coords);
}
