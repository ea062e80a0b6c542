/*
 * Shows the online packs of one sticker category in a grid, each with a download toggle. onCreate
 * loads the category's list and thumbnails in a background job behind a waiting dialog, then posts
 * MSG_LOADED; handleMessage attaches the adapter only when that load succeeded. Tapping a toggle
 * hands the pack to ResourceDownloadService, and its MSG_DOWNLOAD_DONE redraws the grid. On that
 * redraw each toggle shows whether EmojiDataSource now lists the pack in this category.
 */
package com.melnetor.store;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.melnetor.emoji.EmojiDataSource;
import com.melnetor.hz.amusedface.BaseActivity;
import com.melnetor.hz.amusedface.R;
import com.melnetor.util.ToastUtil;
import com.melnetor.util.Util;

import java.util.Arrays;

/**
 * The store screen of one sticker category, given as the LocalCategory extra "slug": the category's packs, each
 * with a download button that is checked (and disabled) once the pack is installed in the category.
 */
public class StoreCategoryActivity extends BaseActivity {
	private static final int MSG_LOADED = 0x2001;

	private LocalCategory mCate;
	private OnlineResourceDataSource mData;
	private GridView mGrid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_store_category);
		findViewById(R.id.category_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mGrid = (GridView) findViewById(R.id.store_category_grid);
		// The extra must be present: mCate is used without a null check here and in every getView.
		mCate = (LocalCategory) getIntent().getSerializableExtra("slug");

		mData = new OnlineResourceDataSource(this, mCate.mSlug, 8000);
		Util.startBackgroundJob(this, "", getString(R.string.edt_dlg_wait), new Runnable() {
			@Override
			public void run() {
				boolean ok = mData.load();
				// Thumbnails are fetched on the worker thread so getView only sets bitmaps. The
				// loop is skipped when the load fails.
				for (int i = 0; ok && i < mData.getCount(); i++)
					mData.get(i).loadThumbnail();
				Message.obtain(mHandler, MSG_LOADED, ok ? 1 : 0, 0).sendToTarget();
			}
		}, mHandler);
	}

	@Override
	protected void handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_LOADED:
			if (msg.arg1 == 0) {
				ToastUtil.showShortToast(this, R.string.common_network_error);
			} else {
				// The adapter is attached only after a successful load, so getView never runs
				// against an unloaded data source.
				mGrid.setAdapter(mAdapter);
			}
			break;
		case ResourceDownloadService.MSG_DOWNLOAD_DONE:
			if (msg.arg1 == 0) {
				ToastUtil.showShortToast(this, R.string.common_network_error);
			}
			// Redrawn on failure too. getView then finds the pack not installed and sets the
			// toggle unchecked and enabled, undoing the disabling done on click.
			mAdapter.notifyDataSetChanged();
			break;
		default:
			super.handleMessage(msg);
		}
	}

	private BaseAdapter mAdapter = new BaseAdapter() {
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
				convertView = View.inflate(StoreCategoryActivity.this, R.layout.store_res_item, null);
			final OnlineResource res = mData.get(position);
			// Installed state is read fresh for every row. A null list counts as nothing
			// installed.
			String[] installed = EmojiDataSource.getInstance().getEmojiList(mCate.mSlug);
			boolean isInstalled = installed != null && Arrays.asList(installed).contains(res.mKey);

			((ImageView) convertView.findViewById(R.id.store_res_icon)).setImageBitmap(res.mThumbnail);
			((TextView) convertView.findViewById(R.id.store_res_name)).setText(res.mName);
			final ToggleButton btn = (ToggleButton) convertView.findViewById(R.id.store_res_download);
			btn.setChecked(isInstalled);
			btn.setEnabled(!isInstalled);
			// A new listener is set on each bind because convertView is recycled, so the captured
			// res must be the one at this position.
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Unchecked and disabled while the download runs, so repeated taps cannot
					// start a second download. The final state comes from the redraw after
					// MSG_DOWNLOAD_DONE.
					btn.setChecked(false);
					btn.setEnabled(false);
					ResourceDownloadService.getInstance().download(res, mCate, mHandler);
				}
			});
			return convertView;
		}
	};
}
