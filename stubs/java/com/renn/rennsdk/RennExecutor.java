/*
 * Stand-in for the Renren Android SDK (com.renn.rennsdk.RennExecutor): only its answer interface CallBack.
 */
package com.renn.rennsdk;

public class RennExecutor {
	public interface CallBack {
		public void onSuccess(RennResponse response);

		public void onFailed(String errorCode, String errorMessage);
	}
}
