/*
 * Robolectric tests of the Defaultgallery activity. Each test writes picture files and registers
 * them through the content resolver, builds the activity and drives it from the folder grid to the
 * per-day photo list and on from there. Thumbnails load in AsyncTasks off the UI thread, so the
 * helpers idle the main looper and poll until every cell's task has ended before anything is
 * asserted. The tests cover folder listing and counts, opening a tapped photo, refusing
 * undecodable or small photos, stepping back out, and multi-select delete.
 */
package com.melnetor.hz.amusedface.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore.Images.Media;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.melnetor.hz.amusedface.R;
import com.melnetor.hz.amusedface.StaticPicActivity;
import com.melnetor.hz.amusedface.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class DefaultgalleryTest {
	/** Noon of one day, in seconds, so photos a minute apart fall on the same day. */
	private long mNoon;

	@Before
	public void setUp() throws Exception {
		// Runs before every test, so each test starts from whatever shared setup TestHost.prepare
		// gives.
		TestHost.prepare();
		Calendar c = Calendar.getInstance();
		c.set(2024, Calendar.MAY, 10, 12, 0, 0);
		// Calendar.set leaves the current milliseconds in place, and the division by 1000 drops
		// them. That makes mNoon whole seconds, the unit DATE_ADDED is stored in, taken in the
		// JVM's local zone.
		mNoon = c.getTimeInMillis() / 1000;
	}

	/** Writes a picture (w x h JPEG, or the given bytes) and registers it in the media store as the device does. */
	static String addPhoto(String folder, String name, int w, int h, int colour, long dateAdded, String mime, byte[] bytes)
			throws Exception {
		// Files go under external storage, and the folder's last name is what the gallery is
		// expected to show as the folder name, such as "Camera" for DCIM/Camera.
		File dir = new File(Environment.getExternalStorageDirectory(), folder);
		dir.mkdirs();
		File f = new File(dir, name);
		FileOutputStream out = new FileOutputStream(f);
		// When bytes are given they are written as they are and w, h and colour are ignored.
		// Otherwise a solid w x h bitmap is encoded as JPEG at quality 90.
		if (bytes != null) {
			out.write(bytes);
		} else {
			Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			bmp.eraseColor(colour);
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		out.close();
		ContentValues v = new ContentValues();
		v.put(Media.DATA, f.getAbsolutePath());
		// The MIME type is taken from the argument and not from the bytes, so a row can claim
		// image/jpeg for bytes that don't decode.
		v.put(Media.MIME_TYPE, mime);
		v.put(Media.DATE_ADDED, dateAdded);
		v.put(Media.DISPLAY_NAME, name);
		RuntimeEnvironment.getApplication().getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, v);
		return f.getAbsolutePath();
	}

	private String addJpeg(String folder, String name, int size, long dateAdded) throws Exception {
		// A square, single-colour JPEG, size by size pixels, with a fixed colour.
		return addPhoto(folder, name, size, size, Color.rgb(40, 120, 200), dateAdded, "image/jpeg", null);
	}

	private static void idle() {
		// Runs the main-looper tasks that fall due within the next 50 ms of looper time. Posted
		// thumbnail results and list updates only show up after this.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	/** The photo cells of the list, newest first. */
	private static ImageView[] cells(ListView lv) {
		// Only the list's attached children are walked. Rows without the photo strip are skipped,
		// such as the per-day date headers, and each strip's cells are read left to right.
		ArrayList<ImageView> res = new ArrayList<ImageView>();
		for (int i = 0; i < lv.getChildCount(); i++) {
			View row = lv.getChildAt(i).findViewById(R.id.imageLinearLayoutinlayout2);
			if (row == null)
				continue;
			for (int j = 0; j < ((ViewGroup) row).getChildCount(); j++) {
				res.add((ImageView) ((ViewGroup) row).getChildAt(j).findViewById(R.id.imageviewinchoose));
			}
		}
		return res.toArray(new ImageView[0]);
	}

	/** Idles until every cell's thumbnail task has ended (loaded, or failed to decode). */
	private static ImageView[] loadedCells(ListView lv, int n) throws Exception {
		// Polls at most 200 times, sleeping 50 ms of real time between passes, about 10 s in all,
		// so background tasks can progress. Cells are re-read each pass because rows may be
		// rebound. A pass ends the wait only when exactly n cells exist and every AsyncDrawable's
		// task is null or FINISHED. Cells holding any other drawable count as done.
		for (int i = 0; i < 200; i++) {
			idle();
			ImageView[] cells = cells(lv);
			boolean done = cells.length == n;
			for (ImageView iv : cells) {
				if (iv.getDrawable() instanceof Defaultgallery.AsyncDrawable) {
					Defaultgallery.BitmapWorkerTask t = ((Defaultgallery.AsyncDrawable) iv.getDrawable()).getBitmapWorkerTask();
					done &= t == null || t.getStatus() == AsyncTask.Status.FINISHED;
				}
			}
			if (done)
				return cells;
			Thread.sleep(50);
		}
		throw new AssertionError("thumbnails not loaded");
	}

	private static void openFolder(Defaultgallery act, String name) {
		GridView gv = (GridView) act.findViewById(R.id.gridview);
		// Compares the folder name with each adapter item and clicks every match with a null view.
		// If no item matches, nothing is clicked and the screen stays on the grid.
		for (int i = 0; i < gv.getAdapter().getCount(); i++) {
			if (name.equals(gv.getAdapter().getItem(i))) {
				gv.performItemClick(null, i, gv.getAdapter().getItemId(i));
			}
		}
		idle();
	}

	@Test
	public void listsPhotoFoldersAndOpensTappedPhoto() throws Exception {
		String newer = addJpeg("DCIM/Camera", "a.jpg", 200, mNoon + 60);
		addJpeg("DCIM/Camera", "b.jpg", 200, mNoon);
		addJpeg("Pictures/Trips", "c.jpg", 200, mNoon + 86400);
		// The GIF is the newest photo and sits in its own folder, yet the grid is expected to show
		// only two folders, so it must be left out.
		addPhoto("CrazyEmoji", "d.gif", 0, 0, 0, mNoon + 2 * 86400, "image/gif", new byte[] { 'G', 'I', 'F' });

		Defaultgallery act = Robolectric.buildActivity(Defaultgallery.class).setup().get();
		idle();
		assertEquals(act.getString(R.string.alter_choose_staticpic), ShadowToast.getTextOfLatestToast());
		GridView gv = (GridView) act.findViewById(R.id.gridview);
		// Trips comes first because its photo is a day newer than both Camera photos.
		assertEquals(2, gv.getAdapter().getCount());
		assertEquals("Trips", ((TextView) gv.getChildAt(0).findViewById(R.id.textview)).getText().toString());
		assertEquals("Camera", ((TextView) gv.getChildAt(1).findViewById(R.id.textview)).getText().toString());
		assertEquals("(2 " + act.getString(R.string.text_gallery_maxpics) + ")",
				((TextView) gv.getChildAt(1).findViewById(R.id.textview2)).getText().toString());

		openFolder(act, "Camera");
		ListView lv = (ListView) act.findViewById(R.id.listview);
		assertEquals(View.VISIBLE, lv.getVisibility());
		assertEquals(View.GONE, gv.getVisibility());
		// Both Camera photos fall on mNoon's day, so the first list child is that day's header.
		assertEquals("2024-05-10", ((TextView) lv.getChildAt(0).findViewById(R.id.textviewinlayout)).getText().toString());
		ImageView[] cells = loadedCells(lv, 2);
		// cells[0] is a.jpg, the newer photo. Once it is loaded it shows a TransitionDrawable.
		assertTrue(cells[0].getDrawable() instanceof TransitionDrawable);

		cells[0].performClick();
		Intent next = shadowOf(act).getNextStartedActivity();
		assertEquals(StaticPicActivity.class.getName(), next.getComponent().getClassName());
		// The tapped file's absolute path travels in the SIGNALSELECTED extra, and the gallery
		// finishes itself.
		assertEquals(newer, next.getStringExtra("SIGNALSELECTED"));
		assertTrue(act.isFinishing());
	}

	@Test
	public void refusesUnreadableAndTinyPhotosAndBackStepsOut() throws Exception {
		ShadowBitmapFactory.setAllowInvalidImageData(false); // undecodable bytes give no bitmap, as on a device
		// tiny.jpg is a minute newer, so it is cells[0], and broken.jpg is cells[1].
		addJpeg("DCIM/Camera", "tiny.jpg", 32, mNoon + 60);
		addPhoto("DCIM/Camera", "broken.jpg", 0, 0, 0, mNoon, "image/jpeg", new byte[] { 1, 2, 3, 4 });

		Defaultgallery act = Robolectric.buildActivity(Defaultgallery.class).setup().get();
		idle();
		openFolder(act, "Camera");
		ImageView[] cells = loadedCells((ListView) act.findViewById(R.id.listview), 2);

		cells[1].performClick();
		idle();
		// An undecodable photo only gives a toast, and the gallery stays open.
		assertEquals(act.getString(R.string.phote_invalide), ShadowToast.getTextOfLatestToast());
		assertFalse(act.isFinishing());

		// Back from the photo list returns to the folder grid and does not finish the activity.
		act.onBackPressed();
		assertEquals(View.VISIBLE, act.findViewById(R.id.gridview).getVisibility());
		assertEquals(View.GONE, act.findViewById(R.id.listview).getVisibility());
		openFolder(act, "Camera");
		cells = loadedCells((ListView) act.findViewById(R.id.listview), 2);

		cells[0].performClick();
		// Tapping a 32-pixel photo gives the too-small toast and finishes the gallery without
		// starting any activity. The toast is read without idling, so it is shown synchronously
		// from the click.
		assertEquals(act.getString(R.string.photo_smaill), ShadowToast.getTextOfLatestToast());
		assertTrue(act.isFinishing());
		assertEquals(null, shadowOf(act).getNextStartedActivity());

		act = Robolectric.buildActivity(Defaultgallery.class).setup().get();
		// Back pressed on the folder grid finishes the activity.
		act.onBackPressed();
		assertTrue(act.isFinishing());
	}

	@Test
	public void deletesSelectedPhotoFromMediaStoreAndList() throws Exception {
		String keep = addJpeg("DCIM/Camera", "a.jpg", 200, mNoon + 60);
		// gone is a day older than keep, so each photo has its own day and gone is cells[1].
		String gone = addJpeg("DCIM/Camera", "b.jpg", 200, mNoon - 86400);

		Defaultgallery act = Robolectric.buildActivity(Defaultgallery.class).setup().get();
		idle();
		openFolder(act, "Camera");
		ListView lv = (ListView) act.findViewById(R.id.listview);
		loadedCells(lv, 2);

		act.findViewById(R.id.title_text_button_imagebutton_edit).performClick();
		// Entering edit mode rebinds the rows, so the cells are fetched again. Delete stays
		// disabled while nothing is selected.
		ImageView[] cells = loadedCells(lv, 2);
		assertFalse(act.findViewById(R.id.delete).isEnabled());
		ToggleButton tb = (ToggleButton) ((View) cells[1].getParent()).findViewById(R.id.togglebuttoninchoose);
		assertEquals(View.VISIBLE, tb.getVisibility());
		tb.performClick();
		assertTrue(tb.isChecked());
		assertTrue(act.findViewById(R.id.delete).isEnabled());
		// The title shows the number of checked photos between two strings, here 1.
		assertEquals(act.getString(R.string.text_gallery_del_hassel) + 1 + act.getString(R.string.text_gallery_del_item),
				((TextView) act.findViewById(R.id.title_text_button_textview_mutil)).getText().toString());

		act.findViewById(R.id.delete).performClick();
		idle();
		ShadowDialog.getLatestDialog().findViewById(R.id.dlg_gallery_img_sure).performClick();
		// Waits up to about 10 s for the media store row of gone to disappear, then gives the rest
		// of the background work 300 ms.
		for (int i = 0; i < 200 && count(gone) > 0; i++) {
			Thread.sleep(50);
		}
		Thread.sleep(300);
		// the delete runs in the background; the list's rows (two days, each a header and a row) change only on the UI thread
		assertEquals(4, lv.getAdapter().getCount());
		// loadedCells idles the looper, which lets the UI thread apply the change, and it then
		// waits for exactly one cell.
		cells = loadedCells(lv, 1);
		assertEquals(0, count(gone));
		assertEquals(1, count(keep));
		// The photo's file is removed along with its media store row, and the other file stays.
		assertFalse(new File(gone).exists());
		assertTrue(new File(keep).exists());
		// After a delete, edit mode is left: the bottom bar is hidden and the title returns to its
		// choose text.
		assertEquals(View.GONE, act.findViewById(R.id.activity_gallery_bottom).getVisibility());
		assertEquals(act.getString(R.string.text_gallery_choosepic),
				((TextView) act.findViewById(R.id.title_text_button_textview_mutil)).getText().toString());
	}

	private static int count(String path) {
		// Counts the rows whose _data is exactly this path. The cursor is closed before returning.
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Media.EXTERNAL_CONTENT_URI, null,
				"_data=?", new String[] { path }, null);
		int n = c.getCount();
		c.close();
		return n;
	}
}
