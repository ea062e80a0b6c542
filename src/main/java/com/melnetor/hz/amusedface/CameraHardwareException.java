/*
 * Checked exception that only wraps a throwable passed in as its cause.
 */
package com.melnetor.hz.amusedface;

public class CameraHardwareException extends Exception {

	public CameraHardwareException(Throwable th) {
		super(th);
	}

}
