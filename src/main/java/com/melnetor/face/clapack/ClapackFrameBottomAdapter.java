/*
 * Backs a list of thumbnails with text labels, in one of two modes chosen at construction: nine
 * frame labels or eight object labels. Thumbnails are decoded up front from thumb.png in each
 * subfolder of an assets path. getView pairs thumbnail and label by the same position, so the
 * folder must hold at least as many subfolders as there are labels. Clicks on an item's
 * FrameLayout are passed to the listener with that item's position.
 */
package com.melnetor.face.clapack;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnetor.hz.amusedface.R;

import java.io.IOException;
import java.io.InputStream;

public class ClapackFrameBottomAdapter extends BaseAdapter {
	private Context mContext;
	private Bitmap[] thumbRes = null;
	private int[] resTxt = { R.string.clapack_frame0,
			R.string.clapack_frame1, R.string.clapack_frame2,
			R.string.clapack_frame3, R.string.clapack_frame4,
			R.string.clapack_frame5, R.string.clapack_frame6,
			R.string.clapack_frame7, R.string.clapack_frame8,};
	/**
	 * Skips clapack_obj3 and clapack_obj7, so getSelectObj(3) returns clapack_obj4 and
	 * getSelectObj(6) returns clapack_obj8.
	 */
	private int[] objTxt = { R.string.clapack_obj0,
			R.string.clapack_obj1, R.string.clapack_obj2,
			R.string.clapack_obj4, R.string.clapack_obj5,
			R.string.clapack_obj6, R.string.clapack_obj8,
			R.string.clapack_obj9,};
	private int[] nameRes = null;
	private ClapackFrameItemListener mListener;
	public  interface ClapackFrameItemListener{
		public void FrameItemListener(View v,int pos);
	}
	public ClapackFrameBottomAdapter(Context mContext,boolean isFrame,ClapackFrameItemListener  listener,String path) {
		super();
		this.mContext = mContext;
		if(isFrame){
			nameRes = resTxt;
		}else{
			nameRes = objTxt;
		}
		mListener = listener;
		initData(path);
	}
	public void initData(String path){
		try {
			String[] resNames = mContext.getAssets().list(path);
			// Subfolders are taken in the order AssetManager.list returns them; an IOException
			// stops the loop and leaves later slots null, which getView then hands to
			// setImageBitmap.
			thumbRes = new Bitmap[resNames.length];
			for (int i = 0; i < resNames.length; i++) {
				InputStream is = mContext.getAssets().open(path+"/"+resNames[i]+"/thumb.png");
				thumbRes[i] = BitmapFactory.decodeStream(is);
				is.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	public int getSelectObj(int pos){
		return objTxt[pos];
	}
	@Override
	public int getCount() {
		// The count follows the label array, not the number of thumbnails loaded.
		return nameRes.length;
	}

	@Override
	public Object getItem(int pos) {
		return null;
	}

	@Override
	public long getItemId(int pos) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(mContext);
		// convertView is ignored, so a fresh row is inflated on every call.
		View view = inflater.inflate(R.layout.pre_item, null);
		FrameLayout framefl = (FrameLayout) view.findViewById(R.id.laod_fl);
		ImageView frameImg = (ImageView) view.findViewById(R.id.frame_image);
		frameImg.setImageBitmap(thumbRes[position]);
		TextView frameText = (TextView) view.findViewById(R.id.name_txt);
		frameText.setText(mContext.getText(nameRes[position]));
		view.setTag(position);
		if(mListener != null){
			framefl.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mListener.FrameItemListener(v, position);
				}
			});
		}
		return view;
	}

}
