/*
 * A dialog that shows the user's diamond balance next to the emoji's price. When the balance
 * covers the price it offers an unlock button that spends diamonds and unlocks the emoji;
 * otherwise it offers a button that opens DiamondActivity.
 */
package com.melnetor.hz.amusedface;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.melnetor.emoji.EmojiItem;

public class UnlockDialog extends Dialog implements android.view.View.OnClickListener {
	private AppConfig mConfig = AppConfig.getInstance();
	private EmojiItem mEmoji = null;
	
	public UnlockDialog(Context context,EmojiItem emoji) {
		super(context, R.style.Theme_dialog);

		this.setContentView(R.layout.dialog_unlock);
		mEmoji = emoji;
		// Only taps outside the dialog are blocked; the buttons close it.
		this.setCanceledOnTouchOutside(false);
		
		TextView text_totaldiamand = (TextView)findViewById(R.id.unlock_text_totaldiamand);
		TextView text_needdiamand = (TextView)findViewById(R.id.unlock_text_needdiamand);
		text_totaldiamand.setText(String.valueOf(mConfig.getDiamondAccount()));
		text_needdiamand.setText(String.valueOf(emoji.getPrice()));
		
		// Example: a price of 30 against a balance of 20 hides the unlock button and shows earn. A
		// price equal to the balance shows unlock.
		if (emoji.getPrice() > mConfig.getDiamondAccount())
			findViewById(R.id.unlock_btn_unlock).setVisibility(View.GONE);
		else
			findViewById(R.id.unlock_btn_earn).setVisibility(View.GONE);
		
		findViewById(R.id.unlock_btn_earn).setOnClickListener(this);
		findViewById(R.id.unlock_btn_unlock).setOnClickListener(this);
		findViewById(R.id.unlock_btn_close).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId())
        {
            case R.id.unlock_btn_unlock:
            {
            	// The price is subtracted before unlock() is called. The unlock button is only
            	// visible when the price was at most the balance at construction.
            	mConfig.setDiamondAccount(mConfig.getDiamondAccount() - mEmoji.getPrice());
            	mEmoji.unlock();
                dismiss();
            }

            case R.id.unlock_btn_close:
            {
                dismiss();
            }break;
            case R.id.unlock_btn_earn:
            {
                // The dialog closes first, and then DiamondActivity is started from the dialog's
                // context.
                dismiss();
                Intent it = new Intent();
                it.setClass(getContext(),DiamondActivity.class);
                getContext().startActivity(it);
            }break;

        }		
	}

}
