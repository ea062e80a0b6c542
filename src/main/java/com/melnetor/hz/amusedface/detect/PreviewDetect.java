/*
 * Contract for a frame detector: after initialize, detect takes a width-by-height byte frame and
 * returns Rects, and uninitialize ends use.
 */
package com.melnetor.hz.amusedface.detect;

import android.graphics.Rect;

public interface PreviewDetect {
    public abstract void initialize();

    public abstract void uninitialize();

    public abstract Rect[] detect(byte[] data, int width, int height);
}
