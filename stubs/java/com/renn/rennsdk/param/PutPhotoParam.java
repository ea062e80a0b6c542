/*
 * Stand-in for the Renren Android SDK (com.renn.rennsdk.param.PutPhotoParam): the parameters of a photo upload.
 */
package com.renn.rennsdk.param;

import java.io.File;

public class PutPhotoParam {
	private File mFile;
	private String mDescription;

	public File getFile() {
		return mFile;
	}

	public void setFile(File file) {
		mFile = file;
	}

	public String getDescription() {
		return mDescription;
	}

	public void setDescription(String description) {
		mDescription = description;
	}
}
