package com.melnetor.emoji;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.melnetor.hz.amusedface.AppConfig;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class EmojiAdapter extends ResourceAdapter {
	protected String mSlug = null;

	public EmojiAdapter(Context c, String slug) {
		super(c);
		mSlug = slug;
		// Filled here after mSlug is set, because getResources reads mSlug.
		mChildDirs = getResources();
	}

	@Override
	protected String[] getResources() {
		return EmojiDataSource.getInstance().getEmojiList(mSlug);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		EmojiItem item;

		if (convertView == null || convertView.getId() != position) {
			// The directory is fixed when the item is created, so an item is reused only for the
			// position (its id) it was made for; then only its image is updated.
			item = new EmojiItem(mContext, getRootDir() + "/"
					+ getChildDir(position));
		} else {
			item = (EmojiItem) convertView;
		}
		ArrayList<String> dates = item.getThumbDate();
		// The alternate thumbnail is used when the item lists today's month-day.
		if (!dates.isEmpty() && dates.contains(getCurrentDate())) {
			item.setImage(getThumbnail(position, true));
		} else {
			item.setImage(getThumbnail(position, false));
		}
		item.setId(position);

		return item;
	}

	@Override
	protected String getRootDir() {

		return AppConfig.RES_PATH + "/emoji";
	}

	public String getCurrentDate() {
		long time = System.currentTimeMillis();
		// No year in the pattern, so a date like "03-07" matches in every year.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM-dd");
		return simpleDateFormat.format(new Date(time));
	}

}
