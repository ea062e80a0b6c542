/*
 * load builds the list URL from the host constant and the slug and reads the whole response body.
 * It parses every entry and only then swaps in the new list, so a failed load keeps the previous
 * list, which is empty at first. getCount and get index that list; the context argument is not
 * kept.
 */
package com.melnetor.store;

import android.content.Context;

import com.melnetor.util.Util;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The resource list of one slug on the resource server: an array of {extras:{get_download_url, get_icon_url},
 * fields:{name, title}}; the name is the resource's key, the title the name shown.
 */
public class OnlineResourceDataSource {
	/**
	 * The icon and download paths in the JSON are relative and get this prefix.
	 */
	private static final String HOST_NAME = "http://www.resource-server.example:9978";

	private String mSlug;
	private int mTimeout;
	private List<OnlineResource> mList = new ArrayList<OnlineResource>();

	public OnlineResourceDataSource(Context context, String slug, int timeout) {
		mSlug = slug;
		mTimeout = timeout;
	}

	/** Fetches the list; true on success. Blocks. */
	public boolean load() {
		InputStream in = null;
		InputStreamReader reader = null;
		HttpURLConnection urlConn = null;
		try {
			// The timeout is in milliseconds and applies to both connecting and each read.
			urlConn = (HttpURLConnection) new URL(HOST_NAME + "/resource/api/" + mSlug + "/get_resources.json").openConnection();
			urlConn.setInstanceFollowRedirects(true);
			urlConn.setConnectTimeout(mTimeout);
			urlConn.setReadTimeout(mTimeout);
			// Any status outside 200 to 299 fails, and finally still disconnects.
			if (urlConn.getResponseCode() / 100 != 2)
				return false;

			in = urlConn.getInputStream();
			// Decodes with the platform's default charset.
			reader = new InputStreamReader(in);
			char[] buffer = new char[512];
			int len;
			StringBuilder sb = new StringBuilder();
			// read returns -1 at the end of the stream, which stops the loop.
			while ((len = reader.read(buffer)) > 0) {
				sb.append(buffer, 0, len);
			}

			JSONArray a = new JSONArray(sb.toString());
			List<OnlineResource> list = new ArrayList<OnlineResource>();
			for (int i = 0; i < a.length(); i++) {
				// Missing fields, extras, name or download URL throw, which fails the whole load.
				// A missing title or icon URL becomes an empty string, so the icon URL is then the
				// host alone.
				JSONObject fields = a.getJSONObject(i).getJSONObject("fields");
				JSONObject extras = a.getJSONObject(i).getJSONObject("extras");
				list.add(new OnlineResource(fields.getString("name"), fields.optString("title"),
						HOST_NAME + extras.optString("get_icon_url"), HOST_NAME + extras.getString("get_download_url")));
			}
			// Replaced only after every entry has parsed.
			mList = list;
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			// The reader is closed before the stream it wraps, then the connection is released.
			Util.closeSilently(reader);
			Util.closeSilently(in);
			if (urlConn != null)
				urlConn.disconnect();
		}
	}

	public int getCount() {
		return mList.size();
	}

	public OnlineResource get(int i) {
		return mList.get(i);
	}
}
