/*
 * Builds a selectable tile for one emoji pack stored in the directory at mPath. It inflates the
 * editor_item_frame layout, reads the display name and thumbnail list from string.json through
 * LocalizedString, and reads price and lock state from config.json through EmojiConfig. The lock
 * icon is shown when a priced pack is still locked, and unlock clears both the stored lock and the
 * icon. The AnimatedEmoji for the pack is built only on the first getEmoji call.
 */
package com.melnetor.emoji;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnetor.hz.amusedface.R;

import java.util.ArrayList;

public class EmojiItem extends FrameLayout {

	private View      mImageBg = null;
	private ImageView mImageView = null;
	private TextView  mTextView = null;

	private Context  mContext = null;
	private String 	 mPath = null;
	private AnimatedEmoji mEmoji = null;
	private LocalizedString mNames = null;
	
	private EmojiConfig mConfig = null;
	
	public EmojiItem(Context context, String path) {
		
		super(context);
		mContext = context;
		mPath = path;
		initControls();
	}

	private void initControls()
	{

		inflate(getContext(), R.layout.editor_item_frame, this);
		mImageBg = findViewById(R.id.editor_frame_bg);
		mImageView = (ImageView)findViewById(R.id.editor_frame_img);
		mTextView = (TextView)findViewById(R.id.editor_frame_lable);

		mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

		mNames = new LocalizedString(mContext, mPath + "/string.json");		
		mConfig = new EmojiConfig(mContext, mPath + "/config.json");
		
		// Nonzero only for a priced pack that is still locked; this call also loads the config
		// file.
		if(mConfig.getPrice() > 0)
		{
			setLock(true);
		}
	}

	
	public String getName()
	{
		return mNames.getString();
	}
	
	public ArrayList<String> getThumbDate()
	{
		return mNames.getThumbDate();
	}
	
	@Override
	public void setSelected(boolean bSelected) {
		super.setSelected(bSelected);
		if(bSelected)
		{
			mImageBg.setBackgroundResource(R.drawable.check);
			mTextView.setTextColor(Color.parseColor("#FF00AE00"));
		}
		else
		{
			mImageBg.setBackgroundResource(R.drawable.nothing);
			mTextView.setTextColor(Color.parseColor("#000000"));
		}
	}

	public AnimatedEmoji getEmoji()
	{
		if(mEmoji == null)
		{
			// Built once and reused on later calls.
			mEmoji = new AnimatedEmoji(mContext, mPath);
		}
		return mEmoji;
	}
	
	private void setLock(boolean bLock)
	{
		View lock = findViewById(R.id.editor_frame_lock);
		if (bLock)
		{
			lock.setVisibility(VISIBLE);
		}
		else
		{
			lock.setVisibility(GONE);
		}
	}

	public void setImage(Bitmap bmp)
	{
		this.mImageView.setImageBitmap(bmp);
	}
	
	public int getPrice()
	{
		return mConfig.getPrice();
	}
	
	/**
	 * Unlocking persists the flag first, so getPrice returns 0 from then on, and then hides the
	 * lock icon.
	 */
	public void unlock()
	{
		mConfig.unlcok();
		setLock(false);
	}
}
