/*
 * Shows a dialog with four previews of one captured photo, each turned a further quarter turn, so
 * the user can pick the one that looks upright. The chosen turn is added to the picture correction
 * stored in AppConfig for the current camera, and then the dialog closes. setJpeg must run before
 * the grid draws, because every cell draws the same decoded bitmap.
 */
package com.melnetor.hz.amusedface;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.melnetor.util.BitmapUtil;
import com.melnetor.util.DensityUtil;
import com.melnetor.util.ToastUtil;

import java.util.HashMap;

public class DlgPictureOrientation extends Dialog implements AdapterView.OnItemClickListener {
	private ImageView cancelImage;
	private AppConfig mConfig = null;
	private GridView mGridView = null;
	/**
	 * Decoded by setJpeg and drawn by all four grid cells.
	 */
	private Bitmap mBmp = null;
	
	public DlgPictureOrientation(Context context, int theme) {
		super(context, theme);
	}
	
	/**
	 * Decodes the JPEG through BitmapUtil with 480 and 360 as the size arguments.
	 */
	public void setJpeg(byte[] jpg) {
		mBmp = BitmapUtil.getBitmap(jpg, 480, 360);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dlg_picture_orientation);
		cancelImage = (ImageView) findViewById(R.id.cancel_image);
		cancelImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DlgPictureOrientation.this.dismiss();
			}
		});

		mConfig = AppConfig.getInstance();
		mGridView = (GridView) findViewById(R.id.dlg_ori_gridview);
		mGridView.setOnItemClickListener(this);

		// Square cell side: the 253dp panel minus four 6.66dp gaps, halved, in pixels.
		final int width = (DensityUtil.dip2px(mConfig.appContext, 253.0f) - DensityUtil.dip2px(mConfig.appContext, 6.66f) * 4) / 2;
		final int height = width;

		mGridView.setAdapter(new BaseAdapter() {

			@Override
			public int getCount() {
				// One cell per quarter turn, so position p shows a rotation of p times 90 degrees.
				return 4;
			}

			@Override
			public Object getItem(int position) {
				return position;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = LayoutInflater.from(getContext())
						.inflate(R.layout.dlg_layout_main, null);
				ImageView imageView = new ImageView(mConfig.appContext);
				imageView.setScaleType(ImageView.ScaleType.MATRIX);
				RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.add_image_rl);
				RelativeLayout.LayoutParams pam = new RelativeLayout.LayoutParams(width, height);
				// Positions 2 and 3 get a 6.66dp top margin that separates them from the cells
				// above.
				if(position > 1) {
					pam.topMargin = DensityUtil.dip2px(mConfig.appContext, 6.66f);
				}
				layout.addView(imageView, pam);

				float sx = (float) width / mBmp.getWidth();
				float sy = (float) height / mBmp.getHeight();
				// The larger ratio makes the picture cover the whole cell; for example, 480x360 in
				// a 100px cell gives sx 0.208 and sy 0.278, so s is 0.278, the height fills and
				// the sides overflow.
				float s = sx > sy ? sx : sy;
				Matrix mat = new Matrix();
				// The bitmap centre is moved to the origin before rotating and scaling, so it
				// turns about its own centre; the final translate then centres it in the cell.
				mat.postTranslate(-mBmp.getWidth() / 2.0f, -mBmp.getHeight() / 2.0f);
				mat.postRotate(position * 90);
				mat.postScale(s, s);
				mat.postTranslate(width / 2.0f, height / 2.0f);
				imageView.setImageMatrix(mat);
				
				imageView.setImageBitmap(mBmp);
				return view;
			}

		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ToastUtil.showToast(mConfig.appContext, Toast.LENGTH_LONG, R.string.set_camera_success);
		
		// Example: a stored 90 plus item 1 gives 180. A stored 0 plus item 1 gives 90; camera 1
		// mirrors only the item's turn, so it gives 270 and a stored 90 plus item 1 gives 0.
		int correction = mConfig.getPictureCorrect();
		// The cell's turn is added to the correction already stored, so picking item 0 leaves it
		// unchanged.
		correction = correction + position * 90;
		correction = correction % 360;
		if (mConfig.cameraId == 1)
			correction = (mConfig.getPictureCorrect() + 360 - position * 90) % 360; // compensate
		
		// Persists the value for mConfig.cameraId and updates the cache, so the getPictureCorrect
		// call below returns this new value.
		mConfig.setPictureCorrect(correction);
		
		HashMap<String, String> args = new HashMap<String, String>();
		// The key is the device model with spaces turned into underscores, then "_Back" for camera
		// 0 or "_Front" otherwise; a model "A B" on camera 0 gives "A_B_Back_Picture".
		String key = android.os.Build.MODEL;
		key = key.replace(' ', '_');
		
		if(mConfig.cameraId == 0){
			key = key + "_Back";
		}else{
			key = key + "_Front";
		}
		args.put(key + "_Picture",String.valueOf(mConfig.getPictureCorrect()));

		dismiss();
	}

}
