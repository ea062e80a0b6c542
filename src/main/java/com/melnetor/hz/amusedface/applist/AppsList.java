/*
 * A list that fetches a JSON array of recommended apps over HTTP and installs an adapter built
 * from it. load blocks and is meant for a background thread. It builds the adapter there and hands
 * it to mHandler so setAdapter runs on the thread that created the list.
 */
package com.melnetor.hz.amusedface.applist;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ListView;

import com.melnetor.util.LogUtil;
import com.melnetor.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;

public class AppsList extends ListView {
	private static final String TAG = "AppsList";
	private static final int MSG_SET_ADAPTER = 0;

	/**
	 * Bound to the creating thread's looper, so the adapter is installed there and not on the
	 * loading thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SET_ADAPTER: {
				AppsListAdapter adapter = (AppsListAdapter) msg.obj;
				AppsList.this.setAdapter(adapter);
				break;
			}
			default: {
				LogUtil.logE(TAG, "Unknow msg: %d", msg.what);
				Util.Assert(false);
			}
			}
		}
	};

	public AppsList(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AppsList(Context context) {
		super(context);
	}

	/**
	 * Returns true only when a 2xx response parses as a JSON array; every other outcome returns
	 * false.
	 */
	public boolean load(String host, String slug) {
		String REC_URL = "http://" + host + "/resource/api/" + slug
				+ "/get_recommendations.json";
		LogUtil.logV(TAG, "Load url = %s", REC_URL);

		HttpURLConnection con = null;
		InputStream is = null;
		InputStreamReader reader = null;
		try {
			URL url = new URL(REC_URL);
			con = (HttpURLConnection) url.openConnection();
			con.setInstanceFollowRedirects(true);
			// Connect and read each time out after 15 seconds, surfacing as an IOException.
			con.setConnectTimeout(15000);
			con.setReadTimeout(15000);
			con.connect();

			int responseCode = con.getResponseCode();
			LogUtil.logV(TAG, "ResponseCode = %d", responseCode);
			// Integer division accepts 200 through 299; other codes skip to the final false.
			if (responseCode / 100 == 2) {
				is = con.getInputStream();
				reader = new InputStreamReader(is);
				char[] buff = new char[512];
				StringBuilder sb = new StringBuilder();
				int len;
				// read returns -1 at end of stream, which ends the loop.
				while ((len = reader.read(buff)) > 0) {
					sb.append(buff, 0, len);
				}

				// The whole body must be one JSON array; an object or truncated text throws and
				// yields false.
				JSONArray data = new JSONArray(sb.toString());
				AppsListAdapter adapter = new AppsListAdapter(getContext(),
						data, host);
				Message.obtain(mHandler, MSG_SET_ADAPTER, adapter).sendToTarget();
				return true;
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		} finally {
			// Runs on every path, including the successful return, so the reader, stream and
			// connection are always released.
			Util.closeSilently(reader);
			Util.closeSilently(is);
			if (con != null) {
				con.disconnect();
			}

		}
		return false;
	}
}
