/*
 * Builds the list rows for emoji categories: each row is a CategoryItem showing a decoded category
 * name and tagged with its slug. The row whose slug matches the selected slug is marked. Names and
 * slugs come from the EmojiDataSource singleton and are read at the same position.
 */
package com.melnetor.emoji;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.melnetor.hz.amusedface.AppConfig;
import com.melnetor.util.Util;

public class CategoryAdapter extends ResourceAdapter {

	/**
	 * Must be set through setmCateSlug before getView runs, because getView compares against it
	 * without a null check.
	 */
	private String mCateSlug = null;
	private OnCategoryClickLisenter mL = null;
	
	public interface OnCategoryClickLisenter{
		public void onCategoryClick(String slug, String cName);
	}
	
	public CategoryAdapter(Context c) {
		super(c);
	}
	
	public void setOnCategoryClickLisenter(OnCategoryClickLisenter l){
		mL = l;
	}
	
	public void setmCateSlug(String mSlug) {
		mCateSlug = mSlug;
	}

	@Override
	protected String[] getResources() {
		return EmojiDataSource.getInstance().getCategorySlugList();
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CategoryItem item;
		// Any recycled view is reused, so every bit of row state is set or reset below and no
		// earlier selection carries over.
		if (convertView == null)
			item = new CategoryItem(mContext);
		else
			item = (CategoryItem)convertView;
		
		String txt=Util.decodeUnicode(EmojiDataSource.getInstance().getCategoryList()[position]);
		item.setText(txt);
		item.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		item.setCategorySlug(EmojiDataSource.getInstance().getCategorySlugList()[position]);
		// Both resets must come before the match check, because setSelected(true) is the only
		// thing that turns them back on.
		item.resetTextColor();
		item.resetImageStatus();
		// Slugs are compared case-insensitively.
		if (mCateSlug.equalsIgnoreCase(EmojiDataSource.getInstance().getCategorySlugList()[position]))
			item.setSelected(true);
		item.setId(position);
		item.setOnCategoryClickLisenter(mL);
		
		return item;
	}
	
	@Override
	protected String getRootDir() {
		return AppConfig.RES_PATH + "/emoji";
	}
}
