/*
 * Reads the channel name from the manifest meta-data and falls back to DEFAULT_CHANNEL when it is
 * absent.
 */
package com.melnetor.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;

public class CompatibilityUtil {
	private static final String DEFAULT_CHANNEL = "unknown";

	private CompatibilityUtil() {
	}

	/**
	 * The manifest meta-data UMENG_CHANNEL; never null or empty, since callers compare with it and
	 * match asset names against it.
	 */
	public static String getUMengChannel(Context context) {
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			if (ai.metaData != null && ai.metaData.get("UMENG_CHANNEL") != null) {
				// String.valueOf also covers values the manifest stored as numbers rather than
				// strings.
				String channel = String.valueOf(ai.metaData.get("UMENG_CHANNEL"));
				if (channel.length() > 0)
					return channel;
			}
		} catch (NameNotFoundException e) {
			// fall through
		}
		// Reached when the key is missing, its value is empty, or the package lookup fails.
		return DEFAULT_CHANNEL;
	}
}
