/*
 * Stand-in for the Tencent Open SDK (com.tencent.tauth.IUiListener): answer of a UI call (login, share).
 */
package com.tencent.tauth;

import org.json.JSONObject;

public interface IUiListener {
	public void onComplete(JSONObject response);

	public void onError(UiError e);

	public void onCancel();
}
