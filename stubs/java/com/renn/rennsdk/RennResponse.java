/*
 * Stand-in for the Renren Android SDK (com.renn.rennsdk.RennResponse): the JSON answer of an API call.
 */
package com.renn.rennsdk;

import org.json.JSONObject;

public class RennResponse {
	private JSONObject mResponse;

	public RennResponse(JSONObject response) {
		mResponse = response;
	}

	public JSONObject getResponseObject() {
		return mResponse;
	}
}
