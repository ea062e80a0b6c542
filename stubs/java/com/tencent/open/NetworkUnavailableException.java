/*
 * Stand-in for the Tencent Open SDK (com.tencent.open.NetworkUnavailableException): no network to send a request.
 */
package com.tencent.open;

public class NetworkUnavailableException extends Exception {
	public NetworkUnavailableException(String message) {
		super(message);
	}
}
