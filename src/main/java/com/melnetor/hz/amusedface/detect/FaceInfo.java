/*
 * Plain data holder: FaceDetect creates one and sets face directly through the public fields.
 */
package com.melnetor.hz.amusedface.detect;

import android.graphics.Point;
import android.graphics.Rect;

/**
 * One detected face. face is never null; the eye, mouth and marks fields stay null until filled.
 */
public class FaceInfo {
	public Rect face = new Rect();
	public Rect eye1, eye2, mouth;
	public Point[] marks;
}
