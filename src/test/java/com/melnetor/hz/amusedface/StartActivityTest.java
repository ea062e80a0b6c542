package com.melnetor.hz.amusedface;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.melnetor.emoji.EmojiConfig;
import com.melnetor.emoji.EmojiDataSource;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
	@Before
	public void setUp() throws Exception {
		TestHost.prepare();
	}

	/** Runs the splash until it starts the next screen (or ~20 s pass). */
	static Intent launch() {
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		Intent next = null;
		for (int i = 0; i < 200 && next == null; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			next = shadowOf(start).getNextStartedActivity();
		}
		return next;
	}

	@Test
	public void launchUnpacksPacksFillsDatabaseAndOpensMain() {
		Intent next = launch();
		assertNotNull(next);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		for (String f : new String[] { "anim.json", "config.json", "string.json", "thumb.png", "0.png", "1.png" }) {
			assertTrue(f, new File(AppConfig.RES_PATH + "/emoji/hat/" + f).isFile());
			assertTrue(f, new File(AppConfig.RES_PATH + "/emoji/glasses/" + f).isFile());
		}
		assertArrayEquals(new String[] { "crazy-emoji-emojis-holiday" }, EmojiDataSource.getInstance().getCategorySlugList());
		assertArrayEquals(new String[] { "hat", "glasses" }, EmojiDataSource.getInstance().getEmojiList("crazy-emoji-emojis-holiday"));
		assertEquals(0, new EmojiConfig(RuntimeEnvironment.getApplication(), AppConfig.RES_PATH + "/emoji/hat/config.json").getPrice());
		assertEquals(50, new EmojiConfig(RuntimeEnvironment.getApplication(), AppConfig.RES_PATH + "/emoji/glasses/config.json").getPrice());
	}
}
