/*
 * A row of the category list that inflates a layout with a marker image and a label and holds the
 * category's slug and name. Selecting the row shows the image and switches the label to a
 * highlight color; deselecting hides the image and sets the label back to opaque black.
 */
package com.melnetor.emoji;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnetor.hz.amusedface.R;

public class CategoryItem extends FrameLayout {
	
	private ImageView mImage = null;
	private TextView mText = null;
	private String mSlug = null;
	/**
	 * Holds the text last passed to setText; getText returns this value and does not read the
	 * TextView.
	 */
	private String mCateName = null;
	private CategoryAdapter.OnCategoryClickLisenter mL = null;
	
	public CategoryItem(Context context) {
		super(context);
		initControls();
	}

	public CategoryItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		initControls();
	}
	
	public void setOnCategoryClickLisenter(CategoryAdapter.OnCategoryClickLisenter l){
		mL = l;
	}
	
	
	private void initControls() {
		// Inflating attaches the layout as children of this frame, so the lookups below find the
		// views. Both constructors run this step before any setter can touch mImage or mText.
		inflate(getContext(), R.layout.camera_item_category, this);
		mImage = (ImageView) findViewById(R.id.camera_cate_item_img);
		mText = (TextView) findViewById(R.id.camera_cate_item_label);
	}
	
	public void setCategorySlug(String slug) {
		mSlug = slug;
	}
	public String getCategorySlug()
	{
		return mSlug;
	}
	
	/**
	 * When hidden, the image is set to GONE, not INVISIBLE, so it takes up no layout space.
	 */
	public void setImageVisiable(boolean visible) {
		if(visible){
			mImage.setVisibility(View.VISIBLE);
		}
		else{
			mImage.setVisibility(View.GONE);
		}
	}

	public void resetImageStatus(){
		mImage.setVisibility(View.GONE);
	}
	
	public void setImage(Bitmap bmp) {
		mImage.setImageBitmap(bmp);
	}
	
	
	public void setText(String str) {
		mText.setText(str);
		mCateName=str;
	}
	public String getText() {
		return mCateName;
	}
	public  void setmTextColor(){
		// An opaque highlight color for the selected label.
		mText.setTextColor( 0xff6a9100);
	}
	public void resetTextColor(){
		mText.setTextColor(0xFF000000);
	}

	/**
	 * Selection here only toggles the marker image and the label color.
	 */
	@Override
	public void setSelected(boolean selected) {
		setImageVisiable(selected);
		if(selected){
			setmTextColor();
		}
		else{
			resetTextColor();
		}
	}
	
	
}
