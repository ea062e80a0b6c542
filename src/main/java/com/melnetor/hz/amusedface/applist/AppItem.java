/*
 * Shows one recommended app as a list row and turns a tap on it into opening the app's download
 * page. load parses one JSON record and sends the name, version, description and download URL to
 * mHandler. A background thread downloads the icon and sends it through the same handler. The URL
 * message installs the touch behaviour. On release it starts a VIEW intent, adds 25 to the diamond
 * count in AppConfig, and posts a notice dialog whose button listener dismisses it.
 */
package com.melnetor.hz.amusedface.applist;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnetor.hz.amusedface.AppConfig;
import com.melnetor.hz.amusedface.R;
import com.melnetor.hz.amusedface.dialog.NoticeBox;
import com.melnetor.hz.amusedface.dialog.NoticeConstant;
import com.melnetor.hz.amusedface.dialog.NoticeParams;
import com.melnetor.util.BitmapUtil;
import com.melnetor.util.LogUtil;
import com.melnetor.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class AppItem extends FrameLayout implements View.OnClickListener {
	private static final String TAG = "AppItem";
	private static final int MSG_SET_ICON = 0;
	private static final int MSG_SET_NAME = 1;
	private static final int MSG_SET_VERSION = 2;
	private static final int MSG_SET_DESC = 3;
	private static final int MSG_SET_URL = 4;
	private ImageView mViewIcon = null;
	private TextView mViewName = null;
	private TextView mViewVersion = null;
	private TextView mViewDesc = null;
	private TextView mDlgTvGetDiamondcount = null;

	private Context mContext = null;
	private Dialog mAlertDlgShowOnComplete = null;

	/**
	 * A no-argument Handler binds to the looper of the thread that builds this view, so view
	 * updates sent from load and from the icon thread both run on that thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SET_ICON: {
				Bitmap bmp = (Bitmap) msg.obj;
				// If no bitmap came back, the icon keeps whatever the layout set.
				if (bmp != null) {
					mViewIcon.setImageBitmap(bmp);
				}
				break;
			}
			case MSG_SET_NAME: {
				mViewName.setText(msg.obj.toString());
				break;
			}
			case MSG_SET_VERSION: {

				mViewVersion.setText(msg.obj.toString());
				break;
			}
			case MSG_SET_DESC: {
				mViewDesc.setText(msg.obj.toString());
				break;
			}
			case MSG_SET_URL: {
				final String url = msg.obj.toString();
				// On release, open the download page and reward 25 diamonds
				setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// The listener returns true for every event, so the view's own touch
						// handling never sees the gesture and a click listener on it never fires.
						int action = event.getAction();

							if (action ==  MotionEvent.ACTION_DOWN) {
					    		setBackgroundResource(R.drawable.app_press_bg);
					    	} else if (action == MotionEvent.ACTION_CANCEL
									|| action == MotionEvent.ACTION_UP) {
					        	// CANCEL and UP both clear the pressed background; only a real
					        	// release goes on to open the page.
					        	setBackgroundDrawable(null);
					        	if (action ==  MotionEvent.ACTION_UP) {
					        		Intent intent = new Intent();
			        		        intent.setAction("android.intent.action.VIEW");
			        		        intent.setData(Uri.parse(url));
			        		        // NEW_TASK lets startActivity work when the context is not an
			        		        // activity.
			        		        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			        		        getContext().startActivity(intent);

			        		        AppConfig tmpConfig = AppConfig.getInstance();
			        				int count = tmpConfig.getDiamondAccount();
			        				Log.d("count",""+count);
			        				// This is a read-modify-write on every release, so a count of
			        				// 100 becomes 125 after one tap and 150 after two.
			        				tmpConfig.setDiamondAccount(count + 25);
			        				Log.d("count",""+tmpConfig.getDiamondAccount() );
			            	        showAlertDlgComplete(mContext);
					        	}
					    	}
							return true;
						}
				});
				setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
					}
				});
				
				break;
			}
			default: {
				LogUtil.logE(TAG, "Unknow msg: %d", msg.what);
				// Any message code other than the five above is treated as a broken invariant.
				Util.Assert(false);
			}
			}
		}
	};
	
	/**
	 * Text shown in the reward dialog; it is kept apart from the literal 25 that is actually
	 * added.
	 */
	protected String TWENTYFIVE = "25";
	private View.OnClickListener mAlertDlgShowOnCompletelisten = null;

	
	public AppItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		initControls(context);
	}

	public AppItem(Context context) {
		super(context);
		initControls(context);
	}

	/**
	 * Must run before any handler message, because the message handlers dereference these view
	 * fields.
	 */
	private void initControls(Context c) {
		mContext = c;
		inflate(c, R.layout.apps_list_item, this);
		mViewIcon = (ImageView) findViewById(R.id.app_item_icon);
		mViewName = (TextView) findViewById(R.id.app_item_name);
		mViewVersion = (TextView) findViewById(R.id.app_item_version);
		mViewDesc = (TextView) findViewById(R.id.app_item_desc);
		// Passed to the reward dialog as its common listener, so pressing its button dismisses the
		// dialog kept in mAlertDlgShowOnComplete.
		mAlertDlgShowOnCompletelisten = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mAlertDlgShowOnComplete.isShowing() && mAlertDlgShowOnComplete != null) {
					mAlertDlgShowOnComplete.dismiss();
				}
			}
		};
	}

	/**
	 * Expects extras.get_icon_url, extras.get_download_url and fields.resource.fields
	 * name/version/desc. A missing key throws before any message is sent and returns false.
	 */
	public boolean load(final String host, JSONObject obj) {
		try {
			JSONObject object = obj.getJSONObject("extras");
			final String iconUrl = object.getString("get_icon_url");
			getContext().getString(R.string.app_name);
			final String downloadUrl = "http://" + host
					+ object.getString("get_download_url") + "?source=ycamera";

			JSONObject fields = obj.getJSONObject("fields");
			JSONObject resource = fields.getJSONObject("resource");
			JSONObject tmpFields = resource.getJSONObject("fields");
			String name = tmpFields.getString("name");
			String version = tmpFields.getString("version");
			String desc = tmpFields.getString("desc");

			// These are queued in order and applied later on the handler's thread, not during this
			// call.
			Message.obtain(mHandler, MSG_SET_NAME, name).sendToTarget();
			Message.obtain(mHandler, MSG_SET_VERSION, version).sendToTarget();
			Message.obtain(mHandler, MSG_SET_DESC, desc).sendToTarget();
			Message.obtain(mHandler, MSG_SET_URL, downloadUrl).sendToTarget();

			// decode bitmap
			Thread t = new Thread() {
				@Override
				public void run() {
					Bitmap bmp = BitmapUtil.decodeBitmapHttp(mContext,
							iconUrl);
					Message.obtain(mHandler, MSG_SET_ICON, bmp).sendToTarget();
				}
			};

			t.setName("AppIconThread");
			t.start();
			return true;

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public void onClick(View v) {
	}
	
	public void showAlertDlgComplete(final Context mConext) {
		// Posting builds the dialog on the handler's thread whichever thread calls this; the
		// result is stored so the dismiss listener can reach it.
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				NoticeParams params = new NoticeParams(mConext, NoticeConstant.DIALOG_DIAMOND_GET);
				params.setMessage(TWENTYFIVE);
				params.setCommonListener(mAlertDlgShowOnCompletelisten);
				mAlertDlgShowOnComplete = NoticeBox.showDialog(params);

			}
		});
	}
}
