/*
 * Stand-in for the Tencent Open SDK (com.tencent.open.HttpStatusException): the server answered with an HTTP
 * error status.
 */
package com.tencent.open;

public class HttpStatusException extends Exception {
	public HttpStatusException(String message) {
		super(message);
	}
}
