/*
 * Reads the installed package's versionCode from the package manager, giving 0 when the package
 * cannot be found.
 */
package com.melnetor.util;

import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;

public class ManifestUtil {

	private ManifestUtil() {
	}

	/**
	 * The versionCode of the installed package, 0 if it cannot be read.
	 */
	public static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (NameNotFoundException e) {
			return 0;
		}
	}
}
