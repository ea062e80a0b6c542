/*
 * Builds what the share tests drive. saveGif encodes a two-frame GIF into StorageUtil.DIRECTORY,
 * registers it in the media store and keeps the returned Uri in SAVED. A later start of
 * ShareActivity for the same path puts that Uri on its Intent. items and tap both walk the
 * children of share_rl_shareview and match entries by view tag. Every waiting helper goes through
 * idleUntil, which alternates draining the main looper with real sleeps so the app's background
 * threads can finish.
 */
package com.melnetor.hz.amusedface;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.melnetor.gif.AnimatedGifEncoder;
import com.melnetor.util.StorageUtil;
import com.sns.ShareItem;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** What the gallery and share tests share: GIFs saved as the app saves them, the share screens as their callers start them, and waiting for the app's threads. */
final class ShareTestSupport {
	/** The media store Uri of each saved GIF, as the save hands it on. */
	private static final Map<String, Uri> SAVED = new HashMap<String, Uri>();

	private ShareTestSupport() {
	}

	/** Writes a 2-frame GIF of one colour into the app's folder and registers it in the media store, as a save does. */
	static String saveGif(long dateTaken, int color) {
		StorageUtil.checkStorage();
		// The file is named after dateTaken, so two saves with the same timestamp write the same
		// file and replace the same SAVED entry.
		String path = StorageUtil.DIRECTORY + "/" + dateTaken + ".gif";
		// One eraseColor fills all 60x40 pixels with color, so the two frames added below are
		// identical.
		Bitmap frame = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
		frame.eraseColor(color);
		AnimatedGifEncoder encoder = new AnimatedGifEncoder();
		encoder.start(path);
		encoder.setDelay(200);
		encoder.setRepeat(0);
		// The same bitmap is added twice, giving the two frames that the GIF checks later count.
		encoder.addFrame(frame);
		encoder.addFrame(frame);
		encoder.finish();
		// The size passed is the finished file's length, so this call must come after
		// encoder.finish().
		SAVED.put(path, StorageUtil.insertImageToMediaStore(path, dateTaken, 0, new File(path).length(), null,
				RuntimeEnvironment.getApplication().getContentResolver(), null));
		return path;
	}

	/**
	 * PreShareActivity as the gallery (desc null) starts it, with the file's Uri; ShareActivity as the camera path
	 * does, with the media store's Uri; shown with window focus.
	 */
	static <T extends Activity> T start(Class<T> screen, String path, String desc) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
		// PreShareActivity reads the path under filePath and every other screen reads it under
		// gifFilePath. The desc extra is put in either case, even when it is null.
		intent.putExtra(screen == PreShareActivity.class ? "filePath" : "gifFilePath", path);
		intent.putExtra("giffiledesc", desc);
		// For any screen other than PreShareActivity the Uri is looked up in SAVED. The path must
		// have gone through saveGif first, or HashMap.get returns null and the Intent carries no
		// data.
		intent.setData(screen == PreShareActivity.class ? Uri.fromFile(new File(path)) : SAVED.get(path));
		// Focus is given after setup, so whatever the screen does on gaining window focus has
		// already run when the activity is returned.
		return Robolectric.buildActivity(screen, intent).setup().windowFocusChanged(true).get();
	}

	/**
	 * Collects the ShareItem tags of share_rl_shareview's children in child order. Children
	 * without a tag are skipped, so an empty list means no tagged entries are shown.
	 */
	static List<ShareItem> items(Activity screen) {
		ViewGroup list = (ViewGroup) screen.findViewById(R.id.share_rl_shareview);
		List<ShareItem> items = new ArrayList<ShareItem>();
		for (int i = 0; i < list.getChildCount(); i++) {
			if (list.getChildAt(i).getTag() != null) {
				items.add((ShareItem) list.getChildAt(i).getTag());
			}
		}
		return items;
	}

	/**
	 * Compares tags by reference, not equals. Every child holding this exact item is clicked, and
	 * an item that is not shown clicks nothing. The looper is drained afterwards so work posted by
	 * the click has run.
	 */
	static void tap(Activity screen, ShareItem item) {
		ViewGroup list = (ViewGroup) screen.findViewById(R.id.share_rl_shareview);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (list.getChildAt(i).getTag() == item) {
				list.getChildAt(i).performClick();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The share-text dialog once it shows. */
	static Dialog shareDialog() throws Exception {
		// A one-element array lets the anonymous Callable hand back what it finds. If several
		// matching dialogs are showing, the last one in the shown list wins.
		final Dialog[] found = new Dialog[1];
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				for (Dialog d : ShadowDialog.getShownDialogs()) {
					if (d.isShowing() && d.findViewById(R.id.dialog_share_alert_sharebutton) != null) {
						found[0] = d;
					}
				}
				return found[0] != null;
			}
		});
		return found[0];
	}

	/** Types text into the share-text dialog and presses Share. */
	static void shareWithText(String text) throws Exception {
		// Blocks until the dialog shows, and fails with idleUntil's timeout otherwise.
		Dialog dialog = shareDialog();
		((EditText) dialog.findViewById(R.id.dialog_share_alert_context)).setText(text);
		dialog.findViewById(R.id.dialog_share_alert_sharebutton).performClick();
	}

	/**
	 * Waits until a toast whose text equals string resource resId has been shown.
	 */
	static void waitToast(final int resId) throws Exception {
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.showedToast(RuntimeEnvironment.getApplication().getString(resId));
			}
		});
	}

	/** Waits for the screen's thumbnail thread (the WeChat paths send nothing without the thumbnail). */
	static void waitThumbnail(final Activity screen) throws Exception {
		idleUntil(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// getDeclaredField sees only fields declared on the exact runtime class, so a
				// subclass of the screen would throw NoSuchFieldException here.
				java.lang.reflect.Field f = screen.getClass().getDeclaredField("mBmpThunmb");
				f.setAccessible(true);
				return f.get(screen) != null;
			}
		});
	}

	/** Runs the main looper until cond holds, for at most 20 s. */
	static void idleUntil(Callable<Boolean> cond) throws Exception {
		// 400 rounds with a 50 ms sleep each give the 20 s limit. The looper is drained before
		// each check so results posted from other threads are seen.
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.call()) {
				return;
			}
			Thread.sleep(50);
		}
		// One last check after the final sleep. A false result fails the test instead of returning
		// quietly.
		assertTrue("timed out", cond.call());
	}
}
