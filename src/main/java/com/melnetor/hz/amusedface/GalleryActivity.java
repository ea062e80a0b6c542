/*
 * Lists the GIFs that the media store holds in the CrazyEmoji bucket, newest first, in a
 * three-column grid backed by GalleryAdapter. The user can open one in PreShareActivity, or select
 * several and delete them. initItemData fills two parallel lists of paths and titles that the
 * adapter shares by reference, so both are refilled in place after a delete. Edit mode is one flag
 * toggled by changeEditStatus from the edit button, a long press, the back key and the delete
 * dialog's dismissal, and the adapter enables the delete button through setImageDelEnable as items
 * are ticked.
 */
package com.melnetor.hz.amusedface;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore.Images.Media;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.melnetor.util.DensityUtil;
import com.melnetor.util.ToastUtil;
import com.melnetor.util.Util;
import com.melnetor.util.VibrateHelper;

import java.io.File;
import java.util.ArrayList;

public class GalleryActivity extends BaseActivity implements View.OnClickListener {
	private final static String TAG = "GalleryActivity";
	public final static String FILEPATH = "filePath";
	private ImageView mImageBack;
	private ImageView mImageDelete;
	private ImageView mImageEdit;
	private ImageView mImageTitle;
	private RelativeLayout mRlBottom;
	private Dialog mDialog;
	private boolean mIsNullItem = false;
	private GridView mGridView = null;
	/**
	 * Paths and titles share indices: entry i of each comes from the same media row, and the
	 * adapter reads both by position.
	 */
	private ArrayList<String> mArrayList = new ArrayList<String>();
	private ArrayList<String> mArrayListTitle = new ArrayList<String>();

	public GalleryAdapter mGalleryAdapter;
	private ImageView mImageNoEmojiAlter;
	/**
	 * True while the grid shows selection toggles; item taps then select instead of opening, and
	 * back leaves edit mode instead of closing the screen.
	 */
	public boolean mIsEidt = false;
	private static final String DISK_CACHE_SUBDIR = "thumbnails";
	private static final int DISK_CACHE_SIZE = 1024 * 1024 * 20; // 20MB
	public DiskLruCache mDiskCache;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gallery);
		initControls();
	};

	@SuppressWarnings("deprecation")
	private void initControls() {
		mImageBack = (ImageView) findViewById(R.id.title_text_button_imagebutton_back);
		mImageEdit = (ImageView) findViewById(R.id.title_text_button_imagebutton_edit);
		mImageTitle = (ImageView) findViewById(R.id.title_text_button_textview_mutil);
		mGridView = (GridView) findViewById(R.id.gridview);
		mRlBottom = (RelativeLayout) findViewById(R.id.activity_gallery_bottom);
		mImageDelete = (ImageView) findViewById(R.id.delete);
		mImageNoEmojiAlter = (ImageView) findViewById(R.id.imageview_alter);
		mImageBack.setOnClickListener(this);

		// The grid, disk cache, adapter and listeners are set up only when at least one GIF
		// exists; otherwise mGalleryAdapter stays null, the edit button is hidden and the
		// empty-state image is shown.
		int iListSize = initItemData();
		if (iListSize > 0) {
			// 屏幕分辨率适配
			int margin_outside = DensityUtil.dip2px(mConfig.appContext, 16f);
			int margin_inside = DensityUtil.dip2px(mConfig.appContext, 9f);
			// Item width for three columns after the outer margins and two inner gaps;
			// calItemWidth has a worked number.
			int iItemWidth = calItemWidth(3, margin_outside, margin_inside);
			mGridView.setColumnWidth(iItemWidth);
			mGridView.setHorizontalSpacing(margin_inside);
			mGridView.setVerticalSpacing(margin_inside);
			Log.d(TAG, "width="+iItemWidth);

			// 缩略图磁盘缓存
			 File cacheDir = DiskLruCache.getDiskCacheDir(this,
			 DISK_CACHE_SUBDIR);
			 mDiskCache = DiskLruCache.openCache(this, cacheDir,
			 DISK_CACHE_SIZE);
			mGalleryAdapter = new GalleryAdapter(mConfig.appContext, mArrayList,
					mArrayListTitle, iItemWidth, mDiskCache, this);
			mGridView.setAdapter(mGalleryAdapter);
			mImageNoEmojiAlter.setVisibility(View.GONE);
			mImageDelete.setOnClickListener(this);
			mImageEdit.setOnClickListener(this);
			mGridView
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> aView, View view,
								int pos, long id) {
							if (!mIsEidt) {
								Log.d(TAG, "onItemClick"
										+ mArrayList.get(pos) + " position="
										+ pos);
								String filePathNeedEdit = mArrayList.get(pos);
								// The adapter's worker tasks collect paths whose thumbnail could
								// not be decoded; tapping one of those shows a toast instead of
								// opening it.
								if (mGalleryAdapter.mArrayListNoEffect
										.contains(filePathNeedEdit)) {
									ToastUtil
											.showShortToast(GalleryActivity.this,
													R.string.invalide_file); // invalidate
																				// file
								} else {
									Uri imageFileUri = Uri.fromFile(new File(
											filePathNeedEdit));
									Intent intent = new Intent(
											mConfig.appContext,
											PreShareActivity.class);
									// The path goes both as the FILEPATH extra and as a file URI
									// in the intent data.
									intent.putExtra(FILEPATH,
											filePathNeedEdit);
									intent.setData(imageFileUri);
									startActivity(intent);
								}
							}
						}
					});
			mGridView
					.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
						@Override
						public boolean onItemLongClick(AdapterView<?> aView,
								View view, int pos, long id) {
							// Vibrates, marks the pressed path for preselection, then toggles edit
							// mode through changeEditStatus; from normal mode this redraws the
							// grid, and the adapter adds that path to the selection when it binds
							// the cell.
							VibrateHelper.Vibrate(GalleryActivity.this, 100);
							mGalleryAdapter
									.setEditFirstSelectItem(mArrayList.get(pos));
							changeEditStatus();
							return false;
						}
					});
		} else {
			mImageNoEmojiAlter.setVisibility(View.VISIBLE);
			mImageEdit.setVisibility(View.GONE);
		}
	}

	/**
	 * Splits the screen width into equal columns, e.g. widthPixels 1080, outter 48 and space 27
	 * give (1080 - 96 - 54) / 3 = 310 pixels; integer division drops any remainder.
	 */
	private int calItemWidth(int columNums, int outter, int space) {
		int width = 0;
		width = getResources().getDisplayMetrics().widthPixels;

		return (width - 2 * outter - (columNums - 1) * space) / columNums;
	}

	/**
	 * Clears and refills the shared lists from the media store and returns the row count, which
	 * callers use to choose between the grid and the empty-state image.
	 */
	private int initItemData() {
		if (!mArrayList.isEmpty()) {
			mArrayList.clear();
		}
		if (!mArrayListTitle.isEmpty()) {
			mArrayListTitle.clear();
		}
		// gifUri
		ContentResolver cr = getContentResolver();
		// Selects rows in the CrazyEmoji bucket with MIME type image/gif, newest DATE_TAKEN first;
		// columns 0 and 1 of the projection are the path and title read below.
		Cursor cs = cr.query(Media.EXTERNAL_CONTENT_URI, new String[] {
				Media.DATA, Media.TITLE, Media.DATE_ADDED, Media.MIME_TYPE },
				Media.BUCKET_DISPLAY_NAME + "=? AND " + Media.MIME_TYPE + "=?",
				new String[] { "CrazyEmoji", "image/gif" }, Media.DATE_TAKEN + " DESC");
		int iSize = cs.getCount();
		cs.moveToFirst();
		for (int i = 0; i < iSize; i++) {
			String filePath = cs.getString(0);
			mArrayList.add(filePath);
			String szTitleString = cs.getString(1);
			mArrayListTitle.add(szTitleString);
			cs.moveToNext();
		}
		cs.close();
		return iSize;
	}

	@Override
	public void onBackPressed() {
		// In edit mode back only leaves edit mode; the screen closes on a later press.
		if (mIsEidt) {
			changeEditStatus();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG+" mConfig.mToDestroy", ""+mConfig.mToDestroy);
		// When the base class's mToDestroy is set, this screen finishes as soon as it returns to
		// the foreground.
		if(mConfig.mToDestroy) {
			Log.d(TAG+"onResume", "finish");
			finish();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.title_text_button_imagebutton_back: {
			finish();
			break;
		}
		case R.id.title_text_button_imagebutton_edit: {
			changeEditStatus();
			break;
		}
		case R.id.delete: {
			topDlgDelConfirm();
			break;
		}
		// The dialog's buttons use this activity as their listener, so their clicks arrive here
		// too. Confirm deletes in a background job and then closes the dialog, whose dismiss
		// handler leaves edit mode.
		case R.id.dlg_gallery_img_sure: {
			Util.startBackgroundJob(this, "", "删除中...", new Runnable() {

				@Override
				public void run() {
					delGifData();
					closeDialog();
				}
			}, mHandler);

			break;
		}
		case R.id.dlg_gallery_img_cancel: {
			closeDialog();
			break;
		}
		}

	}

	/**
	 * Deletes the media store rows whose path is in the adapter's selection, then posts a reload
	 * of the grid; it returns early when no adapter exists or nothing is selected.
	 */
	protected void delGifData() {
		if (mGalleryAdapter == null) {
			return;
		}
		int iSize = mGalleryAdapter.mArrayListEdit.size();
		if (iSize == 0) {
			return;
		}
		String where = Media.DATA;
		String[] selectionArgs = new String[iSize];
		// Builds one placeholder per selected path: for 3 paths the loop appends ",?" twice,
		// giving DATA in(?,?,?), while a single path uses DATA =?. The loop counts iSize down to
		// 0, so later code reads the size from the list.
		if (iSize > 1) {
			where += " in(?";
			while (iSize-- > 1) {
				where += ",?";
			}
			where += ")";
		} else {
			where += " =?";
		}
		Log.d(TAG, "where = " + where + " count=" + iSize
				+ " mGalleryAdapter.mArrayListEdit.length="
				+ mGalleryAdapter.mArrayListEdit.size());
		// Arguments bind in selection order, one for each placeholder.
		for (int i = 0; i < mGalleryAdapter.mArrayListEdit.size(); i++) {
			selectionArgs[i] = mGalleryAdapter.mArrayListEdit.get(i);
			Log.d(TAG, "selectionArgs[" + i + "]=" + selectionArgs[i]);
		}
		ContentResolver cr = getContentResolver();
		int mdeleteSize = cr.delete(Media.EXTERNAL_CONTENT_URI, where,
				selectionArgs);
		Log.d(TAG, "has deleted: " + mdeleteSize);
		// 重新读取数据并刷新UI
		// The reload is posted because this method runs inside the background job, and the grid
		// reads the lists it refills on the UI thread.
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				int countData = initItemData();
				mGalleryAdapter.setArrayListData(mArrayList, mArrayListTitle);
				mGalleryAdapter.notifyDataSetChanged();
				// If the delete emptied the bucket, the empty-state image replaces the grid and
				// the edit button is hidden.
				if (countData > 0) {
					mImageNoEmojiAlter.setVisibility(View.GONE);
					mImageEdit.setVisibility(View.VISIBLE);
				} else {
					mImageNoEmojiAlter.setVisibility(View.VISIBLE);
					mImageEdit.setVisibility(View.GONE);
				}
			}
		});

	}

	/**
	 * Flips edit mode and restyles the title bar. Entering it disables delete until the adapter
	 * reports a ticked item, and setEdit(false) on leaving clears the adapter's selection. It
	 * dereferences mGalleryAdapter, which its callers reach only after initControls has created
	 * it.
	 */
	private void changeEditStatus() {
		mIsEidt = !mIsEidt;
		Log.d(TAG, "mIsEidt=" + mIsEidt);
		if (mIsEidt) {
			mImageEdit.setBackgroundResource(R.drawable.gallery_cancel_select);
			mImageTitle.setBackgroundResource(R.drawable.gallery_icn_edit_title);
			mImageBack.setVisibility(View.GONE);
			mRlBottom.setVisibility(View.VISIBLE);
			setEnable(mImageDelete, false);
		} else {
			mImageEdit.setBackgroundResource(R.drawable.gallery_edit_select);
			mImageTitle.setBackgroundResource(R.drawable.emojigallery);
			mImageBack.setVisibility(View.VISIBLE);
			mRlBottom.setVisibility(View.GONE);
		}
		mGalleryAdapter.setEdit(mIsEidt);
		mGalleryAdapter.notifyDataSetChanged();
	}

	/**
	 * The adapter calls this whenever its selection changes, so delete is enabled only while
	 * something is ticked.
	 */
	public void setImageDelEnable(boolean TorF) {
		setEnable(mImageDelete, TorF);
	}

	public void setEnable(View view, boolean TorF) {
		if (view != null) {
			view.setEnabled(TorF);
		}
	}

	/**
	 * 关闭相应的Dialog.
	 */
	private void closeDialog() {
		// Dismissal is posted so the background delete job can request it; it also fires the
		// dismiss listener set in topDlgDelConfirm.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (null != mDialog && mDialog.isShowing()) {
					mDialog.dismiss();
				}
			}
		});
		return;
	}

	/**
	 * 显示相应的dialog.
	 */
	private void showDialog() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (null != mDialog) {
					mDialog.show();
				}
			}
		});
	}

	/**
	 * Builds a new confirm dialog on each delete press and shows it through the handler. Any
	 * dismissal toggles edit mode, so after confirm or cancel the grid leaves edit mode and the
	 * selection is cleared.
	 */
	private void topDlgDelConfirm() {
		mDialog = new Dialog(GalleryActivity.this, R.style.Theme_dialog);
		mDialog.setContentView(R.layout.dialog_gallery_delete);

		ImageView mImgSure = (ImageView) mDialog
				.findViewById(R.id.dlg_gallery_img_sure);
		ImageView mImgCancel = (ImageView) mDialog
				.findViewById(R.id.dlg_gallery_img_cancel);
		final View.OnClickListener listener = this;
		mImgSure.setOnClickListener(listener);
		mImgCancel.setOnClickListener(listener);
		// Touches outside the dialog do not close it.
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface aDialogInterface) {
				changeEditStatus();
			}
		});
		showDialog();
	}

}
