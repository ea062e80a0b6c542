/*
 * Binds the gallery's parallel path and title lists to grid cells and loads each cell's thumbnail
 * off the UI thread. getView sizes the cell and starts loadBitmap. In edit mode it also shows a
 * toggle whose taps add or remove the path in mArrayListEdit and tell GalleryActivity whether
 * delete should be enabled. Thumbnails come from the disk cache, or BitmapWorkerTask decodes them
 * and stores them there. An AsyncDrawable placeholder links each ImageView to its current task, so
 * recycled cells cancel stale work and late results are dropped.
 */
package com.melnetor.hz.amusedface;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.melnetor.util.BitmapUtil;
import com.melnetor.util.DensityUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GalleryAdapter extends BaseAdapter {
	private final static String TAG = "GalleryAdapter";
	private boolean mIsEdit = false;
	/**
	 * Paths ticked in edit mode, in tick order; the activity deletes exactly these, and
	 * setEdit(false) empties the list.
	 */
	public ArrayList<String> mArrayListEdit = new ArrayList<String>();
	/**
	 * Synchronized because worker tasks add to it from background threads while the UI thread
	 * reads it.
	 */
	public List<String> mArrayListNoEffect = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Path from a long press; it is added to the selection the next time its cell is bound in edit
	 * mode, then reset so it is added only once.
	 */
	public String mEditFirstSelectItem = null;
	private Context mContext;
	private ArrayList<String> mArrayList;
	private ArrayList<String> mArrayListTitle;
	private int mItemWidth;
	public DiskLruCache mDiskCache;
	private GalleryActivity mActivity;
	private Bitmap bmp;
	private int space;

	public GalleryAdapter(Context context, ArrayList<String> arrayList,
			ArrayList<String> arrayListTitle, int itemWidth,
			DiskLruCache diskCache, GalleryActivity activity) {
		mContext = context;
		mArrayList = arrayList;
		mArrayListTitle = arrayListTitle;
		mItemWidth = itemWidth;
		mDiskCache = diskCache;
		mActivity = activity;
		Resources res = context.getResources();
		// Placeholder image shown in every cell while its thumbnail loads.
		bmp = BitmapFactory.decodeResource(res, R.drawable.dirdefault);
		// The image is this many pixels smaller than the background and centered, leaving half of
		// the gap on each side.
		space = DensityUtil.dip2px(mContext, 18f);
	}

	/**
	 * Leaving edit mode drops the selection; entering it keeps the selection.
	 */
	public void setEdit(boolean TOrF) {
		mIsEdit = TOrF;
		if (!TOrF) {
			mArrayListEdit.clear();
		}
	}

	/**
	 * Swaps only the list references; the caller must still notify the grid.
	 */
	public void setArrayListData(ArrayList<String> arrayList,
			ArrayList<String> arrayListTitle) {
		mArrayList = arrayList;
		mArrayListTitle = arrayListTitle;
	}

	public void setEditFirstSelectItem(String item) {
		mEditFirstSelectItem = item;
	}

	public void resetEditFirstSelectItem() {
		mEditFirstSelectItem = null;
	}

	@Override
	public int getCount() {
		return mArrayList.size();
	}

	@Override
	public Object getItem(int pos) {
		return mArrayList.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ImageView bg;
		final ImageView iv;
		final ToggleButton tb;
		final TextView tv;
		// New cells store their child views as keyed tags, so recycled cells skip findViewById.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.gallery_item, null);
			bg = (ImageView) convertView
					.findViewById(R.id.background);
			iv = (ImageView) convertView
					.findViewById(R.id.imageview);
			tb = (ToggleButton) convertView
					.findViewById(R.id.togglebtn);
			tv = (TextView) convertView
					.findViewById(R.id.textview);
			convertView.setTag(R.id.background, bg);
			convertView.setTag(R.id.imageview, iv);
			convertView.setTag(R.id.togglebtn, tb);
			convertView.setTag(R.id.textview, tv);
		} else {
			tb = (ToggleButton) convertView.getTag(R.id.togglebtn);
			iv = (ImageView) convertView.getTag(R.id.imageview);
			tv = (TextView) convertView.getTag(R.id.textview);
			bg = (ImageView) convertView.getTag(R.id.background);
		}
		tv.setText(mArrayListTitle.get(position));
		final int pos = position;
		final String filePath = mArrayList.get(position);
		// Layout params are rebuilt on every bind so a recycled cell always matches the current
		// item width.
		RelativeLayout.LayoutParams bgParams = new RelativeLayout.LayoutParams(
				mItemWidth, mItemWidth);
		bgParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		bg.setLayoutParams(bgParams);
		RelativeLayout.LayoutParams ivParams = new RelativeLayout.LayoutParams(
				mItemWidth - space, mItemWidth - space);
		ivParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		iv.setLayoutParams(ivParams);
		if (filePath != null) {
			loadBitmap(filePath, iv);
		}
		if (mIsEdit) {
			tb.setVisibility(View.VISIBLE);
			iv.setClickable(true);
			// On the first bind after a long press, the pressed path is added and delete is
			// enabled; this happens during binding, not on a tap.
			if (mArrayList.get(pos).equals(mEditFirstSelectItem)) {
				resetEditFirstSelectItem();
				mArrayListEdit.add(mArrayList.get(pos));
				if (mArrayListEdit.size() > 0) {
					mActivity.setImageDelEnable(true);
				} else {
					mActivity.setImageDelEnable(false);
				}
			}
			// Reads the toggle before flipping it: unchecked means add the path, checked means
			// remove it. The toggle is then inverted, and delete stays enabled only while any path
			// remains selected.
			iv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (mIsEdit) {
						if (!tb.isChecked()) {
							mArrayListEdit.add(mArrayList.get(pos));
							Log.d(TAG + "IV", "mArrayListEdit.add:"
									+ mArrayList.get(pos));
						} else if (mArrayListEdit.contains(mArrayList.get(pos))) {
							mArrayListEdit.remove(mArrayList.get(pos));
							Log.d(TAG + "IV", "mArrayListEdit.remove:"
									+ mArrayList.get(pos));
						}
						tb.setChecked(!tb.isChecked());
						Log.d(TAG + "IV", "mArrayListEdit.size():"
								+ mArrayListEdit.size());
						if (mArrayListEdit.size() > 0) {
							mActivity.setImageDelEnable(true);
						} else {
							mActivity.setImageDelEnable(false);
						}
					}
				}
			});
		} else {
			tb.setVisibility(View.GONE);
			iv.setClickable(false);
		}

		// Recycled cells keep the previous item's toggle state, so the state is reset from the
		// selection on every bind.
		if (mArrayListEdit.contains(mArrayList.get(position))) {
			tb.setChecked(true);
		} else {
			tb.setChecked(false);
		}
		return convertView;
	}

	public class ViewHolder {
		ImageView bg;
		ImageView iv;
		ToggleButton tb;
		TextView tv;
	}

	/**
	 * Starts a worker task unless this ImageView is already loading the same path; the placeholder
	 * is set before execute so the view can find its task.
	 */
	public void loadBitmap(String uri, ImageView imageView) {
		Bitmap bitmap = null;

		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else {
			if (cancelPotentialWork(uri, imageView)) {
				final BitmapWorkerTask task = new BitmapWorkerTask(imageView);
				final AsyncDrawable asyncDrawable = new AsyncDrawable(
						mContext.getResources(), bmp, task);
				imageView.setImageDrawable(asyncDrawable);
				task.execute(uri);
			}
		}
	}

	/**
	 * Returns false when the view's current task is for the same path, so no duplicate starts, and
	 * cancels a task for another path. The task's uri is set only once doInBackground runs, so a
	 * task still waiting in the queue compares unequal and is cancelled.
	 */
	public static boolean cancelPotentialWork(String data, ImageView imageView) {
		final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

		if (bitmapWorkerTask != null) {
			final String bitmapUri = bitmapWorkerTask.uri;
			if (!data.equals(bitmapUri)) {
				bitmapWorkerTask.cancel(true);
			} else {
				// The same work is already in progress.
				return false;
			}
		}
		// No task associated with the ImageView, or an existing task was
		// cancelled.
		return true;
	}

	/**
	 * Decodes a square thumbnail 36 pixels smaller than the cell, e.g. 274 by 274 for a 310-pixel
	 * cell.
	 */
	public Bitmap getBmp(String uri) {
		return BitmapUtil.getThumbnail(uri, mItemWidth - 36, mItemWidth - 36,
				false);
	}

	/**
	 * Stores only new, non-null entries, so a failed decode is never cached and is tried again on
	 * the next bind.
	 */
	public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		if (mDiskCache.get(key) == null && key != null && bitmap != null) {
			mDiskCache.put(key, bitmap);
		}
	}

	/**
	 * The actual AsyncTask that asynchronously loads the images.
	 */
	public class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
		private final WeakReference<ImageView> imageViewReference;
		private String uri;

		public BitmapWorkerTask(ImageView imageview) {
			// Use a WeakReference to ensure the ImageView can be garbage
			// collected
			imageViewReference = new WeakReference<ImageView>(imageview);
		}

		// Decode image in background.
		@Override
		protected Bitmap doInBackground(String... params) {
			// Checks the disk cache first and decodes only on a miss; a failed decode records the
			// path in mArrayListNoEffect once and returns null.
			uri = params[0];
			Bitmap bitmap = null;
			if (isCancelled()) {
				return null;
			} else {
				bitmap = mDiskCache.get(uri);
				if (bitmap == null) {
					bitmap = getBmp(uri);
					if (null == bitmap && !mArrayListNoEffect.contains(uri)) {
						mArrayListNoEffect.add(uri);
					}
					addBitmapToMemoryCache(uri, bitmap);
				}
			}
			return bitmap;
		}

		// Once complete, see if ImageView is still around and set bitmap.
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			super.onPostExecute(bitmap);
			// A cancelled task's result is dropped. A bitmap is applied only if the view still
			// exists and its drawable still points at this task, so a recycled view that is now
			// loading another path ignores it.
			if (isCancelled()) {
				bitmap = null;
			}

			if (imageViewReference != null && bitmap != null) {
				final ImageView imageView = imageViewReference.get();
				final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

				if (this == bitmapWorkerTask && imageView != null) {
					// Fades from transparent to the thumbnail over 300 ms and replaces the
					// AsyncDrawable, so the view no longer refers to a task.
					final TransitionDrawable td = new TransitionDrawable(
							new Drawable[] {
									new ColorDrawable(Color.TRANSPARENT),
									new BitmapDrawable(bitmap) });
					td.setCrossFadeEnabled(true);
					imageView.setImageDrawable(td);
					td.startTransition(300);
				}
			}
		}
	}

	/**
	 * Placeholder drawable that holds a weak reference to the task loading its view, so the task
	 * can be found through imageView.getDrawable().
	 */
	static class AsyncDrawable extends BitmapDrawable {
		private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

		public AsyncDrawable(Resources res, Bitmap bitmap,
				BitmapWorkerTask bitmapWorkerTask) {
			super(res, bitmap);
			bitmapWorkerTaskReference = new WeakReference<BitmapWorkerTask>(
					bitmapWorkerTask);
		}

		public BitmapWorkerTask getBitmapWorkerTask() {
			return bitmapWorkerTaskReference.get();
		}
	}

	/**
	 * Null for a null view or for one whose drawable is not an AsyncDrawable, as after a finished
	 * load.
	 */
	private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
		if (imageView != null) {
			final Drawable drawable = imageView.getDrawable();
			if (drawable instanceof AsyncDrawable) {
				final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
				return asyncDrawable.getBitmapWorkerTask();
			}
		}
		return null;
	}

}
