/*
 * Holds one entry parsed by OnlineResourceDataSource. The thumbnail URL is private and read only
 * by loadThumbnail, which does network I/O. On Android that fails on the main thread, and the
 * failure is caught here and leaves mThumbnail null.
 */
package com.melnetor.store;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.melnetor.util.Util;

import java.io.InputStream;
import java.net.URL;

/**
 * One downloadable resource of the resource server: its key (the folder its zip unpacks to), its name, its
 * thumbnail and the zip's URL.
 */
public class OnlineResource {
	public String mKey;
	public String mName;
	/**
	 * Null until loadThumbnail succeeds, and still null if the server data does not decode as a
	 * bitmap.
	 */
	public Bitmap mThumbnail = null;
	private String mThumbnailPath;
	private String mDownloadPath;

	public OnlineResource(String key, String name, String thumbnailPath, String downloadPath) {
		mKey = key;
		mName = name;
		mThumbnailPath = thumbnailPath;
		mDownloadPath = downloadPath;
	}

	public String getDownloadPath() {
		return mDownloadPath;
	}

	/** Fetches the thumbnail into mThumbnail, which stays null when it can't be had. Blocks. */
	public void loadThumbnail() {
		InputStream in = null;
		// Any failure, whether a bad URL, a network error or an I/O error, is caught and printed,
		// and the stream is closed in finally.
		try {
			in = new URL(mThumbnailPath).openStream();
			mThumbnail = BitmapFactory.decodeStream(in);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			Util.closeSilently(in);
		}
	}
}
