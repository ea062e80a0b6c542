/*
 * Stand-in for ShareSDK's Twitter platform (cn.sharesdk.twitter.Twitter); see Platform.
 */
package cn.sharesdk.twitter;

import android.content.Context;

import cn.sharesdk.framework.Platform;

public class Twitter extends Platform {
	public static final String NAME = "Twitter";

	public Twitter(Context context) {
		super(context);
	}

	public String getName() {
		return NAME;
	}
}
