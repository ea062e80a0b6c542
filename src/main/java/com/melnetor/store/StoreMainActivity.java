package com.melnetor.store;

import android.os.Bundle;
import android.view.View;

import com.melnetor.hz.amusedface.BaseActivity;
import com.melnetor.hz.amusedface.R;

/**
 * The sticker store's main screen.
 */
public class StoreMainActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_store_main);
		findViewById(R.id.store_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
