/*
 * Fetches update metadata on a background thread. UpdateThread builds the request URL from
 * HOST_NAME and a slug that depends on the locale, reads the JSON reply and fills an UpdateInfo.
 * The result is reported through the listener as onUpdateInfo, or as onError with one of the ERR
 * codes. The listener is called on UpdateThread, not on the caller's thread. getUpdateInfo allows
 * only one fetch at a time.
 */
package com.melnetor.hz.amusedface;

import android.content.Context;
import android.content.res.Configuration;

import com.melnetor.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateAgent {
	/**
	 * Values passed to onError: an I/O failure, a non-2xx status, a malformed or incomplete reply,
	 * or any other exception.
	 */
	public final static int ERR_NETWORK = 1;
	public final static int ERR_HTTP = 2;
	public final static int ERR_JSON = 3;
	public final static int ERR_UNKNOWN = 4;
	private static String HOST_NAME = "http://www.update-server.example:9978";
	private static String SLUG = "crazy-emoji-app";
	
	public static class UpdateInfo {
		public int versionCode;
		public String versionName;
		public String description;
		public String downloadUrl;
		
		public int protocolVersion;
		public String title;
		public String releaseNote;
	}

	public interface OnUpdateInfoLinstener {
		public void onUpdateInfo(UpdateInfo info);
		
		public void onError(int errorCode);
	}
	
	private UpdateThread mUpdateThread = null;
	
	/**
	 * Returns false and starts nothing while the previous fetch is still running. A finished
	 * thread is joined and replaced by a new one.
	 */
	public boolean getUpdateInfo(OnUpdateInfoLinstener l,Context ctx) {
		if (mUpdateThread != null) {
			if (mUpdateThread.isAlive()) return false;
			
			Util.joinThreadSilently(mUpdateThread);
			mUpdateThread = null;
		}
		
		mUpdateThread = new UpdateThread(l,ctx);
		mUpdateThread.start();
		
		return true;
	}
	
	private static class UpdateThread extends Thread{
		private OnUpdateInfoLinstener mL = null;
		private Context mContext = null;

		public UpdateThread(OnUpdateInfoLinstener l,Context ctx) {
			super.setName("UpdateThread");
			mL = l;
			mContext = ctx;
		}
		
		@Override
		public void run() {
			InputStream in = null;
			InputStreamReader reader = null;
			HttpURLConnection urlConn = null;
			UpdateInfo info = new UpdateInfo();
			String slug = SLUG;
			Configuration cfg = mContext.getResources().getConfiguration();
			// Any locale other than exactly Locale.CHINA, zh_TW included, gets the "-us" slug.
			// That gives HOST_NAME + "/resource/api/crazy-emoji-app-us/get_resources.json".
			if(!cfg.locale.equals(Locale.CHINA)){
				slug =slug + "-us";
			}
			String url = HOST_NAME + "/resource/api/" + slug + "/get_resources.json";
			try {
				URL u = new URL(url);
				
				urlConn = (HttpURLConnection) u.openConnection();
				urlConn.setInstanceFollowRedirects(true);
				urlConn.setConnectTimeout(15000);
				urlConn.setReadTimeout(15000);
				urlConn.connect();
				
				// Integer division keeps only the status class: 200 gives 2 and passes, while 304
				// gives 3 and reports ERR_HTTP. The finally block still runs after the return.
				if (( urlConn.getResponseCode()/100) != 2) {
					if(mL != null) mL.onError(ERR_HTTP);
					return;
				}
				
				in = urlConn.getInputStream();
				reader = new InputStreamReader(in);
				
				char[] buffer = new char[512];
				int len = 0;
				
				StringBuilder sb = new StringBuilder();
				// read() returns -1 at end of stream, which ends the loop.
				while((len = reader.read(buffer)) > 0) {
					sb.append(buffer,0,len);
				}
				
				// The reply must be an array. Its first element holds extras.get_download_url, a
				// path prefixed with HOST_NAME, and fields with version, desc and ownappspec_set.
				// The first entry of ownappspec_set carries version_code, protocol_version,
				// release_notes and title. Any missing key throws JSONException and reports
				// ERR_JSON.
				JSONArray a = new JSONArray(sb.toString());
				JSONObject o = a.getJSONObject(0);
				o = o.getJSONObject("extras");
				info.downloadUrl = HOST_NAME + o.getString("get_download_url");
				
				o = a.getJSONObject(0);
				o = o.getJSONObject("fields");
				info.versionName = o.getString("version");
				info.description = o.getString("desc");
				
				JSONArray specs = o.getJSONArray("ownappspec_set");
				o = specs.getJSONObject(0);
				o = o.getJSONObject("fields");
				info.versionCode = o.getInt("version_code");
				info.protocolVersion = o.getInt("protocol_version");
				info.releaseNote = o.getString("release_notes");
				info.title = o.getString("title");
				
				if (mL != null) mL.onUpdateInfo(info);
				
			} catch (IOException e) {
				if (mL != null) mL.onError(ERR_NETWORK);
				e.printStackTrace();
			} catch (JSONException e) {
				if (mL != null) mL.onError(ERR_JSON);
				e.printStackTrace();
			} catch (Exception e) {
				if (mL != null) mL.onError(ERR_UNKNOWN);
				e.printStackTrace();
			} finally {
				// The reader is closed before the stream it wraps, and each close ignores
				// failures.
				Util.closeSilently(reader);
				Util.closeSilently(in);
				urlConn.disconnect();
			}
			
			
		}
	}
	

}
