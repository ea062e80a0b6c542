/*
 * Lists the subdirectories of a root directory chosen by a subclass, sorts their names, and serves
 * them as adapter items by position. The name list is read once in the constructor, so getCount
 * and getChildDir reflect the directory as it was then. Thumbnails are decoded on demand from a
 * fixed file name inside each subdirectory. They are held in a position-keyed cache of weak
 * references, so the garbage collector may drop them and the next request decodes them again.
 */
package com.melnetor.emoji;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;
import android.widget.BaseAdapter;

import com.melnetor.util.BitmapUtil;
import com.melnetor.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

public abstract class ResourceAdapter extends BaseAdapter {

	public final static String THUMB_NAME = "thumb.png";
	public final static String THUMB_NAME2 = "thumb2.png";
	
	protected Context mContext = null;
	protected String[] mChildDirs = null;
	
	private SparseArray<WeakReference<Bitmap>> mCache;

	/**
	 * getResources, and with it the abstract getRootDir, runs inside this constructor before any
	 * subclass field initializers, so getRootDir must not depend on subclass instance fields.
	 */
	protected ResourceAdapter(Context context) {
		mContext = context;
		mCache = new SparseArray<WeakReference<Bitmap>>();
		mChildDirs = getResources();
	}
	
	/**
	 * Exchange sort in place by String.compareTo, so names order by UTF-16 code unit and ASCII
	 * uppercase comes before lowercase; for example {"b","a","c"} becomes {"a","b","c"} once the
	 * first outer pass swaps "b" and "a".
	 */
	private void sort(String[] src) {
		for (int i = 0; i < src.length; ++i) {
			for (int j=i+1; j < src.length; ++j) {
				if (src[i].compareTo(src[j]) > 0) {
					String temp = src[i];
					src[i] = src[j];
					src[j] = temp;
				}
			}
		}
	}
	
	protected String[] getResources() {
		String[] res =  new File(getRootDir()).list();
		// list() returns null when the root directory is missing
		if (res != null) {
			sort(res);
		}
		return res;
	}
	
	protected abstract String getRootDir();
	
	@Override
	public int getCount() {
		return mChildDirs == null?0:mChildDirs.length;
	}

	@Override
	public Object getItem(int position) {
		return getChildDir(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * position must lie in 0..getCount()-1, as the array is indexed directly.
	 */
	public String getChildDir(int position) {
		return mChildDirs[position];
	}
	
	public Bitmap getThumbnail(int position) {
		Bitmap bmp = null;

		WeakReference<Bitmap> wrBmp = mCache.get(position);
		if (wrBmp != null) {
			bmp = wrBmp.get();
		}
		
		if (bmp == null) {
			InputStream is = null;
			try {
				is = new FileInputStream(getRootDir()+"/"+mChildDirs[position]+"/"+THUMB_NAME);
				bmp = BitmapUtil.decodeBitmapResource(mContext, is);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (is != null) {
					Util.closeSilently(is);
				}
			}
			// An IOException leaves bmp null and stores a reference to null, which the check above
			// treats as a miss, so the file is tried again on the next call.
			wrBmp = new WeakReference<Bitmap>(bmp);
			mCache.put(position, wrBmp);
		}
		return bmp;
	}
	
	public Bitmap getThumbnail(int position, boolean isEspecial) {
		Bitmap bmp = null;

		// Shared with getThumbnail(int) for the normal file; the special file is kept under the
		// negative key -1-position, so each flag gets its own image.
		WeakReference<Bitmap> wrBmp = mCache.get(isEspecial ? -1 - position : position);
		if (wrBmp != null) {
			bmp = wrBmp.get();
		}
		
		if (bmp == null) {
			InputStream is = null;
			try {
				if(isEspecial){
					is = new FileInputStream(getRootDir()+"/"+mChildDirs[position]+"/"+THUMB_NAME2);
					bmp = BitmapUtil.decodeBitmapResource(mContext, is);
				}else{
					is = new FileInputStream(getRootDir()+"/"+mChildDirs[position]+"/"+THUMB_NAME);
					bmp = BitmapUtil.decodeBitmapResource(mContext, is);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (is != null) {
					Util.closeSilently(is);
				}
			}
			wrBmp = new WeakReference<Bitmap>(bmp);
			mCache.put(isEspecial ? -1 - position : position, wrBmp);
		}
		return bmp;
	}
}
