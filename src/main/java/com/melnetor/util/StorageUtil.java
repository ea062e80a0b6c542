/*
 * Locates the app's folder on external storage, reports free internal space, checks that the
 * folder is usable, and forwards MediaStore inserts to MovieMakerExpand.
 */
package com.melnetor.util;

import android.content.ContentResolver;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;

import com.melnetor.emoji.MovieMakerExpand;

import java.io.File;

/**
 * Where the app saves its GIFs (the "CrazyEmoji" folder on external storage) and how they reach
 * the MediaStore.
 */
public class StorageUtil {
	/**
	 * Computed once at class load from the external storage path of that moment.
	 */
	public static final String DIRECTORY = Environment.getExternalStorageDirectory().getAbsolutePath() + "/CrazyEmoji";

	private StorageUtil() {
	}

	/**
	 * Free bytes on the internal data partition.
	 */
	public static long getSystemAvailableSize() {
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		// Bytes available to the app on the data partition.
		return stat.getAvailableBytes();
	}

	/**
	 * True when external storage is mounted and DIRECTORY exists; creates DIRECTORY.
	 */
	public static boolean checkStorage() {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			return false;
		File dir = new File(DIRECTORY);
		// isDirectory is checked first because mkdirs returns false when the folder already
		// exists.
		return dir.isDirectory() || dir.mkdirs();
	}

	public static void ensureOSXCompatible() {
		// Its result is ignored, and unlike checkStorage it does not check whether storage is
		// mounted.
		new File(DIRECTORY).mkdirs();
	}

	/** The same insert as MovieMakerExpand's: the GIF's row with its _data path, title and MIME type. */
	public static Uri insertImageToMediaStore(String path, long time, int orientation, long size,
			Location loc, ContentResolver cr, String emojiTitle) {
		return MovieMakerExpand.insertImageToMediaStore(path, time, orientation, size, loc, cr, emojiTitle);
	}
}
