package com.melnetor.store;

/**
 * The store's download service, one per process. The store screens' downloads are not written yet, so stop()
 * has nothing to end.
 */
public class ResourceDownloadService {
	private static ResourceDownloadService sInstance = null;

	public static synchronized ResourceDownloadService getInstance() {
		if (sInstance == null)
			sInstance = new ResourceDownloadService();
		return sInstance;
	}

	public void stop() {
	}
}
