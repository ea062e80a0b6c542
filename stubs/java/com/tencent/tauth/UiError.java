/*
 * Stand-in for the Tencent Open SDK (com.tencent.tauth.UiError): an error answer of a UI call (login, share).
 */
package com.tencent.tauth;

public class UiError {
	public int errorCode;
	public String errorMessage;

	public UiError(int errorCode, String errorMessage) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}
}
