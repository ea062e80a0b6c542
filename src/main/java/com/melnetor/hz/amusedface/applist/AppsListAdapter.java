/*
 * Adapts the fetched JSON array to rows, making or reusing an AppItem per position and loading it
 * from the element at that position with the host.
 */
package com.melnetor.hz.amusedface.applist;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppsListAdapter extends BaseAdapter {
	private Context mContext = null;
	private JSONArray mData = null;
	private String mHost = null;

	public AppsListAdapter(Context c, JSONArray data, String host) {
		mContext = c;
		mData = data;
		mHost = host;
	}

	@Override
	public int getCount() {
		// One row per array element, whatever each element contains.
		return mData.length();
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AppItem item = null;
		// A row is reused only for its own app: an icon still loading for another app would land on it.
		if (convertView == null || !Integer.valueOf(position).equals(convertView.getTag())) {
			item = new AppItem(mContext);
			// This tag is what the reuse check above compares against.
			item.setTag(position);
		} else {
			item = (AppItem) convertView;
		}

		try {
			JSONObject data = mData.getJSONObject(position);
			// Runs on every getView, including for a reused row, so its messages and a fresh icon
			// thread are issued each time the row is shown.
			item.load(mHost, data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return item;
	}
}
