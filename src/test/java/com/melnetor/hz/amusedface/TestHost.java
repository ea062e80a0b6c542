/*
 * Puts the host into a known state and drives the splash screen for tests that need the app
 * installed. prepare must run first. It marks external storage mounted with room on both volumes,
 * starts StubServer and StubMailServer, installs LegacyMediaStore and replaces AppConfig's
 * singleton with one bound to the current test application. launch then builds StartActivity and
 * polls for the Intent of whatever screen it starts next. Crashes lets a test catch exceptions
 * that escape background threads.
 */
package com.melnetor.hz.amusedface;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.melnetor.stub.LegacyMediaStore;
import com.melnetor.stub.StubMailServer;
import com.melnetor.stub.StubServer;

import java.lang.reflect.Field;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Does the host's part for tests and the launcher: storage as a device has it, the stand-in servers and media store,
 * and a new AppConfig, as a fresh process has.
 */
public final class TestHost {
	private TestHost() {
	}

	public static void prepare() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// 100000 blocks, 50000 of them free and available, on each volume. This is enough room for
		// the splash, unlike the 100-block case in StartActivityTest.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
		StubServer.start();
		StubMailServer.start();
		LegacyMediaStore.install();
		// AppConfig is a process singleton that outlives each test's application
		Field f = AppConfig.class.getDeclaredField("sInstance");
		f.setAccessible(true);
		f.set(null, null);
		AppConfig.getInstance().appContext = RuntimeEnvironment.getApplication();
	}

	/** Runs the splash until it starts the next screen (or ~20 s pass); returns that screen's Intent. */
	public static Intent launch() throws InterruptedException {
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		Intent next = null;
		// Up to 200 rounds of a 50 ms sleep and 100 ms looper time. Returns null if the splash
		// starts nothing.
		for (int i = 0; i < 200 && next == null; i++) {
			Thread.sleep(50); // the splash's install thread runs in real time
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			next = shadowOf(start).getNextStartedActivity();
		}
		return next;
	}

	/** Keeps the last exception that a thread leaves uncaught, until closed. */
	public static final class Crashes implements Thread.UncaughtExceptionHandler, AutoCloseable {
		/**
		 * The handler in place when this object is constructed, put back by close. Used in
		 * try-with-resources, it is restored even when the test fails.
		 */
		private final Thread.UncaughtExceptionHandler mOld = Thread.getDefaultUncaughtExceptionHandler();
		/**
		 * volatile because it is written on the crashing thread and read on the test thread.
		 */
		public volatile Throwable last;

		public Crashes() {
			Thread.setDefaultUncaughtExceptionHandler(this);
		}

		/**
		 * Only the latest exception is kept. Earlier ones are overwritten, and none is passed on
		 * to the previous handler.
		 */
		public void uncaughtException(Thread t, Throwable e) {
			last = e;
		}

		public void close() {
			Thread.setDefaultUncaughtExceptionHandler(mOld);
		}
	}
}
