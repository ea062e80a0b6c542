/*
 * Checks the splash screen StartActivity in three ways. A full launch must unpack both emoji packs
 * under AppConfig.RES_PATH, fill the EmojiDataSource catalogue and open MainActivity. The splash
 * must quit with the matching toast when internal or external storage falls short. A seed script
 * ending in an extra ';' and newline must still fill the catalogue. Each test starts from
 * TestHost.prepare, so storage, servers and AppConfig are reset first.
 */
package com.melnetor.hz.amusedface;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Environment;
import android.os.Looper;

import com.melnetor.emoji.EmojiConfig;
import com.melnetor.emoji.EmojiDataSource;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
	@Before
	public void setUp() throws Exception {
		TestHost.prepare();
	}



	@Test
	public void launchUnpacksPacksFillsDatabaseAndOpensMain() throws Exception {
		// Removes anim.json if an earlier launch left it, so the isFile check below passes only if
		// this launch writes it again.
		new File(AppConfig.RES_PATH + "/emoji/hat/anim.json").delete();
		Intent next = TestHost.launch();
		assertNotNull(next);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// Both packs must hold all six files.
		for (String f : new String[] { "anim.json", "config.json", "string.json", "thumb.png", "0.png", "1.png" }) {
			assertTrue(f, new File(AppConfig.RES_PATH + "/emoji/hat/" + f).isFile());
			assertTrue(f, new File(AppConfig.RES_PATH + "/emoji/glasses/" + f).isFile());
		}
		// The catalogue has one category, and it holds hat then glasses in that order.
		assertArrayEquals(new String[] { "crazy-emoji-emojis-holiday" }, EmojiDataSource.getInstance().getCategorySlugList());
		assertArrayEquals(new String[] { "hat", "glasses" }, EmojiDataSource.getInstance().getEmojiList("crazy-emoji-emojis-holiday"));
		// Prices are read from each pack's config.json: hat is free and glasses costs 50, the
		// price the locked-sticker test in StaticPicActivityTest expects.
		assertEquals(0, new EmojiConfig(RuntimeEnvironment.getApplication(), AppConfig.RES_PATH + "/emoji/hat/config.json").getPrice());
		assertEquals(50, new EmojiConfig(RuntimeEnvironment.getApplication(), AppConfig.RES_PATH + "/emoji/glasses/config.json").getPrice());
	}

	@Test
	public void splashQuitsWithoutStorage() {
		// The arguments are block count, free blocks and available blocks. 100 of each is too
		// little for the splash, which finishes with the system-storage toast.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 100, 100);
		StartActivity a = Robolectric.buildActivity(StartActivity.class).setup().get();
		assertTrue(a.isFinishing());
		assertEquals(a.getString(R.string.common_sys_storage_full), ShadowToast.getTextOfLatestToast());

		// Internal storage gets room again, so only the removed external storage can cause the
		// second exit.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		a = Robolectric.buildActivity(StartActivity.class).setup().get();
		assertTrue(a.isFinishing());
		assertEquals(a.getString(R.string.common_ext_storage_full), ShadowToast.getTextOfLatestToast());
		// Two seconds of looper time let any delayed start the splash posted run, and none may
		// have been queued.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void initScriptEndingInSemicolonAndNewlineFillsCatalogue() throws Exception {
		// the seed script as an editor saves it: the last statement closed by ';', then a newline
		final Resources res = RuntimeEnvironment.getApplication().getResources();
		// Swaps in a context whose resources append ';' and a newline to every raw resource
		// stream, the seed script included.
		AppConfig.getInstance().appContext = new ContextWrapper(RuntimeEnvironment.getApplication()) {
			@Override
			public Resources getResources() {
				return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
					@Override
					public InputStream openRawResource(int id) {
						return new SequenceInputStream(res.openRawResource(id), new ByteArrayInputStream(";\n".getBytes()));
					}
				};
			}
		};
		// Clears the EmojiDataSource singleton so the next getInstance call does not return an
		// instance built before the context was swapped. The finally block clears it again for
		// later tests.
		Field f = EmojiDataSource.class.getDeclaredField("sInstance");
		f.setAccessible(true);
		f.set(null, null);
		try {
			EmojiDataSource.getInstance().initialize();
			EmojiDataSource.getInstance().updateDatabase();
			// The list must match a normal launch exactly: the trailing ';' and newline neither
			// add a statement nor drop one.
			assertArrayEquals(new String[] { "hat", "glasses" }, EmojiDataSource.getInstance().getEmojiList("crazy-emoji-emojis-holiday"));
		} finally {
			// uninitialize runs even if an assertion fails, before the singleton is cleared.
			EmojiDataSource.getInstance().uninitialize();
			f.set(null, null);
		}
	}
}
