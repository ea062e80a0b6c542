/*
 * Checked exception with no message, cause or members of its own.
 */
package com.melnetor.hz.amusedface;

public class CameraDisabledException extends Exception {

}
