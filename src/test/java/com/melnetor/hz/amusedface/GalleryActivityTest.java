/*
 * Tests the saved-GIF gallery. ShareTestSupport.saveGif writes files, and GalleryActivity lists
 * them in its grid. The tests check the order of the list, the hand-off to PreShareActivity,
 * multi-select deletion and the empty state. idleUntil and bounded sleeps wait for background
 * work, such as filling the disk cache and reloading after a delete, before the UI is read.
 */
package com.melnetor.hz.amusedface;

import static com.melnetor.hz.amusedface.ShareTestSupport.idleUntil;
import static com.melnetor.hz.amusedface.ShareTestSupport.saveGif;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {
	@Before
	public void setUp() throws Exception {
		TestHost.prepare();
	}

	@Test
	public void listsSavedGifsNewestFirstAndTapOpensPreShare() throws Exception {
		// The second file must be listed first (newest first), so its larger first argument is
		// what marks it as the newer one.
		String older = saveGif(1000000L, Color.RED);
		final String newer = saveGif(2000000L, Color.BLUE);
		final GalleryActivity activity = Robolectric.buildActivity(GalleryActivity.class).setup().get();
		final GridView grid = (GridView) activity.findViewById(R.id.gridview);
		assertEquals(2, grid.getAdapter().getCount());
		assertEquals(newer, grid.getAdapter().getItem(0));
		assertEquals(older, grid.getAdapter().getItem(1));
		assertEquals(View.GONE, activity.findViewById(R.id.imageview_alter).getVisibility());
		// The click is made only after the disk cache holds the newer GIF, so the grid's
		// background loading has settled before its first child is clicked.
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return activity.mDiskCache.get(newer) != null;
			}
		});
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(PreShareActivity.class.getName(), next.getComponent().getClassName());
		// PreShareActivity gets the path twice: as the filePath extra and as a file URI in the
		// intent data.
		assertEquals(newer, next.getStringExtra("filePath"));
		assertEquals(Uri.fromFile(new File(newer)), next.getData());
	}

	@Test
	public void deletingOneOfTwoLeavesOneListed() throws Exception {
		String older = saveGif(1000000L, Color.RED);
		String newer = saveGif(2000000L, Color.BLUE);
		final GalleryActivity activity = Robolectric.buildActivity(GalleryActivity.class).setup().get();
		final GridView grid = (GridView) activity.findViewById(R.id.gridview);
		// a long press selects the newer GIF and enters edit mode; a tap on an image toggles its selection
		grid.getChildAt(0).performLongClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.activity_gallery_bottom).getVisibility());
		// The two clicks select and then deselect the older image, so only the newer GIF chosen by
		// the long press is deleted.
		grid.getChildAt(1).findViewById(R.id.imageview).performClick();
		grid.getChildAt(1).findViewById(R.id.imageview).performClick();
		assertTrue(activity.findViewById(R.id.delete).isEnabled());
		activity.findViewById(R.id.delete).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Confirming the gallery dialog is what starts the deletion.
		ShadowDialog.getLatestDialog().findViewById(R.id.dlg_gallery_img_sure).performClick();
		// the delete runs in the background; the grid's lists change only when the UI thread reloads them
		for (int i = 0; i < 200 && new File(newer).exists(); i++) {
			Thread.sleep(50);
		}
		Thread.sleep(300);
		// The grid still counts two items here, because the adapter's lists change only when the
		// main looper runs the reload.
		assertEquals(2, grid.getAdapter().getCount());
		// Idling until edit mode ends lets the posted reload run. After that, only the older GIF
		// is left and the bottom bar is hidden again.
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !activity.mIsEidt;
			}
		});
		assertEquals(1, grid.getAdapter().getCount());
		assertEquals(older, grid.getAdapter().getItem(0));
		assertFalse(new File(newer).exists());
		assertTrue(new File(older).exists());
		assertEquals(View.GONE, activity.findViewById(R.id.activity_gallery_bottom).getVisibility());
	}

	@Test
	public void emptyGalleryShowsItsImageWithoutTheEditButton() throws Exception {
		// With no saved GIFs, the placeholder image shows and the edit button is hidden, because
		// there is nothing to edit.
		GalleryActivity empty = Robolectric.buildActivity(GalleryActivity.class).setup().get();
		assertEquals(View.VISIBLE, empty.findViewById(R.id.imageview_alter).getVisibility());
		assertEquals(View.GONE, empty.findViewById(R.id.title_text_button_imagebutton_edit).getVisibility());
	}
}
