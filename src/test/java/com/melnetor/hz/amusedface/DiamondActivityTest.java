/*
 * Drives the diamond reward screen under Robolectric. Each test starts DiamondActivity with a
 * balance of 300, taps task tiles, and checks both the reward dialog that appears and the balance
 * stored in the AppConfig singleton. The tap and reward helpers work as a pair: tap clicks a view
 * and drains the main looper so posted work runs, then reward reads and closes the newest reward
 * dialog, so one call gives the amount paid or null. WeChat Moments pays only after the intent the
 * app starts is built into WXEntryActivity, which the tests do themselves.
 */
package com.melnetor.hz.amusedface;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.melnetor.hz.amusedface.wxapi.WXEntryActivity;
import com.melnetor.util.StorageUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DiamondActivityTest {
	private DiamondActivity act;

	@Before
	public void setUp() throws Exception {
		TestHost.prepare();
		StorageUtil.checkStorage();
		// The balance is set before the activity is built because the title is filled from it at
		// creation, which is why the first assertion expects "300".
		AppConfig.getInstance().setDiamondAccount(300);
		act = Robolectric.buildActivity(DiamondActivity.class).setup().get();
	}

	private String text(int id) {
		return ((TextView) act.findViewById(id)).getText().toString();
	}

	private int balance() {
		return AppConfig.getInstance().getDiamondAccount();
	}

	/**
	 * Idling the main looper after the click lets a dialog posted by the click handler appear
	 * before reward() looks for it.
	 */
	private String tap(int id) {
		act.findViewById(id).performClick();
		shadowOf(getMainLooper()).idle();
		return reward();
	}

	/** The amount in the diamond dialog on show, which is then closed with its sure button; null if none shows. */
	private String reward() {
		Dialog d = ShadowDialog.getLatestDialog();
		// A missing amount view means the newest dialog is not a reward dialog, so it counts as no
		// reward. getLatestDialog keeps returning a dialog after it is dismissed, which is why
		// isShowing is checked too.
		if (d == null || !d.isShowing() || d.findViewById(R.id.dialog_diamond_ll_center_tv) == null) {
			return null;
		}
		String amount = ((TextView) d.findViewById(R.id.dialog_diamond_ll_center_tv)).getText().toString();
		// Closing the dialog matters: if it stayed open, the next reward() call would read the
		// same dialog again and report a stale amount.
		d.findViewById(R.id.dialog_diamond_img_sure).performClick();
		shadowOf(getMainLooper()).idle();
		return amount;
	}

	private void installWeChat() {
		PackageInfo wx = new PackageInfo();
		// Registering the package in Robolectric's package manager is what lets the Moments tile
		// get past the app's installed check; compare the not-installed toast in the last test.
		wx.packageName = "com.tencent.mm";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wx);
	}

	@Test
	public void eachShareTaskPaysFirstRewardOnceAnd25After() {
		assertEquals("300", text(R.id.diamond_title_tv_text));
		// For each direct tile, the label reads +100 before the first tap and +25 after it, and
		// the dialog amounts match those labels.
		int[][] tiles = { { R.id.diamond_rl_sina, R.id.text_sina }, { R.id.diamond_rl_qzone, R.id.text_qzone },
				{ R.id.diamond_rl_renren, R.id.text_renren } };
		for (int[] tile : tiles) {
			assertEquals("+100", text(tile[1]));
			assertEquals("100", tap(tile[0]));
			assertEquals("+25", text(tile[1]));
			assertEquals("25", tap(tile[0]));
		}
		// Moments: nothing is paid until WeChat's answer reaches the WeChat callback
		installWeChat();
		// Moments pays 100 and then 25 like the other tiles, but each tap returns null; the intent
		// started on the application context is replayed into WXEntryActivity, and the reward
		// dialog appears only then.
		for (String pay : new String[] { "100", "25" }) {
			assertNull(tap(R.id.diamond_rl_wechat_friendgroup));
			Intent answer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			Robolectric.buildActivity(WXEntryActivity.class, answer).setup();
			shadowOf(getMainLooper()).idle();
			assertEquals(pay, reward());
		}
		// Four tasks each pay 100 + 25 = 125, so 300 + 500 = 800, and the title must show the same
		// figure.
		assertEquals(300 + 4 * 125, balance());
		assertEquals("800", text(R.id.diamond_title_tv_text));

		// A fresh activity shows that the paid-once state outlives the screen: paid tiles read
		// +25, while the untouched download tile still offers +200.
		act = Robolectric.buildActivity(DiamondActivity.class).setup().get();
		assertEquals("+25", text(R.id.text_sina));
		assertEquals("+25", text(R.id.text_friendgroup));
		assertEquals("+200", text(R.id.text_yipai));
	}

	@Test
	public void followPaysOnceThenGivesDuplicateToast() {
		// Following pays 100 once and then blanks its label. A second tap only shows the duplicate
		// toast, so the balance is 300 + 100 = 400.
		assertEquals("100", tap(R.id.diamond_rl_attOurWeibo));
		assertEquals("", text(R.id.text_attOurWeibo));
		assertNull(tap(R.id.diamond_rl_attOurWeibo));
		assertEquals(act.getString(R.string.diamond_duplicate_download), ShadowToast.getTextOfLatestToast());
		assertEquals(400, balance());
	}

	@Test
	public void downloadOpensRedirectedLinkAndPays200Then25() throws Exception {
		for (String pay : new String[] { "200", "25" }) {
			act.findViewById(R.id.diamond_rl_downYc).performClick();
			String paid = null;
			// The download reward arrives from a background step, so the loop polls up to 300 × 50
			// ms (15 s), idling the looper each time until a reward dialog shows.
			for (int i = 0; i < 300 && paid == null; i++) {
				Thread.sleep(50);
				shadowOf(getMainLooper()).idle();
				paid = reward();
			}
			assertEquals(pay, paid);
			// After paying, the screen opens the download page for a result with request code
			// 10086, and it opens the same page on both rounds.
			ShadowActivity.IntentForResult page = shadowOf(act).getNextStartedActivityForResult();
			assertEquals("http://www.download.example:9978/resource/download/partner.html", page.intent.getDataString());
			assertEquals(10086, page.requestCode);
		}
		// 300 + 200 + 25 = 525, and the tile then offers +25.
		assertEquals(525, balance());
		assertEquals("+25", text(R.id.text_yipai));
	}

	@Test
	public void noNetworkNoWeChatOrDoubleTapPayNothingMore() {
		// Two clicks before the looper idles pay only once: one dialog of 100 and a balance of
		// 400.
		act.findViewById(R.id.diamond_rl_renren).performClick();
		act.findViewById(R.id.diamond_rl_renren).performClick();
		shadowOf(getMainLooper()).idle();
		assertEquals("100", reward());
		assertEquals(400, balance());

		// Without WeChat registered, Moments shows the not-installed toast and starts no activity.
		assertNull(tap(R.id.diamond_rl_wechat_friendgroup));
		assertEquals(act.getString(R.string.wx_alert_notinstall), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		// Clearing the active network makes the next tile show the network error without paying,
		// so the balance stays at 400.
		shadowOf((ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertNull(tap(R.id.diamond_rl_sina));
		assertEquals(act.getString(R.string.common_network_error), ShadowToast.getTextOfLatestToast());
		assertEquals(400, balance());
	}
}
