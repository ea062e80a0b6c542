/*
 * Callback that receives an array of FaceInfo results together with the frame's bytes.
 */
package com.melnetor.hz.amusedface.detect;

public interface OnDetectListener
{
	public void onDetectFace(FaceInfo[] face_rt, byte[] data);
}
