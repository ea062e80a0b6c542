/*
 * Opens the system chooser to share one image, first writing a bitmap to a file when no uri is
 * given.
 */
package com.melnetor.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ShareUtils {
	private static final String TAG = "ShareUtils";

	private ShareUtils() {
	}

	/**
	 * Offers the image to any app that takes ACTION_SEND. Without a uri, bmp is written with
	 * format into the app folder and that file is shared.
	 */
	public static void otherShare(Activity activity, Uri uri, Bitmap bmp, Bitmap.CompressFormat format) {
		if (uri == null && bmp != null) {
			// The fixed name means each share overwrites the previous file. The extension comes
			// from the format, so PNG gives share.png, and it needs DIRECTORY to exist.
			File file = new File(StorageUtil.DIRECTORY, "share." + format.name().toLowerCase());
			FileOutputStream out = null;
			try {
				out = new FileOutputStream(file);
				// Quality 90, which the PNG format ignores.
				bmp.compress(format, 90, out);
				uri = Uri.fromFile(file);
			} catch (IOException e) {
				LogUtil.logE(TAG, "write %s failed", file);
			} finally {
				Util.closeSilently(out);
			}
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/*");
		// If the write failed, uri is still null and the chooser opens without a stream.
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		activity.startActivity(Intent.createChooser(intent, null));
	}
}
