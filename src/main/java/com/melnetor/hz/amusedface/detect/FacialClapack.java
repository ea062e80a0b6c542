/*
 * Drives a native face warp: initialize sets a frame count, source points and a bitmap.
 * FaceWarpWork sets destination points and runs the warp with its time logged, and getBmpwithIndex
 * copies one result into the given bitmap.
 */
package com.melnetor.hz.amusedface.detect;

import android.graphics.Bitmap;

import com.melnetor.util.LogUtil;

public class FacialClapack {
	static {
		// Loads the native library once, when the class is first used.
		System.loadLibrary("facial_clapack_jni");
	}

	/**
	 * No handle is passed, so all instances share one native state.
	 */
	static private native void native_create(int count, double[] srcPoints, Bitmap bmp);
	static private native void native_destroy();
	static private native void native_facewarpsetd(double[] dstPoints, Bitmap bmp);
	static private native void native_warpwork();
	
	public void initialize(int nFrame, double[] srcPoints, Bitmap bmp) {

		native_create(nFrame, srcPoints, bmp);
	}
	
	private void SetFaceWarpD(double[] dstPoints, Bitmap bmp){
		native_facewarpsetd(dstPoints, bmp) ;
	}
	
	public void FaceWarpWork( double[] dstPoints, Bitmap bmp){
		SetFaceWarpD(dstPoints, bmp);
		LogUtil.startLogTime("start_time") ;
		native_warpwork() ;
		LogUtil.stopLogTime("stop_time") ;
	}

	public void uninitialize() {
		native_destroy();
	}

	static private native void native_warpaskfor(int nPos,Bitmap bmpRet);
	
	public void getBmpwithIndex(int nPos, Bitmap bmpRet){
		native_warpaskfor(nPos,bmpRet);
	}
}
