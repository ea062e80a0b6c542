/*
 * Defines the eight-slot landmark array that every figure implementation returns, with index
 * constants naming each slot, along with the lifecycle each implementation supplies. The static
 * helpers read two slots from such an array into a Rect. They return null when given null, which
 * is what figure returns on failure.
 */
package com.melnetor.hz.amusedface.detect;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

public abstract class IFacialMarks
{
	public static final int CENTER = 0;
	
	public static final int CANTHUS_RL = 1;
	public static final int CANTHUS_LR = 2;
	
	public static final int MOUTH_R = 3;
	public static final int MOUTH_L = 4;
	
	public static final int CANTHUS_RR = 5;
	public static final int CANTHUS_LL = 6;
	
	public static final int NOSE = 7;
	
	public static final int NUMBER = 8;
	
	public abstract void initialize();
	
	public abstract void uninitialize();
	
	public abstract Point[] figure(byte[] nv21_data, int width, int height, Rect face_rt);
	
	public abstract Point[] figure(Bitmap nv21_data, Rect face_rt);
	
	/**
	 * Puts left,top from the first point and right,bottom from the second without sorting. With
	 * FacialMarksSW output for face (100,200,220,320), this gives Rect(200,230,180,230), with left
	 * greater than right.
	 */
	public static Rect getLeftEyeCenter(Point[] facemarks)
	{
		Rect res = null;
		if (facemarks == null)
			return res;
		
		Point l = facemarks[CANTHUS_LL];
		Point r = facemarks[CANTHUS_LR];
		res = new Rect(l.x, l.y, r.x, r.y);
		return res;
	}
	
	public static Rect getRightEyeCenter(Point[] facemarks)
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
	 * MOUTH_L supplies left,top and MOUTH_R supplies right,bottom.
	 */
	public static Rect getMouthCenter(Point[] facemarks)
	{
		Rect res = null;
		if (facemarks == null)
			return res;
		
		Point l = facemarks[MOUTH_L];
		Point r = facemarks[MOUTH_R];
		res = new Rect(l.x, l.y, r.x, r.y);
		return res;
	}
}
