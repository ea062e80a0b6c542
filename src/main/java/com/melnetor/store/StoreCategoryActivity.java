package com.melnetor.store;

import android.os.Bundle;
import android.view.View;

import com.melnetor.hz.amusedface.BaseActivity;
import com.melnetor.hz.amusedface.R;

/**
 * The store screen of one sticker category, given as the LocalCategory extra "slug".
 */
public class StoreCategoryActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_store_category);
		findViewById(R.id.category_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
