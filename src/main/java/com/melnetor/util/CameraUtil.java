/*
 * Turns display rotation and sensor orientation into the angles the camera API expects, and opens
 * a camera through CameraHolder after checking that device policy allows it.
 */
package com.melnetor.util;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.view.OrientationEventListener;
import android.view.Surface;

import com.melnetor.hz.amusedface.CameraDisabledException;
import com.melnetor.hz.amusedface.CameraHardwareException;
import com.melnetor.hz.amusedface.CameraHolder;

/**
 * Camera orientation helpers and camera opening through CameraHolder.
 */
public class CameraUtil {
	/**
	 * Added to the 45-degree halfway mark, so small wobbles around a boundary do not flip the
	 * snapped orientation.
	 */
	private static final int ORIENTATION_HYSTERESIS = 5;

	private CameraUtil() {
	}

	/**
	 * The rotation of the activity's display in degrees: 0, 90, 180 or 270.
	 */
	public static int getDisplayRotation(Activity activity) {
		switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
		case Surface.ROTATION_90:
			return 90;
		case Surface.ROTATION_180:
			return 180;
		case Surface.ROTATION_270:
			return 270;
		default:
			return 0;
		}
	}

	/**
	 * The value for Camera.setDisplayOrientation, mirrored for a front camera.
	 */
	public static int getDisplayOrientation(int degrees, int cameraId) {
		CameraInfo info = new CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
			// Mirrored for the front camera. Example: sensor 270 with display 90 gives (360 - 0) %
			// 360 = 0; a back sensor of 90 with display 0 gives 90.
			return (360 - (info.orientation + degrees) % 360) % 360;
		}
		return (info.orientation - degrees + 360) % 360;
	}

	/**
	 * Snaps a device orientation to 0/90/180/270, keeping the last value until the device has
	 * turned clearly past the half-way point.
	 */
	public static int roundOrientation(int orientation, int orientationHistory) {
		boolean changeOrientation = true;
		if (orientationHistory != OrientationEventListener.ORIENTATION_UNKNOWN) {
			int dist = Math.abs(orientation - orientationHistory);
			// Distance around the circle: 350 against 10 is 340, and min(340, 20) = 20.
			dist = Math.min(dist, 360 - dist);
			// Changes only at 50 degrees or more from the last value. With history 0, a reading of
			// 48 keeps 0, while 52 changes to (52 + 45) / 90 * 90 = 90.
			changeOrientation = (dist >= 45 + ORIENTATION_HYSTERESIS);
		}
		if (changeOrientation) {
			// 315 + 45 = 360, which % 360 wraps to 0.
			return ((orientation + 45) / 90 * 90) % 360;
		}
		return orientationHistory;
	}

	public static Camera openCamera(Activity activity, int cameraId)
			throws CameraHardwareException, CameraDisabledException {
		DevicePolicyManager dpm = (DevicePolicyManager) activity.getSystemService(Context.DEVICE_POLICY_SERVICE);
		// A null admin asks about every active admin. The throw happens before any camera hardware
		// is touched.
		if (dpm.getCameraDisabled(null)) {
			throw new CameraDisabledException();
		}
		return CameraHolder.instance().open(cameraId);
	}
}
