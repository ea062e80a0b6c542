/*
 * Fills a list or grid with one cell per thumbnail found under an asset folder, and reports taps
 * on those cells to a callback. The constructor picks the label table, stores the listener and
 * loads every thumbnail at once, so getCount and getView only read the loaded arrays. Labels and
 * thumbnails are matched by position, so the chosen label table needs at least as many entries as
 * the folder has subfolders.
 */
package com.melnetor.facewarp;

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

public class WarpFrameBottomAdapter extends BaseAdapter{
	
	private Context mContext;
	private Bitmap[] thumbRes = null;
	
	/**
	 * Eight label ids used in frame mode; cell i shows entry i, so only eight frame thumbnails can
	 * get a label.
	 */
	private int[] resTxt = {R.string.clapack_frame0,R.string.clapack_frame1,R.string.clapack_frame2,R.string.clapack_frame3,R.string.clapack_frame4
			,R.string.clapack_frame5,R.string.clapack_frame6,R.string.clapack_frame8};
	
	/**
	 * Sixteen label ids used in object mode; getSelectObj also reads this table whichever mode the
	 * constructor chose.
	 */
	private int[] objTxt = {R.string.clapack_obj0,R.string.clapack_obj1,R.string.clapack_obj2,R.string.clapack_obj3,R.string.clapack_obj4,R.string.clapack_obj5
			,R.string.clapack_obj6,R.string.clapack_obj7,R.string.clapack_obj8,R.string.clapack_obj9,R.string.clapack_obj10,R.string.clapack_obj11,R.string.clapack_obj12
			,R.string.clapack_obj13,R.string.clapack_obj14,R.string.clapack_obj15};
	
	private int[] nameRes = null;
	
	private ClapackFrameItemListener mListener;
	
	public WarpFrameBottomAdapter(Context context,boolean isFrame,ClapackFrameItemListener listener,String path) {
		mContext = context;
		if(isFrame){
			nameRes = resTxt;
		}else{
			nameRes = objTxt;
		}
		mListener = listener;
		initData(path);
	}

	/**
	 * Each entry listed under path is treated as a folder holding thumb.png, which is decoded into
	 * the slot with the same index. An IOException stops the loading and is only logged.
	 */
	public void initData(String path){
		try {
			final String[] resNames =  mContext.getAssets().list(path);
			thumbRes = new Bitmap[resNames.length];
			for(int i=0;i<resNames.length;i++){
				InputStream is = mContext.getAssets().open(path+"/"+resNames[i]+"/thumb.png");
				thumbRes[i] = BitmapFactory.decodeStream(is);
				is.close();
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public  int getSelectObj(int selPosition){
		return objTxt[selPosition];
	}
	@Override
	public int getCount() {
		return thumbRes.length;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int positon, View converView, ViewGroup parent) {
		// Inflates a new cell on every call and does not reuse converView. Only the inner
		// FrameLayout gets the click handler, and the cell's tag holds its position.
		View view = LayoutInflater.from(mContext).inflate(R.layout.pre_item, null);
		FrameLayout frameLayout = (FrameLayout) view.findViewById(R.id.laod_fl);
		ImageView imageView = (ImageView) view.findViewById(R.id.frame_image);
		imageView.setImageBitmap(thumbRes[positon]);
		TextView nameTxt = (TextView) view.findViewById(R.id.name_txt);
		nameTxt.setText(mContext.getText(nameRes[positon]));
		view.setTag(positon);
		if(mListener!=null){
			frameLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mListener.FrameItemListener(v,positon);
					
				}
			});
		}
		return view;
	}
	
	/**
	 * Receives the clicked FrameLayout and the position of its cell.
	 */
	public interface ClapackFrameItemListener{
		public void FrameItemListener(View v,int index);
	}
}
