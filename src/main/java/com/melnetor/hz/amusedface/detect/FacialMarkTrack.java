/*
 * Wraps a native landmark tracker, loaded from two shared libraries, whose instance is held as an
 * int handle. Callers run initialize to create the instance, call figureOutline13 on an NV21 byte
 * frame or a Bitmap with a face rectangle, may call Resert, and finish with uninitialize, which
 * frees the instance and zeroes the handle. The index constants name 66 landmark slots (NUM). The
 * static helpers read two of those slots from a Point array into a Rect and never touch native
 * state.
 */
package com.melnetor.hz.amusedface.detect;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

import com.melnetor.util.Util;

public class FacialMarkTrack
{
	/**
	 * Indices 0 through 16 run along the face outline, from the left temple through the jaw and
	 * chin to the right temple.
	 */
	public static final int TEMPLE_L0  = 0;
	public static final int TEMPLE_L1  = 1;
	public static final int TEMPLE_L2  = 2;
	
	public static final int JAW_L0   = 3;
	public static final int JAW_L1   = 4;
	
	public static final int CHIN_L0  = 5;
	public static final int CHIN_L1  = 6;
	public static final int CHIN_L2  = 7;
	public static final int CHIN_CENTER = 8;
	public static final int CHIN_R2 = 9;
	public static final int CHIN_R1 = 10;
	public static final int CHIN_R0 = 11;
	
	public static final int JAW_R1 = 12;
	public static final int JAW_R0 = 13;
	
	public static final int TEMPLE_R2 = 14;
	public static final int TEMPLE_R1 = 15;
	public static final int TEMPLE_R0 = 16;
	
	public static final int OUTLINE13NUM = 15;
	
	public static final int EYEBROW_LL = 17;
	public static final int EYEBROW_LLC = 18;
	public static final int EYEBROW_LC = 19;
	public static final int EYEBROW_LRC = 20;
	public static final int EYEBROW_LR = 21;
	
	public static final int EYEBROW_RL = 22;
	public static final int EYEBROW_RLC = 23;
	public static final int EYEBROW_RC = 24;
	public static final int EYEBROW_RRC = 25;
	public static final int EYEBROW_RR = 26;
	
	public static final int NOSE_BRIDGE0 = 27;
	public static final int NOSE_BRIDGE1 = 28;
	public static final int NOSE_BRIDGE2 = 29;
	public static final int NOSE_BRIDGE3 = 30;
	
	public static final int NOSTRIL_L0 = 31;
	public static final int NOSTRIL_L1 = 32;
	public static final int NOSE_CENTER = 33;
	public static final int NOSTRIL_R1 = 34;
	public static final int NOSTRIL_R0 = 35;
	
	/**
	 * The eye indices are not declared in numeric order: the left eye uses 36 to 41 and the right
	 * eye 42 to 47, and each DOWN pair is numbered in reverse.
	 */
	public static final int CANTHUS_LL = 36;
	public static final int CANTHUS_LR = 39;
	public static final int EYE_LEFT_UP0 = 37;
	public static final int EYE_LEFT_UP1 = 38;
	public static final int EYE_LEFT_DOWN0 = 41;
	public static final int EYE_LEFT_DOWN1 = 40;
	
	public static final int CANTHUS_RL = 42;
	public static final int CANTHUS_RR = 45;
	public static final int EYE_RIGHT_UP0 = 43;
	public static final int EYE_RIGHT_UP1 = 44;
	public static final int EYE_RIGHT_DOWN0 = 47;
	public static final int EYE_RIGHT_DOWN1 = 46;
	
	public static final int LIP_CORNER_LEFT = 48,	
			LIP_UP0 = 49, LIP_UP1 = 50, LIP_UP = 51, 
			LIP_UP2 = 52, LIP_UP3 = 53, LIP_CORNER_RIGHT = 54, 
			LIP_DOWN3 = 55, LIP_DOWN2 = 56, LIP_DOWN = 57, LIP_DOWN1 = 58, LIP_DOWN0 = 59,
			LIP_INNER_UP0 = 60, LIP_INNER_UP = 61, LIP_INNER_UP1 = 62, 
			LIP_INNER_DOWN1 = 63, LIP_INNER_DOWN = 64, LIP_INNER_DOWN0 = 65;
	
	/**
	 * Total slot count; every index constant above is below 66, so a Point array of this length is
	 * long enough for each getTrack helper.
	 */
	public static final int NUM = 66;
	
	/**
	 * Native instance handle; zero means none exists, either before initialize or after
	 * uninitialize, and it is the value the guards test.
	 */
	private int mHandle = 0;
	
	/**
	 * Both libraries load once, when the class is first initialized and before any native method
	 * can run; if a library is missing, class loading fails with an UnsatisfiedLinkError.
	 */
	static 
	{
		System.loadLibrary("facialtrack");
		System.loadLibrary("facialtrack_jni");
	}
	
	public void initialize()
	{
		// Each call replaces the stored handle, so an earlier instance is released only if
		// uninitialize ran first.
		mHandle = native_create();
	}
	
	public void uninitialize()
	{
		// The zero check makes repeated calls do nothing, and zeroing the handle afterwards stops
		// later calls from passing a destroyed instance to native code.
		if(mHandle != 0)
		{
			native_destroy(mHandle);
			mHandle = 0;
		}
	}
	
	/**
	 * Does nothing when no instance exists; otherwise it forwards the handle to native_reset.
	 */
	public void Resert()
	{
		if(mHandle != 0)
			native_reset(mHandle);
	}
	
	/**
	 * Returns 30 values (OUTLINE13NUM times two), or null when the native call returns nonzero.
	 * The native side fills an int array, which is widened to doubles element by element, so
	 * coords {12, 40, ...} becomes {12.0, 40.0, ...}. The handle must be nonzero, so initialize
	 * has to come first.
	 */
	public double[] figureOutline13(byte[] nv21_data, int width, int height, Rect face_rt)
	{
		Util.Assert(mHandle != 0);
		int[] coords = new int[OUTLINE13NUM*2];
		int err =  native_figure(mHandle, nv21_data, width, height, face_rt, coords);
		double[] res = null;
		if(err == 0)
		{
			res = new double[OUTLINE13NUM*2];
			for(int i = 0; i < res.length; ++i)
				res[i] = coords[i];
		}
		return res;
	}	
	
	/**
	 * Same as the byte-array overload, but hands the Bitmap to the other native overload, which
	 * takes no width or height.
	 */
	public double[] figureOutline13(Bitmap nv21_data, Rect face_rt)
	{
		Util.Assert(mHandle != 0);
		int[] coords = new int[OUTLINE13NUM*2];
		int err =  native_figure(mHandle, nv21_data, face_rt, coords);
		double[] res = null;
		if(err == 0)
		{
			res = new double[OUTLINE13NUM*2];
			for(int i = 0; i < res.length; ++i)
				res[i] = coords[i];
		}
		return res;
	}
	
	/**
	 * Puts left,top from EYEBROW_LL and right,bottom from EYEBROW_LR without sorting, so (30,50)
	 * and (70,48) give Rect(30,50,70,48), with bottom above top. Null input gives null, and the
	 * array needs at least 22 entries.
	 */
	public static Rect getTrackLeftBrowCenter(Point[] facemarks)
	{
		Rect res = null;
		if (facemarks == null)
			return res;
		
		Point l = facemarks[EYEBROW_LL];
		Point r = facemarks[EYEBROW_LR];
		res = new Rect(l.x, l.y, r.x, r.y);
		return res;
	}
	
	/**
	 * Same packing from EYEBROW_RL and EYEBROW_RR; the array needs at least 27 entries.
	 */
	public static Rect getTrackRightBrowCenter(Point[] facemarks)
	{
		Rect res = null;
		if (facemarks == null)
			return res;
		
		Point l = facemarks[EYEBROW_RL];
		Point r = facemarks[EYEBROW_RR];
		res = new Rect(l.x, l.y, r.x, r.y);
		return res;
	}
	
	/**
	 * Same packing from CANTHUS_LL and CANTHUS_LR; the array needs at least 40 entries.
	 */
	public static Rect getTrackLeftEyeCenter(Point[] facemarks)
	{
		Rect res = null;
		if (facemarks == null)
			return res;
		
		Point l = facemarks[CANTHUS_LL];
		Point r = facemarks[CANTHUS_LR];
		res = new Rect(l.x, l.y, r.x, r.y);
		return res;
	}
	
	/**
	 * Same packing from CANTHUS_RL and CANTHUS_RR; the array needs at least 46 entries.
	 */
	public static Rect getTrackRightEyeCenter(Point[] facemarks)
	{
		Rect res = null;
		if (facemarks == null)
			return res;
		
		Point l = facemarks[CANTHUS_RL];
		Point r = facemarks[CANTHUS_RR];
		res = new Rect(l.x, l.y, r.x, r.y);
		return res;
	}
	
	/**
	 * Same packing from the two lip corners; the array needs at least 55 entries.
	 */
	public static Rect getTrackMouthCenter(Point[] facemarks)
	{
		Rect res = null;
		if (facemarks == null)
			return res;
		
		Point l = facemarks[LIP_CORNER_LEFT];
		Point r = facemarks[LIP_CORNER_RIGHT];
		res = new Rect(l.x, l.y, r.x, r.y);
		return res;
	}
	
	
	/**
	 * Same packing from NOSTRIL_L0 and NOSTRIL_R0; the array needs at least 36 entries.
	 */
	public static Rect getTrackNoseCenter(Point[] facemarks)
	{
		Rect res = null;
		if (facemarks == null)
			return res;
		
		Point l = facemarks[NOSTRIL_L0];
		Point r = facemarks[NOSTRIL_R0];
		res = new Rect(l.x, l.y, r.x, r.y);
		return res;
	}
	
	/**
	 * The int returned by native_create is the only link between native calls, and native_figure
	 * returns 0 on success, which is the value the Java callers test.
	 */
	private static native int native_create();
	
	private static native void native_destroy(int handle);
	
	private static native void native_reset(int handle);
	
	private static native int native_figure(int handle, byte[] nv21_data, int width, int height, Rect face_rt, int[] coords);
	
	private static native int native_figure(int handle, Bitmap nv21_data, Rect face_rt, int[] coords);
}
