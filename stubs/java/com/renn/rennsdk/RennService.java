/*
 * Stand-in for the Renren Android SDK (com.renn.rennsdk.RennService): API calls of the signed-in user.
 * Nothing is sent. sendAsynRequest reads the photo file and answers, on the main thread, the new photo (an id
 * derived from the picture, and its description); onFailed when not signed in or the file is missing or unreadable.
 */
package com.renn.rennsdk;

import android.os.Handler;
import android.os.Looper;

import com.renn.rennsdk.param.PutPhotoParam;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.UUID;

public class RennService {
	private RennClient mClient;

	RennService(RennClient client) {
		mClient = client;
	}

	public void sendAsynRequest(final PutPhotoParam param, final RennExecutor.CallBack callBack) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (!mClient.isLogin()) {
					callBack.onFailed("NOT_LOGIN", "not signed in");
					return;
				}
				try {
					byte[] data = new byte[(int) param.getFile().length()];
					DataInputStream in = new DataInputStream(new FileInputStream(param.getFile()));
					try {
						in.readFully(data);
					} finally {
						in.close();
					}
					JSONObject photo = new JSONObject();
					photo.put("id", UUID.nameUUIDFromBytes(data).getMostSignificantBits() & Long.MAX_VALUE);
					photo.put("description", param.getDescription());
					photo.put("size", data.length);
					callBack.onSuccess(new RennResponse(photo));
				} catch (IOException e) {
					callBack.onFailed("IO_ERROR", e.getMessage());
				} catch (JSONException e) {
					callBack.onFailed("JSON_ERROR", e.getMessage());
				}
			}
		});
	}
}
