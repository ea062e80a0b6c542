/*
 * Robolectric tests of the feedback screen and its settings entry. setUp resets the diamond
 * balance to 0 and builds FeedBackActivity. send() types text, checks that the send button turns
 * on, clicks it and pumps the main looper until a toast reports the outcome. Outcomes are checked
 * against string resources, GreenMail's received messages and the balance. A 12-character text is
 * expected to pay 100 diamonds, while the shorter text and a stopped SMTP server pay nothing.
 */
package com.melnetor.hz.amusedface.setting;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Build;
import android.widget.EditText;
import android.widget.TextView;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.melnetor.hz.amusedface.AppConfig;
import com.melnetor.hz.amusedface.R;
import com.melnetor.hz.amusedface.TestHost;
import com.melnetor.stub.StubMailServer;

import jakarta.mail.internet.MimeMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FeedBackActivityTest {
	private FeedBackActivity act;

	@Before
	public void setUp() throws Exception {
		TestHost.prepare();
		// The balance starts from zero, so a reward shows as exactly 100.
		AppConfig.getInstance().setDiamondAccount(0);
		act = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
	}

	/** Types the suggestion, sends it and waits for the toast that tells the outcome. */
	private String send(String suggestion) throws Exception {
		TextView send = (TextView) act.findViewById(R.id.feedback_title_btn_send);
		// Send starts disabled while the suggestion is empty, and typing any text enables it.
		assertFalse(send.isEnabled());
		((EditText) act.findViewById(R.id.feedback_suggests)).setText(suggestion);
		assertTrue(send.isEnabled());
		send.performClick();
		// Polls up to 300 times at 50 ms, about 15 s. The sleep lets the sending thread work, and
		// idle runs what it posts back. This returns null if no toast ever appears.
		for (int i = 0; i < 300 && ShadowToast.getTextOfLatestToast() == null; i++) {
			Thread.sleep(50);
			shadowOf(getMainLooper()).idle();
		}
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void settingsOpensFeedback() {
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		settings.findViewById(R.id.help_web_txt).performClick();
		assertEquals(FeedBackActivity.class.getName(),
				shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		settings.findViewById(R.id.setting_back).performClick();
		assertTrue(settings.isFinishing());
	}

	@Test
	public void feedbackOf12CharactersArrivesAndPays100() throws Exception {
		GreenMail mail = StubMailServer.start();
		// The server keeps messages between tests, so only those after this count are new, and
		// got[before] is the one this send produced.
		int before = mail.getReceivedMessages().length;
		// "More faces!!" is 12 characters, the length the test name ties to the reward.
		assertEquals(act.getString(R.string.feedback_send_success), send("More faces!!"));
		MimeMessage[] got = mail.getReceivedMessages();
		assertEquals(before + 1, got.length);
		MimeMessage m = got[before];
		assertEquals("CrazeEmoji feedback from " + Build.MODEL + " " + Build.VERSION.RELEASE, m.getSubject());
		assertEquals("feedback-team@company.example", m.getAllRecipients()[0].toString());
		assertTrue(GreenMailUtil.getBody(m).contains("More faces!!"));
		assertEquals(100, AppConfig.getInstance().getDiamondAccount());
		Dialog paid = ShadowDialog.getLatestDialog();
		// The reward dialog shows the amount paid, and confirming it finishes the screen.
		assertEquals("100", ((TextView) paid.findViewById(R.id.dialog_diamond_ll_center_tv)).getText().toString());
		paid.findViewById(R.id.dialog_diamond_img_sure).performClick();
		assertTrue(act.isFinishing());
	}

	@Test
	public void shortFeedbackIsSentButPaysNothing() throws Exception {
		// A 4-character suggestion still goes out and closes the screen, but adds no diamonds and
		// is not checked for a dialog.
		assertEquals(act.getString(R.string.feedback_send_success), send("Nice"));
		assertTrue(act.isFinishing());
		assertEquals(0, AppConfig.getInstance().getDiamondAccount());
	}

	@Test
	public void smtpDownShowsNetworkToastAndPaysNothing() throws Exception {
		StubMailServer.stop();
		try {
			assertEquals(act.getString(R.string.common_network_error), send("More faces!!"));
			assertFalse(act.isFinishing());
			assertEquals(0, AppConfig.getInstance().getDiamondAccount());
		} finally {
			// The server is restarted even if an assertion fails, so later tests find it running.
			StubMailServer.start();
		}
	}
}
