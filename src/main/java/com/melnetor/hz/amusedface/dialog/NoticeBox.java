/*
 * Builds and shows themed dialogs described by a NoticeParams object. showDialog checks the
 * context and switches on the type code from NoticeConstant. It then hands off to one builder per
 * supported type. Each builder creates a Dialog with R.style.Theme_dialog, sets a layout, wires
 * its views and calls show() itself, so callers get back an already visible dialog or null. All
 * builders except the diamond one share processDialogButton, which fills the header, message,
 * cancel image and two buttons by fixed view ids. The diamond dialog wires its own views and plays
 * a sound when it is dismissed.
 */
package com.melnetor.hz.amusedface.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnetor.hz.amusedface.AppConfig;
import com.melnetor.hz.amusedface.R;
import com.melnetor.util.SoundUtil;

public final class NoticeBox {

	/**
	 * Filled on the first call to getLayoutInflater and reused after that.
	 */
	private static LayoutInflater inflater = null;

	private NoticeBox() {
	}

	/**
	 * Fetches the inflater from the application context held by AppConfig the first time only;
	 * synchronized on the class so two first calls cannot both create one.
	 */
	private synchronized static LayoutInflater getLayoutInflater() {
		if (inflater == null)
			inflater = (LayoutInflater) AppConfig.getInstance().appContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return inflater;
	}

	public static Dialog showDialog(NoticeParams params) {
		Dialog dialog = null;
		try {
			// No Dialog can be built without a context, so null is returned before the type is
			// looked at; a null params object throws inside the try and also gives null.
			if (params.getContext() == null)
				return dialog;
			// Only seven type codes have builders; any other NoticeConstant code matches no case
			// and leaves dialog null.
			switch (params.getDialogType()) {

			case NoticeConstant.DIALOG_COMMON: {
				dialog = showCommonDialog(params);
				break;
			}

			case NoticeConstant.DIALOG_CAMERA_CHECK: {
				dialog = showCameraCheckDialog(params);
				break;
			}
			case NoticeConstant.DIALOG_UPDATE_VERSION: {
				dialog = showUpdateVersionDialog(params);
				break;
			}

			case NoticeConstant.DIALOG_LOAD_VERSION: {
				dialog = showLoadVersionDialog(params);
				break;
			}

			case NoticeConstant.DIALOG_PHONE_COMMON: {
				dialog = showPhoneDialog(params);
				break;
			}

			case NoticeConstant.DIALOG_CHECK_COMMON: {
				dialog = showCameraCheckCommonDialog(params);
				break;
			}
			case NoticeConstant.DIALOG_DIAMOND_GET: {
				dialog = showGetDiamondDialog(params);
			}
			}
		} catch (Exception ex) {
			// Any exception while building, for example from a layout lacking a view used without
			// a null check, is logged and turned into a null result, so callers must check for
			// null.
			Log.e("dialog====", ex.toString());
			return null;
		}

		return dialog;
	}

	/**
	 * Puts the message in the centre text and gives the confirm and close images the same common
	 * listener, so that listener must itself dismiss the dialog or tell the two views apart.
	 */
	private static Dialog showGetDiamondDialog(NoticeParams params) {
		Dialog dialog = new Dialog(params.getContext(), R.style.Theme_dialog);
		dialog.setContentView(R.layout.dialog_diamond);
		TextView textview= (TextView) dialog.findViewById(R.id.dialog_diamond_ll_center_tv);
		textview.setText(params.getMessage());
		ImageView ivSure = (ImageView)dialog.findViewById(R.id.dialog_diamond_img_sure);
		
		ivSure.setOnClickListener(params.getCommonListener());
		ImageView ivClose = (ImageView)dialog.findViewById(R.id.dialog_diamond_img_close);
		ivClose.setOnClickListener(params.getCommonListener());
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Plays SoundUtil sound 3 on every dismissal, whichever way the dialog was closed.
                SoundUtil.getInstance().playSound(3);
            }
        });
		dialog.show();
		return dialog;
	}

	/**
	 * Only the shared header, message, cancel image and button wiring is applied to the progress
	 * layout.
	 */
	private static Dialog showLoadVersionDialog(NoticeParams params) {
		Dialog dialog = new Dialog(params.getContext(), R.style.Theme_dialog);
		dialog.setContentView(R.layout.dialog_green_progress);

		processDialogButton(params, dialog);
		dialog.show();
		return dialog;
	}

	private static Dialog showUpdateVersionDialog(NoticeParams params) {
		Dialog dialog = new Dialog(params.getContext(), R.style.Theme_dialog);
		dialog.setContentView(R.layout.dialog_update_version);

		processDialogButton(params, dialog);
		TextView versionTxt = (TextView) dialog
				.findViewById(R.id.update_version);
		// Item id, message and nick name go into update_version, update_memory and update_exitor;
		// a null value keeps the layout's own text.
		if (params.getItemId() != null) {
			versionTxt.setText(params.getItemId());
		}

		TextView memoryTxt = (TextView) dialog.findViewById(R.id.update_memory);
		if (params.getMessage() != null) {
			memoryTxt.setText(params.getMessage());
		}

		TextView updateTxt = (TextView) dialog
				.findViewById(R.id.update_exitor);
		if (params.getNickName() != null) {
			updateTxt.setText(params.getNickName());
		}
		// Touching outside does not close this dialog, so it closes only through its buttons or
		// cancel image.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		return dialog;
	}

	/**
	 * Same setup as showCameraCheckDialog, but with the camera_check_common layout.
	 */
	private static Dialog showCameraCheckCommonDialog(NoticeParams params) {
		Dialog dialog = new Dialog(params.getContext(), R.style.Theme_dialog);
		dialog.setContentView(R.layout.camera_check_common);

		processDialogButton(params, dialog);

		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnDismissListener(params.getDialogDismissListener());

		Window mWindow = dialog.getWindow();
		WindowManager.LayoutParams lp = mWindow.getAttributes();
		// The dim amount is changed on the window's own attribute object before show(), so the
		// screen behind the dialog is not darkened.
		lp.dimAmount = 0.0f;

		dialog.show();

		return dialog;
	}

	private static Dialog showCameraCheckDialog(NoticeParams params) {
		Dialog dialog = new Dialog(params.getContext(), R.style.Theme_dialog);
		dialog.setContentView(R.layout.dialog_camera_check);

		processDialogButton(params, dialog);

		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnDismissListener(params.getDialogDismissListener());

		Window mWindow = dialog.getWindow();
		WindowManager.LayoutParams lp = mWindow.getAttributes();
		lp.dimAmount = 0.0f;

		dialog.show();

		return dialog;
	}

	private static Dialog showCommonDialog(NoticeParams params) {
		Dialog dialog = new Dialog(params.getContext(), R.style.Theme_dialog);
		dialog.setContentView(R.layout.dialog_common);

		processDialogButton(params, dialog);
		// Only this builder turns on cancel by outside touch; the others either turn it off or
		// leave the theme default.
		dialog.setCanceledOnTouchOutside(true);
		dialog.setOnDismissListener(params.getDialogDismissListener());
		dialog.show();
		return dialog;
	}

	private static Dialog showPhoneDialog(NoticeParams params) {
		Dialog dialog = new Dialog(params.getContext(), R.style.Theme_dialog);
		// Uses the dialog_title_common layout, not cancelable by outside touch and undimmed, like
		// the camera check dialogs.
		dialog.setContentView(R.layout.dialog_title_common);

		processDialogButton(params, dialog);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnDismissListener(params.getDialogDismissListener());

		Window mWindow = dialog.getWindow();
		WindowManager.LayoutParams lp = mWindow.getAttributes();
		lp.dimAmount = 0.0f;

		dialog.show();
		return dialog;
	}

	/*
	 * generate header and button views in dialog
	 */
	public synchronized static void processDialogButton(
			final NoticeParams params, final Dialog dialog) {
		// Header and message views are optional per layout; text is set only when both the view
		// and the value are non-null.
		TextView headerText = (TextView) dialog.findViewById(R.id.dialog_header);
		TextView message = (TextView) dialog.findViewById(R.id.dialog_context);
		if (headerText != null && params.getHeaderText() != null) {
			headerText.setText(params.getHeaderText());
		}

		if (message != null && params.getMessage() != null) {
			message.setText(params.getMessage());
		}

		ImageView cancleImage = (ImageView) dialog
				.findViewById(R.id.cancel_image);
		// cancel_image must exist in every layout passed here. Without image click it simply
		// dismisses; with it, the common listener replaces that and must close the dialog itself.
		if (!params.isImageClick()) {
			cancleImage.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

		} else {
			cancleImage.setOnClickListener(params.getCommonListener());
		}

		Button button1 = (Button) dialog.findViewById(R.id.dialog_leftbutton);

		Button button2 = (Button) dialog.findViewById(R.id.dialog_rightbutton);

		// check_phone_image exists only in some layouts. When present, isPhoneVisible true shows
		// the image and hides the right button, and false does the reverse.
		if (dialog.findViewById(R.id.check_phone_image) != null) {
			ImageView image = (ImageView)dialog.findViewById(R.id.check_phone_image);
			if(params.isPhoneVisible()){
				image.setVisibility(View.VISIBLE);
				button2.setVisibility(View.GONE);
			}else{
				image.setVisibility(View.GONE);
				button2.setVisibility(View.VISIBLE);
			}
		}
		if (button1 != null) {
			if (params.getLeftButtonText() != null) {
				button1.setText(params.getLeftButtonText());
			}
			// The listener is set even when params holds null, so such a button then has no click
			// action.
			button1.setOnClickListener(params.getLeftButtonListener());
		}

		if (button2 != null) {
			if (params.getRightButtonText() != null) {
				button2.setText(params.getRightButtonText());
			}
			button2.setOnClickListener(params.getRightButtonListener());
		}
	}

}
