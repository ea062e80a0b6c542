/*
 * Keeps at most one Camera open in the process. instance lazily creates the single holder, and
 * every method is synchronized on it, so open and release from different threads do not overlap.
 */
package com.melnetor.hz.amusedface;

import android.hardware.Camera;

/**
 * Owns the one open Camera: CameraUtil.openCamera opens it here and the screens release it here.
 */
public class CameraHolder {
	private static CameraHolder sHolder;

	private Camera mCameraDevice;

	private CameraHolder() {
	}

	public static synchronized CameraHolder instance() {
		if (sHolder == null) {
			sHolder = new CameraHolder();
		}
		return sHolder;
	}

	/**
	 * Any camera already held is released first, so a failed open leaves mCameraDevice null. A
	 * RuntimeException from Camera.open is rethrown as CameraHardwareException.
	 */
	public synchronized Camera open(int cameraId) throws CameraHardwareException {
		release();
		try {
			mCameraDevice = Camera.open(cameraId);
		} catch (RuntimeException e) {
			throw new CameraHardwareException(e);
		}
		return mCameraDevice;
	}

	/**
	 * Safe to call repeatedly, because the field is nulled after the first release.
	 */
	public synchronized void release() {
		if (mCameraDevice != null) {
			mCameraDevice.release();
			mCameraDevice = null;
		}
	}
}
