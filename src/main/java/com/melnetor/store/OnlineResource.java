package com.melnetor.store;

/**
 * One downloadable resource of the resource server: its key (the folder its zip unpacks to) and the zip's URL.
 */
public class OnlineResource {
	public String mKey;
	private String mDownloadPath;

	public OnlineResource(String key, String downloadPath) {
		mKey = key;
		mDownloadPath = downloadPath;
	}

	public String getDownloadPath() {
		return mDownloadPath;
	}
}
