/*
 * getFrameBitmap decodes a bitmap inside try/finally, prints any exception and closes the stream
 * silently, so a failure gives null rather than an exception.
 */
package com.melnetor.facewarp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.melnetor.util.Util;

import java.io.FileInputStream;

public class FaceWarpMaker extends Thread{
	
	private static final String CACHE_DIR = "FACE_CLAPACK";
	
	public Bitmap getFrameBitmap(int position){
		FileInputStream is = null;
		Bitmap bmp = null;
		try {
			bmp = BitmapFactory.decodeStream(is);
		} catch (Exception ex) {
			ex.printStackTrace();
		}finally{
			Util.closeSilently(is);
		}
		return bmp;
	}

	public void saveFile(Bitmap bmp)
	{
		
	}
}
