/*
 * Stores each bitmap as a PNG file and keeps a running byte total, which starts from the sizes of
 * files already in the folder. get refreshes a file's modification time. trim, run after each put,
 * uses that time to delete the oldest files first until the total is within the limit. get and put
 * are synchronized on the cache instance.
 */
package com.melnetor.hz.amusedface;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.melnetor.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;

/**
 * A folder of PNG bitmaps keyed by string (a file path). When the folder grows past its limit the
 * least recently used files are deleted.
 */
public class DiskLruCache {
	private static final String CACHE_FILENAME_PREFIX = "cache_";

	private final File mCacheDir;
	private final long mMaxByteSize;
	/**
	 * Counts every file in the folder, including any that were not written by put.
	 */
	private long mByteSize = 0;

	private DiskLruCache(File cacheDir, long maxByteSize) {
		mCacheDir = cacheDir;
		mMaxByteSize = maxByteSize;
		// listFiles returns null when the folder is missing or unreadable, and the total then
		// starts at 0.
		File[] files = cacheDir.listFiles();
		if (files != null) {
			for (File f : files) {
				mByteSize += f.length();
			}
		}
	}

	public static File getDiskCacheDir(Context context, String uniqueName) {
		return new File(context.getCacheDir(), uniqueName);
	}

	public static DiskLruCache openCache(Context context, File cacheDir, long maxByteSize) {
		cacheDir.mkdirs();
		return new DiskLruCache(cacheDir, maxByteSize);
	}

	/**
	 * The cached bitmap, or null on a miss.
	 */
	public synchronized Bitmap get(String key) {
		File file = getFile(key);
		if (!file.exists())
			return null;
		// Touching the file marks it as recently used, so trim removes it later than untouched
		// files.
		file.setLastModified(System.currentTimeMillis());
		return BitmapFactory.decodeFile(file.getPath());
	}

	public synchronized void put(String key, Bitmap bitmap) {
		File file = getFile(key);
		// 0 when the file is absent. Overwriting then adjusts the total by the difference; for
		// example, replacing a 40 KB file with 55 KB adds 15 KB.
		long oldSize = file.length();
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			// A failed write removes the file, so its length becomes 0 and the total drops by
			// oldSize.
			file.delete();
		} finally {
			Util.closeSilently(out);
		}
		mByteSize += file.length() - oldSize;
		trim();
	}

	private void trim() {
		if (mByteSize <= mMaxByteSize)
			return;
		File[] files = mCacheDir.listFiles();
		// Oldest modification time first.
		Arrays.sort(files, new Comparator<File>() {
			public int compare(File a, File b) {
				return Long.compare(a.lastModified(), b.lastModified());
			}
		});
		for (File f : files) {
			if (mByteSize <= mMaxByteSize)
				break;
			mByteSize -= f.length();
			f.delete();
		}
	}

	/**
	 * The name is "cache_" plus 32 hex digits from the 16-byte MD5 of the key, so the same key
	 * always maps to the same file. %02x on a byte prints its unsigned value as two digits.
	 */
	private File getFile(String key) {
		try {
			StringBuilder sb = new StringBuilder(CACHE_FILENAME_PREFIX);
			for (byte b : MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"))) {
				sb.append(String.format("%02x", b));
			}
			return new File(mCacheDir, sb.toString());
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
