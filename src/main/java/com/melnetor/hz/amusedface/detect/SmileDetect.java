/*
 * Stores whatever setFaces receives and answers every detect call with null, whatever the frame.
 * initialize and uninitialize do nothing.
 */
package com.melnetor.hz.amusedface.detect;

import android.graphics.Rect;

/**
 * Not used at run time: nothing calls the engine's path to it. Finds nothing.
 */
public class SmileDetect {
	private Rect[] mFaces = null;

	public void initialize() {}

	public void uninitialize() {}

	public void setFaces(Rect[] faces) {
		mFaces = faces;
	}

	public Rect[] detect(byte[] nv21, int width, int height) {
		return null;
	}
}
