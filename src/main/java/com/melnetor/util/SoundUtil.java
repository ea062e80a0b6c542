/*
 * Plays the app's short sounds from one SoundPool. The pool is created lazily with the application
 * context and loads every sound at construction. destoryInstance releases it, and the next
 * getInstance builds and loads a new one.
 */
package com.melnetor.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.melnetor.hz.amusedface.AppConfig;
import com.melnetor.hz.amusedface.R;

/**
 * The app's short sounds, loaded once into a SoundPool. Index 1 ka (the tick of the draw),
 * 2 stamp, 3 coins (diamonds), 4 zhanbu (entering the fortune camera).
 */
public class SoundUtil {
	/**
	 * Slot 0 is a placeholder so playSound indices run 1 to 4; it is never loaded.
	 */
	private static final int[] SOUNDS = { 0, R.raw.ka, R.raw.stamp, R.raw.coins, R.raw.zhanbu };

	private static SoundUtil sInstance = null;

	private SoundPool mSoundPool;
	private int[] mSoundIds = new int[SOUNDS.length];

	private SoundUtil(Context context) {
		// One stream per array slot, so every sound can play at once.
		mSoundPool = new SoundPool(SOUNDS.length, AudioManager.STREAM_MUSIC, 0);
		for (int i = 1; i < SOUNDS.length; i++) {
			mSoundIds[i] = mSoundPool.load(context, SOUNDS[i], 1);
		}
	}

	public static synchronized SoundUtil getInstance() {
		if (sInstance == null) {
			sInstance = new SoundUtil(AppConfig.getInstance().appContext);
		}
		return sInstance;
	}

	public static synchronized void destoryInstance() {
		if (sInstance != null) {
			sInstance.mSoundPool.release();
			sInstance = null;
		}
	}

	public void playSound(int index) {
		// SoundPool loads asynchronously, so playing a sound before its load finishes may produce
		// nothing.
		mSoundPool.play(mSoundIds[index], 1.0f, 1.0f, 0, 0, 1.0f);
	}
}
