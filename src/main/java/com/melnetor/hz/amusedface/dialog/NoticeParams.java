/*
 * Carries a dialog's settings from whoever builds the request to the code that shows the dialog.
 * Context and type are fixed by the constructor. Only the message and the common listener have
 * setters here. Every other getter returns its field's default (null or false), because nothing
 * else in this class assigns those fields.
 */
package com.melnetor.hz.amusedface.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * What NoticeBox.showDialog needs to build one dialog: its type, texts and listeners.
 * Unset texts and listeners are null, flags false.
 */
public class NoticeParams {
	private Context mContext;
	private int mDialogType;
	private String mMessage;
	private View.OnClickListener mCommonListener;
	private String mItemId;
	private String mNickName;
	private String mHeaderText;
	private DialogInterface.OnDismissListener mDialogDismissListener;
	private boolean mImageClick;
	private boolean mPhoneVisible;
	private String mLeftButtonText;
	private String mRightButtonText;
	private View.OnClickListener mLeftButtonListener;
	private View.OnClickListener mRightButtonListener;

	/**
	 * Both values are stored as given, so a null context reaches the dialog code unchanged.
	 */
	public NoticeParams(Context context, int dialogType) {
		mContext = context;
		mDialogType = dialogType;
	}

	public Context getContext() {
		return mContext;
	}

	public int getDialogType() {
		return mDialogType;
	}

	public String getMessage() {
		return mMessage;
	}

	/**
	 * Replaces any earlier message; null means no message.
	 */
	public void setMessage(String message) {
		mMessage = message;
	}

	public View.OnClickListener getCommonListener() {
		return mCommonListener;
	}

	/**
	 * One listener that getCommonListener hands out; a later call replaces it.
	 */
	public void setCommonListener(View.OnClickListener listener) {
		mCommonListener = listener;
	}

	public String getItemId() {
		return mItemId;
	}

	public String getNickName() {
		return mNickName;
	}

	public String getHeaderText() {
		return mHeaderText;
	}

	public DialogInterface.OnDismissListener getDialogDismissListener() {
		return mDialogDismissListener;
	}

	public boolean isImageClick() {
		return mImageClick;
	}

	public boolean isPhoneVisible() {
		return mPhoneVisible;
	}

	public String getLeftButtonText() {
		return mLeftButtonText;
	}

	public String getRightButtonText() {
		return mRightButtonText;
	}

	public View.OnClickListener getLeftButtonListener() {
		return mLeftButtonListener;
	}

	public View.OnClickListener getRightButtonListener() {
		return mRightButtonListener;
	}
}
