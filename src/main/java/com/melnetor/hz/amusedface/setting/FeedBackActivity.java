/*
 * Collects a suggestion text and a contact text and mails them, along with the device model and OS
 * release, when Send is pressed. The two text watchers drive the Send button and record whether
 * the suggestion ever reached ten characters. startSendEmail runs sendEmail through
 * Util.startBackgroundJob and reports the outcome to handler as message 0 or 1. On success with a
 * long enough suggestion, 100 is added to the diamond account and a reward dialog is shown whose
 * buttons close both the dialog and the screen. A short suggestion just finishes the activity.
 */
package com.melnetor.hz.amusedface.setting;

import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.melnetor.hz.amusedface.AppConfig;
import com.melnetor.hz.amusedface.BaseActivity;
import com.melnetor.hz.amusedface.R;
import com.melnetor.hz.amusedface.dialog.NoticeBox;
import com.melnetor.hz.amusedface.dialog.NoticeConstant;
import com.melnetor.hz.amusedface.dialog.NoticeParams;
import com.melnetor.util.MailSender;
import com.melnetor.util.ToastUtil;
import com.melnetor.util.Util;

public class FeedBackActivity extends BaseActivity implements
		View.OnClickListener {

	private EditText mEdtSuggests = null;
	private EditText mEdtContacts = null;

	private Button mBtnBack = null;
	private Button mBtnSend = null;

	/**
	 * Shared by both text watchers, so whichever field changed last decides whether Send is
	 * enabled.
	 */
	private boolean mIsBtnSendEnable = false;
	/**
	 * Only ever set to true, so reaching ten characters once qualifies for the reward even if text
	 * is deleted later.
	 */
	private boolean mIsTextsizeOver10 = false;
	/**
	 * Holds the reward dialog returned by NoticeBox; it stays null if the dialog could not be
	 * built.
	 */
	private Dialog mAlertDlgShowOnComplete = null;

	private TextView mDlgTvGetDiamondcount = null;
	private View.OnClickListener mAlertDlgShowOnCompletelisten = null;
	/**
	 * The text shown in the reward dialog; it is separate from the literal 100 added to the
	 * account, so the two must be changed together.
	 */
	protected String HUNDRED = "100";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		initControls();
	}

	private void initControls() {

		mEdtSuggests = (EditText) findViewById(R.id.feedback_suggests);
		mEdtContacts = (EditText) findViewById(R.id.feedback_contacts);

		mBtnBack = (Button) findViewById(R.id.feedback_title_btn_back);
		mBtnSend = (Button) findViewById(R.id.feedback_title_btn_send);
		// Attached to both the confirm and close images of the reward dialog; it dismisses the
		// dialog and then finishes the activity.
		mAlertDlgShowOnCompletelisten = new View.OnClickListener() {
			public void onClick(View v) {
				if (mAlertDlgShowOnComplete.isShowing()
						&& mAlertDlgShowOnComplete != null) {
					mAlertDlgShowOnComplete.dismiss();
					finish();
				}
			}
		};

		mEdtSuggests.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				Log.d("FeedBackSuggests", "" + s.length());
				// Example: suggestion "ab" enables Send, and clearing it disables Send again until
				// either field changes.
				if (s.length() == 0) {
					mIsBtnSendEnable = false;
				} else {
					mIsBtnSendEnable = true;
				}
				if (s.length() >= 10) {
					mIsTextsizeOver10 = true;
				}
				mBtnSend.setEnabled(mIsBtnSendEnable);

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		// Editing contacts overwrites the same flag, so a non-empty contact field can re-enable
		// Send while the suggestion is empty.
		mEdtContacts.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				Log.d("FeedBackContacts", "" + s.length());
				if (s.length() == 0) {
					mIsBtnSendEnable = false;
				} else {
					mIsBtnSendEnable = true;
				}
				mBtnSend.setEnabled(mIsBtnSendEnable);

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		mBtnBack.setOnClickListener(this);
		mBtnSend.setOnClickListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.feedback_title_btn_back:
			finish();
			break;
		case R.id.feedback_title_btn_send:
			Log.d("FeedBackSend", "send EmailClick");
			startSendEmail();
			break;
		default:
			break;
		}
	}

	private void startSendEmail() {
		// The Runnable is passed with the wait message and mHandler; it turns sendEmail's boolean
		// into message 0 for success or 1 for failure on handler.
		Util.startBackgroundJob(this, null, getString(R.string.edt_dlg_wait),
				new Runnable() {
					public void run() {
						boolean isSendSuccess = sendEmail();
						if (isSendSuccess) {
							handler.sendEmptyMessage(0);
						} else {
							handler.sendEmptyMessage(1);
						}
					}
				}, mHandler);
	}

	// Handles the result of sending feedback: 0 = sent, 1 = failed
	private Handler handler = new Handler() {
		// A Handler made with no Looper argument is bound to the thread creating the activity, so
		// this UI work runs there.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (mIsTextsizeOver10) {
					AppConfig tmpConfig=AppConfig.getInstance();
					// Example: an account of 250 becomes 350 before the reward dialog is shown.
					int count = tmpConfig.getDiamondAccount();
					Log.d("count",count+"");
					tmpConfig.setDiamondAccount(count+100);
					Log.d("count",tmpConfig.getDiamondAccount()+"");
					showAlertDlgComplete();
				} else {
					finish();
				}

				// The success toast is shown in both branches, including right after finish().
				ToastUtil.showToast(mConfig.appContext, Toast.LENGTH_LONG,
						R.string.feedback_send_success);
				break;
			case 1:
				ToastUtil.showToast(mConfig.appContext, Toast.LENGTH_LONG,
						R.string.common_network_error);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 发送邮件
	 */
	private boolean sendEmail() {
		// Stays false unless sendMail returns without throwing; any exception is printed and
		// reported as failure rather than propagated.
		boolean isSendSuccess = false;

		String mailhost = "smtp.163.com";
		String userid = "feedback-sender@mail.example";
		String password = "SMTP_PASSWORD_PLACEHOLDER";
		boolean sslflag = true;
		MailSender mailSender = new MailSender(mailhost, userid, password,
				sslflag);
		// The subject carries the device model and OS release so reports can be told apart by
		// device.
		String subject = "CrazeEmoji feedback from " + Build.MODEL + " "
				+ Build.VERSION.RELEASE;
		String body = makeMailBody();
		String sender = "feedback-sender@mail.example";
		String recipients = "feedback-team@company.example";

		try {
			mailSender.sendMail(subject, body, sender, recipients);
			isSendSuccess = true;

		} catch (Exception e) {

			e.printStackTrace();
		}

		return isSendSuccess;
	}

	private String makeMailBody() {

		StringBuilder sb = new StringBuilder();

		// Body layout: model and version lines, a blank gap, then the suggestion and contact texts
		// each under their own heading.
		sb.append("Model: ");
		sb.append(Build.MODEL);
		sb.append("\nVersion: ");
		sb.append(Build.VERSION.RELEASE);
		sb.append("\n\n");
		sb.append("\nSuggests:\n");
		sb.append(mEdtSuggests.getText());
		sb.append("\nContect:\n");
		sb.append(mEdtContacts.getText());

		return sb.toString();

	}

	/**
	 * Posts through mHandler so the dialog is built there; the result is stored for the shared
	 * image listener to dismiss.
	 */
	public void showAlertDlgComplete() {

		mHandler.post(new Runnable() {

			@Override
			public void run() {
				NoticeParams params = new NoticeParams(FeedBackActivity.this,
						NoticeConstant.DIALOG_DIAMOND_GET);
				params.setMessage(HUNDRED);
				params.setCommonListener(mAlertDlgShowOnCompletelisten);
				mAlertDlgShowOnComplete = NoticeBox.showDialog(params);

			}
		});

	}

}
