/*
 * Lists the store's online sticker categories. The resources of CATE_SLUG are loaded with their
 * thumbnails in a background job behind a waiting dialog. MSG_LOADED then either shows the
 * no_store view or sets an adapter over mData. A tapped row's resource becomes a LocalCategory,
 * with mName as its name and mKey as its slug, passed as the "slug" extra to
 * StoreCategoryActivity.
 */
package com.melnetor.store;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melnetor.hz.amusedface.BaseActivity;
import com.melnetor.hz.amusedface.R;
import com.melnetor.util.Util;

/**
 * The sticker store's main screen: the online sticker categories (the resources of CATE_SLUG, each keyed by its
 * category slug). A tap opens that category's packs; no_store shows when there is none or the server can't be had.
 */
public class StoreMainActivity extends BaseActivity {
	/**
	 * The server lists the categories themselves under this slug; each resource's key is then the
	 * slug of one category.
	 */
	private static final String CATE_SLUG = "crazy-emoji-emojis";
	private static final int MSG_LOADED = 0x2001;

	private OnlineResourceDataSource mData;
	private ListView mList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_store_main);
		findViewById(R.id.store_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mList = (ListView) findViewById(R.id.store_main_list);
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes mData directly because the list has no header rows.
				OnlineResource res = mData.get(position);
				Intent i = new Intent(StoreMainActivity.this, StoreCategoryActivity.class);
				// The row's key becomes the slug that StoreCategoryActivity loads packs for and
				// installs them into.
				i.putExtra("slug", new LocalCategory(mConfig.appContext, res.mName, res.mKey, ""));
				startActivity(i);
			}
		});

		mData = new OnlineResourceDataSource(this, CATE_SLUG, 8000);
		Util.startBackgroundJob(this, "", getString(R.string.edt_dlg_wait), new Runnable() {
			@Override
			public void run() {
				boolean ok = mData.load();
				for (int i = 0; ok && i < mData.getCount(); i++)
					mData.get(i).loadThumbnail();
				Message.obtain(mHandler, MSG_LOADED, ok ? 1 : 0, 0).sendToTarget();
			}
		}, mHandler);
	}

	@Override
	protected void handleMessage(Message msg) {
		if (msg.what != MSG_LOADED) {
			super.handleMessage(msg);
		} else if (msg.arg1 == 0 || mData.getCount() == 0) {
			findViewById(R.id.no_store).setVisibility(View.VISIBLE);
		} else {
			// The adapter is created only here, after a successful load, so no row can be tapped
			// before mData holds its items.
			mList.setAdapter(new BaseAdapter() {
				@Override
				public int getCount() {
					return mData.getCount();
				}

				@Override
				public Object getItem(int position) {
					return mData.get(position);
				}

				@Override
				public long getItemId(int position) {
					return position;
				}

				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					if (convertView == null)
						convertView = View.inflate(StoreMainActivity.this, R.layout.store_cate_item, null);
					((ImageView) convertView.findViewById(R.id.store_cate_icon)).setImageBitmap(mData.get(position).mThumbnail);
					((TextView) convertView.findViewById(R.id.store_cate_name)).setText(mData.get(position).mName);
					return convertView;
				}
			});
		}
	}
}
