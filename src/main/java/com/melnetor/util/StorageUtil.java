package com.melnetor.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;
import android.webkit.MimeTypeMap;

import java.io.File;

/**
 * Where the app saves its GIFs (the "CrazyEmoji" folder on external storage) and how they reach
 * the MediaStore.
 */
public class StorageUtil {
	private static final String TAG = "StorageUtil";

	public static final String DIRECTORY = Environment.getExternalStorageDirectory().getAbsolutePath() + "/CrazyEmoji";

	private StorageUtil() {
	}

	/**
	 * Free bytes on the internal data partition.
	 */
	public static long getSystemAvailableSize() {
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		return stat.getAvailableBytes();
	}

	/**
	 * True when external storage is mounted and DIRECTORY exists; creates DIRECTORY.
	 */
	public static boolean checkStorage() {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			return false;
		File dir = new File(DIRECTORY);
		return dir.isDirectory() || dir.mkdirs();
	}

	public static void ensureOSXCompatible() {
		new File(DIRECTORY).mkdirs();
	}

	/**
	 * Title defaults to the file name without extension; the MIME type comes from the extension.
	 * Returns null if the insert fails.
	 */
	public static Uri insertImageToMediaStore(String path, long time, int orientation, long size,
			Location loc, ContentResolver cr, String emojiTitle) {
		ContentValues values = new ContentValues(9);
		int f = path.lastIndexOf("/") + 1;
		int e = path.lastIndexOf(".");
		String title = (emojiTitle == null || emojiTitle.isEmpty()) ? path.substring(f, e) : emojiTitle;
		String ext = path.substring(e + 1);

		values.put(ImageColumns.TITLE, title);
		values.put(ImageColumns.DISPLAY_NAME, title + "." + ext);
		values.put(ImageColumns.DATE_TAKEN, time);
		values.put(ImageColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext));
		values.put(ImageColumns.ORIENTATION, orientation);
		values.put(ImageColumns.DATA, path);
		values.put(ImageColumns.SIZE, size);
		if (loc != null) {
			values.put(ImageColumns.LATITUDE, loc.getLatitude());
			values.put(ImageColumns.LONGITUDE, loc.getLongitude());
		}

		Uri uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		if (uri == null) {
			LogUtil.logE(TAG, "Failed to write MediaStore");
		}
		return uri;
	}
}
