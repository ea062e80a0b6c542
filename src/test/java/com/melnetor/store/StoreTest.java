/*
 * Robolectric tests of the emoji store. setUp rebuilds a fresh install's catalogue by dropping
 * EmojiDataSource, deleting RES_PATH and running StartActivity until it starts its next screen.
 * The tests then read categories and packs from the StubServer. Loading and downloading run off
 * the UI thread, so waitFor sleeps and idles the main looper until a condition holds. The tests
 * cover the main list and its click-through, a category's pack grid, installing a pack into a
 * category, a failed download, the camera's plus entry and a server that is down.
 */
package com.melnetor.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.melnetor.emoji.EmojiAdapter;
import com.melnetor.emoji.EmojiDataSource;
import com.melnetor.emoji.EmojiItem;
import com.melnetor.hz.amusedface.AppConfig;
import com.melnetor.hz.amusedface.CameraActivity;
import com.melnetor.hz.amusedface.R;
import com.melnetor.hz.amusedface.StartActivity;
import com.melnetor.hz.amusedface.TestHost;
import com.melnetor.stub.StubServer;
import com.melnetor.util.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
	/**
	 * The category slug the tests expect both from the server and in the seeded local catalogue,
	 * where its packs start as hat and glasses.
	 */
	private static final String SLUG = "crazy-emoji-emojis-holiday";

	@Before
	public void setUp() throws Exception {
		TestHost.prepare();
		// a fresh install's catalogue as the splash sets it up: asset packs unpacked, seed SQL run
		EmojiDataSource.getInstance().uninitialize();
		Util.deleteDir(new File(AppConfig.RES_PATH));
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		// Advances the looper by 100 ms steps, at most 200 times, until StartActivity launches its
		// next activity, which is taken as the end of its setup.
		for (int i = 0; i < 200 && shadowOf(start).getNextStartedActivity() == null; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	private interface Cond {
		boolean done();
	}

	private static void waitFor(Cond c) throws InterruptedException {
		// Up to 200 rounds of 50 ms real sleep plus a looper idle. The final assert turns a
		// timeout into a test failure instead of letting the test run on.
		for (int i = 0; i < 200 && !c.done(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(c.done());
	}

	private static StoreCategoryActivity openCategory() throws Exception {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), StoreCategoryActivity.class);
		// The "slug" extra carries the whole LocalCategory as a Serializable, not just its slug
		// string.
		i.putExtra("slug", new LocalCategory(RuntimeEnvironment.getApplication(), "Holiday", SLUG, ""));
		final StoreCategoryActivity a = Robolectric.buildActivity(StoreCategoryActivity.class, i).setup().get();
		waitFor(new Cond() {
			public boolean done() {
				// The grid's adapter is only set once the category's packs have loaded.
				return ((GridView) a.findViewById(R.id.store_category_grid)).getAdapter() != null;
			}
		});
		return a;
	}

	private static View cell(StoreCategoryActivity a, int pos) {
		GridView grid = (GridView) a.findViewById(R.id.store_category_grid);
		// Builds a fresh view from the adapter with no view to reuse. The cell then reflects the
		// adapter's current state even when the grid has laid out no children.
		return grid.getAdapter().getView(pos, null, grid);
	}

	@Test
	public void storeListsServerCategoryAndOpensIt() throws Exception {
		final StoreMainActivity a = Robolectric.buildActivity(StoreMainActivity.class).setup().get();
		final ListView list = (ListView) a.findViewById(R.id.store_main_list);
		waitFor(new Cond() {
			public boolean done() {
				return list.getAdapter() != null;
			}
		});
		// The server's catalogue has exactly one category, Holiday.
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Holiday", ((TextView) row.findViewById(R.id.store_cate_name)).getText().toString());
		assertEquals(View.GONE, a.findViewById(R.id.no_store).getVisibility());

		// Clicking row 0 starts StoreCategoryActivity with that category's LocalCategory under
		// "slug".
		list.performItemClick(row, 0, 0);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(StoreCategoryActivity.class.getName(), next.getComponent().getClassName());
		LocalCategory cate = (LocalCategory) next.getSerializableExtra("slug");
		assertEquals(SLUG, cate.mSlug);
		assertEquals("Holiday", cate.mName);

		a.findViewById(R.id.store_back).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void categoryScreenListsItsPacks() throws Exception {
		StoreCategoryActivity a = openCategory();
		GridView grid = (GridView) a.findViewById(R.id.store_category_grid);
		assertEquals(2, grid.getAdapter().getCount());
		String[] names = { "Crown", "Mustache" };
		for (int i = 0; i < 2; i++) {
			View cell = cell(a, i);
			assertEquals(names[i], ((TextView) cell.findViewById(R.id.store_res_name)).getText().toString());
			ToggleButton btn = (ToggleButton) cell.findViewById(R.id.store_res_download);
			// Neither pack is installed yet: each toggle is unchecked and enabled, and each has a
			// thumbnail.
			assertFalse(btn.isChecked());
			assertTrue(btn.isEnabled());
			assertNotNull(((OnlineResource) grid.getAdapter().getItem(i)).mThumbnail);
		}
	}

	@Test
	public void downloadingPackInstallsItIntoItsCategory() throws Exception {
		StoreCategoryActivity a = openCategory();
		View cell = cell(a, 0);
		cell.findViewById(R.id.store_res_download).performClick();
		// The download is done once the category's emoji list includes "crown". The extra idle
		// lets the grid's state update on the UI thread.
		waitFor(new Cond() {
			public boolean done() {
				String[] l = EmojiDataSource.getInstance().getEmojiList(SLUG);
				return Arrays.asList(l).contains("crown");
			}
		});
		shadowOf(Looper.getMainLooper()).idle();

		// An installed pack is unpacked to RES_PATH/emoji/<name>/ with its json files, thumbnail
		// and frames.
		for (String f : new String[] { "anim.json", "config.json", "string.json", "thumb.png", "0.png", "1.png" }) {
			assertTrue(f, new File(AppConfig.RES_PATH + "/emoji/crown/" + f).isFile());
		}
		EmojiAdapter adp = new EmojiAdapter(RuntimeEnvironment.getApplication(), SLUG);
		// The two seeded packs plus crown. Its display name comes from the installed pack's data,
		// not from "Crown".
		assertEquals(3, adp.getCount());
		EmojiItem item = (EmojiItem) adp.getView(0, null, null);
		assertEquals("王冠", item.getName());
		assertNotNull(item.getEmoji());

		// installed shows as such; the other pack can still be had
		ToggleButton crown = (ToggleButton) cell(a, 0).findViewById(R.id.store_res_download);
		assertTrue(crown.isChecked());
		assertFalse(crown.isEnabled());
		assertTrue(cell(a, 1).findViewById(R.id.store_res_download).isEnabled());
	}

	@Test
	public void failedDownloadInstallsNothing() throws Exception {
		final Message[] done = new Message[1];
		Handler h = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// The message is copied because the looper recycles the original once
				// handleMessage returns.
				done[0] = Message.obtain(msg);
			}
		};
		// A resource URL the server has nothing for, so the download fails.
		OnlineResource res = new OnlineResource("nope", "Nope", "",
				"http://www.resource-server.example:9978/resource/files/" + SLUG + "/nope.zip");
		ResourceDownloadService.getInstance().download(res,
				new LocalCategory(RuntimeEnvironment.getApplication(), "Holiday", SLUG, ""), h);
		waitFor(new Cond() {
			public boolean done() {
				return done[0] != null;
			}
		});
		assertEquals(ResourceDownloadService.MSG_DOWNLOAD_DONE, done[0].what);
		// arg1 of 0 is what this failed download reports.
		assertEquals(0, done[0].arg1);
		// The category keeps exactly its seeded packs, in seed order.
		assertEquals(Arrays.asList("hat", "glasses"), Arrays.asList(EmojiDataSource.getInstance().getEmojiList(SLUG)));
	}

	@Test
	public void cameraPlusEntryOpensCategoryScreenForCurrentCategory() throws Exception {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		// One back-facing camera is registered so CameraActivity has a camera to open.
		ShadowCamera.addCameraInfo(0, info);
		CameraActivity cam = Robolectric.buildActivity(CameraActivity.class).setup().get();
		// The first child of the facial-items strip is the plus entry.
		View plus = ((android.view.ViewGroup) cam.findViewById(R.id.camera_hscrool_ll_facialitems)).getChildAt(0);
		plus.performClick();
		Intent next = shadowOf(cam).getNextStartedActivity();
		assertEquals(StoreCategoryActivity.class.getName(), next.getComponent().getClassName());
		// After a fresh install the current category's slug is SLUG.
		assertEquals(SLUG, ((LocalCategory) next.getSerializableExtra("slug")).mSlug);
	}

	@Test
	public void serverDownShowsNoStoreAndNetworkError() throws Exception {
		StubServer.stop();
		try {
			final StoreMainActivity a = Robolectric.buildActivity(StoreMainActivity.class).setup().get();
			waitFor(new Cond() {
				public boolean done() {
					return a.findViewById(R.id.no_store).getVisibility() == View.VISIBLE;
				}
			});
			// With the server down the main list never gets an adapter, and the no-store view is
			// shown instead.
			assertNull(((ListView) a.findViewById(R.id.store_main_list)).getAdapter());

			Intent i = new Intent(RuntimeEnvironment.getApplication(), StoreCategoryActivity.class);
			i.putExtra("slug", new LocalCategory(RuntimeEnvironment.getApplication(), "Holiday", SLUG, ""));
			Robolectric.buildActivity(StoreCategoryActivity.class, i).setup();
			waitFor(new Cond() {
				public boolean done() {
					return ShadowToast.getLatestToast() != null;
				}
			});
			// The category screen reports the failure with the common network error toast.
			assertEquals(a.getString(R.string.common_network_error), ShadowToast.getTextOfLatestToast());
		} finally {
			// The server is restarted even if an assertion fails, so later tests find it running.
			StubServer.start();
		}
	}
}
