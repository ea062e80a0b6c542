/*
 * A list adapter over five fixed string resources, where each row shows its text and a check
 * image. The image is visible on every row when mStyle is -1, and otherwise only on the row whose
 * position equals mStyle.
 */
package com.melnetor.hz.amusedface;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class TipItemAdapter extends BaseAdapter {
	/**
	 * Array order sets the row positions that mStyle is compared with.
	 */
	private int[] netInfo = new int[] { R.string.setting_check,
			R.string.recommended_application, R.string.share_sharetext,
			R.string.net_info2, R.string.setting_help };

	private LayoutInflater inflater;
	private Context mContext;
	private int mStyle = -1;// -1 默认是所有的选中状态都是选中的。

	public TipItemAdapter(Context context,int style) {
		this.inflater = LayoutInflater.from(context);
		this.mContext  = context;
		this.mStyle = style;
	}

	@Override
	public int getCount() {
		return this.netInfo.length;
	}

	@Override
	public Object getItem(int position) {
		// Rows are identified only by position; neither an item object nor an id is provided.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call, and convertView is not reused.
		View v = this.inflater.inflate(R.layout.tip_item, null);
		TextView t = (TextView) v.findViewById(R.id.item_txt);
		t.setText(mContext.getString(this.netInfo[position]));
		
		ImageView chooseImage = (ImageView) v.findViewById(R.id.item_image);
		if (mStyle == -1) {// 所有都有选中的框框。
			chooseImage.setVisibility(View.VISIBLE);
		} else {
			if (mStyle == position) {// 如果位置匹配。
				chooseImage.setVisibility(View.VISIBLE);
			} else {
				chooseImage.setVisibility(View.GONE);// 其他位置的都被隐藏。
			}
		}
		return v;
	}

}
