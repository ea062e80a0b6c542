/*
 * Serializable so it can travel in an intent extra. The context argument is not stored.
 */
package com.melnetor.store;

import android.content.Context;

import java.io.Serializable;

/**
 * A sticker category as the store screens receive it (intent extra "slug"): its name, slug and an extra text.
 */
public class LocalCategory implements Serializable {
	/**
	 * A fixed id keeps serialized instances readable by other builds of this class.
	 */
	private static final long serialVersionUID = 1L;

	public String mName;
	public String mSlug;
	public String mExtra;

	public LocalCategory(Context context, String cateName, String slug, String extra) {
		mName = cateName;
		mSlug = slug;
		mExtra = extra;
	}
}
