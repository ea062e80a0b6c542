/*
 * Holds a pair of eye rectangles, both allocated so neither starts out null.
 */
package com.melnetor.hz.amusedface.detect;

import android.graphics.Rect;

public class EyeInfo {
	public EyeInfo() {
		eye1 = new Rect();
		eye2 = new Rect();
	}

	public Rect eye1, eye2;
}
