package com.sns;

import org.json.JSONObject;

/**
 * Answer of Util.doUpload: the server's JSON reply, or the error that stopped the upload.
 */
public interface JSONObjectRet {
	public void onSuccess(JSONObject resp);

	public void onFailure(Exception ex);
}
