/*
 * Estimates the eight IFacialMarks points from the face rectangle alone, placing them at fixed
 * fractions of its width and height without reading any pixels. The Bitmap overload always returns
 * null, and the lifecycle methods do nothing.
 */
package com.melnetor.hz.amusedface.detect;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

public class FacialMarksSW extends IFacialMarks
{
	@Override
	public void initialize() {}

	@Override
	public void uninitialize() {}

	@Override
	public Point[] figure(byte[] nv21_data, int width, int height, Rect face_rt) 
	{
		Point[] res = new Point[IFacialMarks.NUMBER];
		int x = face_rt.left;
		int y = face_rt.top;
		int w = face_rt.right - face_rt.left;
		int h = face_rt.bottom - face_rt.top;
		// Rectangles narrower or shorter than 20 pixels give null. For face (100,200,220,320), w
		// and h are 120, center and nose fall at (160,260), the eye corners at y=230 with x of
		// 120, 140, 180 and 200, and the mouth corners at y=290 with x of 140 and 180.
		if(w < 20 || h < 20)
			res = null;
		else
		{
			int centerX = (face_rt.left + face_rt.right)/2;
			int centerY = (face_rt.top + face_rt.bottom)/2;
			res[IFacialMarks.CENTER] = new Point(centerX, centerY);
			res[IFacialMarks.NOSE] = new Point(centerX, centerY);
			// Each product is computed before the division, and the R points get the smaller x
			// values.
			res[IFacialMarks.CANTHUS_RL] = new Point(w*2/6 + x, h*3/12 + y);
			res[IFacialMarks.CANTHUS_LR] = new Point(w*4/6 + x, h*3/12 + y);
			res[IFacialMarks.CANTHUS_RR] = new Point(w/6 + x, h*3/12 + y);
			res[IFacialMarks.CANTHUS_LL] = new Point(w*5/6 + x, h*3/12 + y);			
			res[IFacialMarks.MOUTH_R] = new Point(w/3 + x, h*9/12 + y);
			res[IFacialMarks.MOUTH_L] = new Point(w*2/3 + x, h*9/12 + y);
		}
		return res;
	}
	
	@Override
	public Point[] figure(Bitmap nv21_data, Rect face_rt)
	{
		return null;
	}
}
