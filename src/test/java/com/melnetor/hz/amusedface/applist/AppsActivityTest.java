/*
 * Tests the recommended-apps screen against StubServer. One test reaches AppsActivity from
 * DiamondActivity through the tips dialog, loads two entries and their icons, and pays 25 diamonds
 * when an entry is tapped. Another serves one icon from a local HttpServer that blocks on a latch,
 * to check that a reused row keeps the icon of the app it now shows. A third stops StubServer and
 * expects the screen to close with a network toast. Loading happens off the main thread, so every
 * wait polls with real sleeps and drains the main looper.
 */
package com.melnetor.hz.amusedface.applist;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnetor.hz.amusedface.AppConfig;
import com.melnetor.hz.amusedface.DiamondActivity;
import com.melnetor.hz.amusedface.MainTipsDialog;
import com.melnetor.hz.amusedface.R;
import com.melnetor.hz.amusedface.TestHost;
import com.melnetor.stub.StubServer;
import com.melnetor.util.StorageUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppsActivityTest {
	@Before
	public void setUp() throws Exception {
		TestHost.prepare();
		StorageUtil.checkStorage();
		// Starting at 300 lets the payout be checked as 300 + 25 = 325.
		AppConfig.getInstance().setDiamondAccount(300);
	}

	private static void touch(AppItem item, int action) {
		long t = SystemClock.uptimeMillis();
		// A touch at (10, 10) in item coordinates, with down time and event time both now. The
		// test sends DOWN then UP.
		item.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 10, 10, 0));
	}

	@Test
	public void appsListShowsServerEntriesAndATapPays25() throws Exception {
		DiamondActivity diamond = Robolectric.buildActivity(DiamondActivity.class).setup().get();
		// The click runs with setNetTip(false), and finally restores true even if the click
		// throws.
		AppConfig.getInstance().setNetTip(false);
		try {
			diamond.findViewById(R.id.diamond_rl_applist).performClick();
		} finally {
			AppConfig.getInstance().setNetTip(true);
		}
		Dialog tips = ShadowDialog.getLatestDialog();
		assertTrue(tips instanceof MainTipsDialog);
		// Confirming the dialog is what starts AppsActivity, whose Intent is read next.
		tips.findViewById(R.id.dlg_img_sure).performClick();
		Intent open = shadowOf(diamond).getNextStartedActivity();
		assertEquals(AppsActivity.class.getName(), open.getComponent().getClassName());

		AppsActivity apps = Robolectric.buildActivity(AppsActivity.class, open).setup().get();
		AppsList list = (AppsList) apps.findViewById(R.id.app_list);
		// Up to 300 polls of 50 ms until the list gets its adapter from the server's answer.
		for (int i = 0; i < 300 && list.getAdapter() == null; i++) {
			Thread.sleep(50);
			shadowOf(getMainLooper()).idle();
		}
		assertEquals(2, list.getAdapter().getCount());
		// With no convertView, a fresh row is built for position 1, the second entry.
		AppItem item = (AppItem) list.getAdapter().getView(1, null, list);
		ImageView icon = (ImageView) item.findViewById(R.id.app_item_icon);
		for (int i = 0; i < 300 && icon.getDrawable() == null; i++) {
			Thread.sleep(50);
			shadowOf(getMainLooper()).idle();
		}
		assertEquals("Sample App B", ((TextView) item.findViewById(R.id.app_item_name)).getText().toString());
		assertEquals("2.0", ((TextView) item.findViewById(R.id.app_item_version)).getText().toString());
		assertEquals("Keeps a diary of your day", ((TextView) item.findViewById(R.id.app_item_desc)).getText().toString());
		// The second entry's loaded icon is 40 px wide.
		assertEquals(40, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());

		touch(item, MotionEvent.ACTION_DOWN);
		touch(item, MotionEvent.ACTION_UP);
		shadowOf(getMainLooper()).idle();
		// The tap starts a view of the entry's page, credits 25 diamonds and shows the amount in a
		// dialog.
		assertEquals("http://www.recommend.example:9978/resource/download/sample-b.html?source=ycamera",
				shadowOf(apps).getNextStartedActivity().getDataString());
		assertEquals(325, AppConfig.getInstance().getDiamondAccount());
		Dialog paid = ShadowDialog.getLatestDialog();
		assertEquals("25", ((TextView) paid.findViewById(R.id.dialog_diamond_ll_center_tv)).getText().toString());
	}

	private static int iconWidth(AppItem item) {
		BitmapDrawable icon = (BitmapDrawable) ((ImageView) item.findViewById(R.id.app_item_icon)).getDrawable();
		return icon == null ? 0 : icon.getBitmap().getWidth();
	}

	@Test
	public void rowReusedForAnotherAppKeepsItsIconWhenTheFormerAppsIconArrivesLater() throws Exception {
		// The list hands app A's row back for app B while A's icon (48 px) is still loading; A's icon is held back
		// until B's (40 px) is shown.
		final CountDownLatch release = new CountDownLatch(1);
		// Port 0 lets the system pick a free port, which is read back below for the icon URL.
		HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		slow.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				try {
					// Every request waits here until release opens, holding the first app's icon
					// back.
					release.await();
				} catch (InterruptedException e) {
					throw new IOException(e);
				}
				byte[] png = Files.readAllBytes(Paths.get("stubs/server/www/resource/icons/sample-a.png"));
				ex.sendResponseHeaders(200, png.length);
				ex.getResponseBody().write(png);
				ex.close();
			}
		});
		slow.start();
		try {
			JSONArray data = new JSONArray(new String(Files.readAllBytes(
					Paths.get("stubs/server/www/resource/api/crazy-emoji-app/get_recommendations.json")), "UTF-8"));
			// Only the first entry's icon points at the slow server; the second keeps its usual
			// icon.
			data.getJSONObject(0).getJSONObject("extras").put("get_icon_url",
					"http://127.0.0.1:" + slow.getAddress().getPort() + "/resource/icons/sample-a.png");
			AppsActivity apps = Robolectric.buildActivity(AppsActivity.class).setup().get();
			// The adapter is built directly, on the same data with its first icon changed.
			AppsListAdapter adapter = new AppsListAdapter(apps, data, "www.recommend.example:9978");
			AppsList list = (AppsList) apps.findViewById(R.id.app_list);
			AppItem first = (AppItem) adapter.getView(0, null, list);
			// first is passed as convertView for position 1. If the adapter reuses it, row and
			// first are one view, and the second wait below ends early only if the late 48 px icon
			// replaces the 40 px one.
			AppItem row = (AppItem) adapter.getView(1, first, list);
			for (int i = 0; i < 300 && iconWidth(row) == 0; i++) {
				Thread.sleep(50);
				shadowOf(getMainLooper()).idle();
			}
			// The first app's download is released only after the second app's icon is shown.
			release.countDown();
			for (int i = 0; i < 300 && iconWidth(first) != 48; i++) {
				Thread.sleep(50);
				shadowOf(getMainLooper()).idle();
			}
			assertEquals("Sample App B", ((TextView) row.findViewById(R.id.app_item_name)).getText().toString());
			assertEquals(40, iconWidth(row));
		} finally {
			// A second countDown frees a handler thread still blocked if the test failed before
			// release, before the server stops with no delay.
			release.countDown();
			slow.stop(0);
		}
	}

	@Test
	public void unreachableServerClosesAppsScreenWithNetworkToast() throws Exception {
		// With StubServer stopped the list request fails. finally restarts it so other tests find
		// it running.
		StubServer.stop();
		try {
			AppsActivity apps = Robolectric.buildActivity(AppsActivity.class).setup().get();
			// Up to 300 polls of 50 ms until the screen finishes.
			for (int i = 0; i < 300 && !apps.isFinishing(); i++) {
				Thread.sleep(50);
				shadowOf(getMainLooper()).idle();
			}
			assertTrue(apps.isFinishing());
			assertEquals(apps.getString(R.string.common_network_error), ShadowToast.getTextOfLatestToast());
		} finally {
			StubServer.start();
		}
	}
}
