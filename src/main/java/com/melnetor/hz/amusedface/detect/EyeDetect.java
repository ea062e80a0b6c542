/*
 * Wraps a native eye detector held by an int handle: initialize creates it, setFaces stores face
 * rectangles that detect passes in with an NV21 frame, and uninitialize frees it.
 */
package com.melnetor.hz.amusedface.detect;

import android.graphics.Rect;

public class EyeDetect {
	private int mHandle = 0;
	private Rect[] mFaces = null;

	public void initialize() {
		mHandle = native_create();
	}

	public void uninitialize() {
		native_destroy(mHandle);
	}

	public void setFaces(Rect[] faces) {
		mFaces = faces;
	}

	public EyeInfo detect(byte[] nv21, int width, int height) {
		EyeInfo rRes = null;

		int count = native_detect(mHandle, nv21, width, height, mFaces);
		// With no detection the result is null; otherwise only result 0 is read.
		if (count < 1) {
			return rRes;
		}
		rRes = new EyeInfo();

		EyeInfo r = new EyeInfo();
		count = native_eye_info(mHandle, 0, r.eye1, r.eye2);
		rRes.eye1 = r.eye1;
		rRes.eye2 = r.eye2;
		return rRes;
	}

	static private native int native_create();
	static private native void  native_destroy(int handle);
	static private native int native_detect(int handle, byte[] nv21, int width, int height, Rect[] rFaces);
	static private native int native_count(int handle);
	static private native int native_eye_info(int handle, int index, Rect eye1, Rect eye2);
}
