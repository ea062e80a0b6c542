/*
 * Covers the launcher screen: the one-time welcome diamond grant and its channel variant,
 * navigation from each tile, the face-warp lock by locale and network, and the back press, whose
 * result depends on a background update check against StubServer. Tests build MainActivity, idle
 * the main looper briefly so posted dialogs appear, and read the next started intent to see where
 * a tap led. The update check runs on a thread named UpdateThread, so tests that press back first
 * wait for that thread to end; AppConfig's mUpdateinfo then shows whether the server answered.
 */
package com.melnetor.hz.amusedface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import com.melnetor.face.clapack.EventWebActivity;
import com.melnetor.facewarp.FaceWarpOriginalActivity;
import com.melnetor.hz.amusedface.setting.SettingActivity;
import com.melnetor.store.StoreMainActivity;
import com.melnetor.stub.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private Context mApp;

	@Before
	public void setUp() throws Exception {
		TestHost.prepare();
		mApp = RuntimeEnvironment.getApplication();
	}

	private static void idle() {
		// idleFor also runs messages posted with a delay of up to 100 ms, not only those already
		// due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private static String started(Activity a) {
		Intent i = shadowOf(a).getNextStartedActivity();
		// Each call consumes one started intent; null means nothing was started since the previous
		// call.
		return i == null ? null : i.getComponent().getClassName();
	}

	private static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	/** Waits (bounded) for the update check MainActivity starts in onResume to finish. */
	private static void awaitUpdateThread() throws Exception {
		// Scans the live threads by name up to 100 times, 100 ms apart (about 10 s). If the thread
		// never ends, the method simply returns, and the test's own assertions then fail.
		for (int i = 0; i < 100; i++) {
			boolean alive = false;
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				alive |= "UpdateThread".equals(t.getName());
			}
			if (!alive) {
				return;
			}
			Thread.sleep(100);
		}
	}

	@Test
	public void firstLaunchGrants300WithDialogSecondLaunchNone() {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		Dialog d = ShadowDialog.getLatestDialog();
		// On the first launch, 300 diamonds are granted and shown in the reward dialog.
		assertTrue(d.isShowing());
		assertEquals("300", text(d, R.id.dialog_diamond_ll_center_tv));
		assertEquals(300, AppConfig.getInstance().getDiamondAccount());
		d.findViewById(R.id.dialog_diamond_img_sure).performClick();
		assertFalse(d.isShowing());
		c.pause().stop().destroy();

		Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		// The latest dialog is still the first launch's dialog, so the second launch showed no
		// grant dialog and the balance stays at 300.
		assertEquals(d, ShadowDialog.getLatestDialog());
		assertEquals(300, AppConfig.getInstance().getDiamondAccount());
	}

	@Test
	public void firstLaunchOnChannel360Grants500() throws Exception {
		// Putting the channel into the package's application metadata before launch raises the
		// first grant from 300 to 500.
		shadowOf(mApp.getPackageManager()).getInternalMutablePackageInfo(mApp.getPackageName())
				.applicationInfo.metaData.putString("UMENG_CHANNEL", "CHL_360A");
		Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		assertEquals("500", text(ShadowDialog.getLatestDialog(), R.id.dialog_diamond_ll_center_tv));
		assertEquals(500, AppConfig.getInstance().getDiamondAccount());
	}

	@Test
	public void eachTileStartsItsScreen() {
		// The zh-rCN qualifier enables the face-warp tile (the en-rUS test shows it disabled), so
		// all seven tiles can be checked here.
		RuntimeEnvironment.setQualifiers("zh-rCN");
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity a = c.get();
		int[] tiles = { R.id.record_logo, R.id.book_logo, R.id.store_logo, R.id.lock_logo, R.id.btn_setting,
				R.id.btn_diamond, R.id.data_logo };
		Class<?>[] screens = { CameraActivity.class, GalleryActivity.class, StoreMainActivity.class,
				FaceWarpOriginalActivity.class, SettingActivity.class, DiamondActivity.class, EventWebActivity.class };
		// tiles and screens are parallel arrays. pause() then resume() brings the app back to this
		// screen, which the next tile needs before it accepts a tap.
		for (int i = 0; i < tiles.length; i++) {
			a.findViewById(tiles[i]).performClick();
			assertEquals(screens[i].getName(), started(a));
			c.pause().resume();
		}
		// Taps are blocked until the screen comes back.
		a.findViewById(R.id.record_logo).performClick();
		// The second tap lands while taps are blocked, so only the camera starts and the next read
		// is null.
		a.findViewById(R.id.book_logo).performClick();
		assertEquals(CameraActivity.class.getName(), started(a));
		assertNull(started(a));
		c.pause().resume();

		// Without the net tip accepted the tips dialog comes first; its sure button opens the store.
		AppConfig.getInstance().setNetTip(false);
		// With the net tip off, the store tile starts nothing until the tips dialog's sure button
		// is pressed.
		a.findViewById(R.id.store_logo).performClick();
		assertNull(started(a));
		Dialog tips = ShadowDialog.getLatestDialog();
		assertTrue(tips instanceof MainTipsDialog);
		tips.findViewById(R.id.dlg_img_sure).performClick();
		assertFalse(tips.isShowing());
		assertEquals(StoreMainActivity.class.getName(), started(a));

		// Face warp needs a network.
		c.pause().resume();
		// Removing the active network info makes the app see no connection, so the tile shows a
		// toast instead of starting.
		shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		a.findViewById(R.id.lock_logo).performClick();
		assertNull(started(a));
		assertEquals(mApp.getString(R.string.clapack_network), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void faceWarpTileIsLockedOutsideZhCn() {
		RuntimeEnvironment.setQualifiers("en-rUS");
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Outside zh-CN the tile is disabled, so clicking it starts nothing.
		assertFalse(a.findViewById(R.id.lock_logo).isEnabled());
		a.findViewById(R.id.lock_logo).performClick();
		assertNull(started(a));
	}

	@Test
	public void newerVersionOnServerBackShowsUpdateDialogWhoseButtonOpensTheDownload() throws Exception {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		awaitUpdateThread();
		assertNotNull(AppConfig.getInstance().mUpdateinfo);
		// The server here offers version 1.1, which is newer than the installed package, so back
		// is intercepted: the app keeps running and shows the update dialog.
		a.onBackPressed();
		assertFalse(a.isFinishing());
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("1.1", text(d, R.id.update_version));
		assertEquals("New sticker packs and a faster camera.", text(d, R.id.update_exitor));

		d.findViewById(R.id.dialog_rightbutton).performClick();
		Intent view = null;
		// Starting the download after the right button is pressed is posted, so the loop idles up
		// to 100 times for the view intent; the app then finishes.
		for (int i = 0; i < 100 && view == null; i++) {
			idle();
			view = shadowOf(a).getNextStartedActivity();
		}
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://www.update-server.example:9978/resource/download/crazy-emoji-app/amusedface-1.1.apk",
				view.getDataString());
		assertTrue(a.isFinishing());
	}

	@Test
	public void sameVersionOnServerBackClosesTheApp() throws Exception {
		// versionCode 2 makes the installed version match the server's. Back then finishes at
		// once, and the latest dialog is still the launch's gift dialog.
		shadowOf(mApp.getPackageManager()).getInternalMutablePackageInfo(mApp.getPackageName()).versionCode = 2;
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		awaitUpdateThread();
		assertNotNull(AppConfig.getInstance().mUpdateinfo);
		Dialog gift = ShadowDialog.getLatestDialog();
		a.onBackPressed();
		assertTrue(a.isFinishing());
		assertEquals(gift, ShadowDialog.getLatestDialog());
	}

	@Test
	public void serverDownMainGoesOnAndBackClosesTheApp() throws Exception {
		// With the server stopped, mUpdateinfo stays null, the tiles still work and back closes
		// the app.
		StubServer.stop();
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		awaitUpdateThread();
		assertNull(AppConfig.getInstance().mUpdateinfo);
		a.findViewById(R.id.record_logo).performClick();
		assertEquals(CameraActivity.class.getName(), started(a));
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}
}
