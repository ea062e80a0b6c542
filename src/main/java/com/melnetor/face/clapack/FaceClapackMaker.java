/*
 * Decodes a Bitmap from a FileInputStream, printing and swallowing any exception so the caller
 * gets null on failure, and closes the stream quietly in finally.
 */
package com.melnetor.face.clapack;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.melnetor.util.Util;

import java.io.FileInputStream;

public class FaceClapackMaker extends Thread{
	
	final static  private String CACHE_DIR = "FACE_CLAPACK";
	
	
	public void saveFile(Bitmap bmp){
	}
	
	public Bitmap getFrameBitmap(int position){
		FileInputStream is = null;
		Bitmap bmp = null;
		try{
			bmp = BitmapFactory.decodeStream(is);
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			Util.closeSilently(is);
		}
		return bmp;
	}
	
}
