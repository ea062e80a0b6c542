/*
 * Runs each share network from the tap to its result. ShareTestSupport starts a share screen on a
 * saved GIF, taps an item, types the share text and waits for toasts. Success means the
 * share-finished toast plus the 100-diamond first-share reward, measured from the balance captured
 * in setUp. Tests also check side effects left behind: stored tokens, log lines under tags such as
 * ShareSDK, WeiboAPI and MobclickAgent, or an intent addressed to WXEntryActivity. WeChat paths
 * finish only once that intent is built into WXEntryActivity. The AppConfig statics are cleared
 * before and after each test so nothing carries from one test into the next.
 */
package com.melnetor.hz.amusedface;

import static com.melnetor.hz.amusedface.ShareTestSupport.idleUntil;
import static com.melnetor.hz.amusedface.ShareTestSupport.saveGif;
import static com.melnetor.hz.amusedface.ShareTestSupport.shareDialog;
import static com.melnetor.hz.amusedface.ShareTestSupport.shareWithText;
import static com.melnetor.hz.amusedface.ShareTestSupport.start;
import static com.melnetor.hz.amusedface.ShareTestSupport.tap;
import static com.melnetor.hz.amusedface.ShareTestSupport.waitThumbnail;
import static com.melnetor.hz.amusedface.ShareTestSupport.waitToast;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.melnetor.hz.amusedface.wxapi.WXEntryActivity;
import com.renn.rennsdk.RennClient;
import com.sns.ShareItem;
import com.sns.Util;
import com.tencent.mm.sdk.openapi.ConstantsAPI;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.keep.AccessTokenKeeper;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Each network path of the share screens, run to its end through the stand-in SDKs and the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ShareNetworkTest {
	private Application mApp;
	private AppConfig mConfig;
	private String mGif;
	private int mDiamonds;

	@Before
	public void setUp() throws Exception {
		TestHost.prepare();
		mConfig = AppConfig.getInstance();
		mApp = RuntimeEnvironment.getApplication();
		// share and preshare hold screens statically; clearing them lets the WeChat test see its
		// own tap set share and the answer clear it.
		AppConfig.share = null;
		AppConfig.preshare = null;
		mGif = saveGif(1000000L, Color.MAGENTA);
		// The balance is captured after prepare, so assertCompleted checks the reward as a
		// difference, whatever the starting balance is.
		mDiamonds = mConfig.getDiamondAccount();
	}

	@After
	public void tearDown() {
		// A WeChat request sets these two fields (see the last test); resetting them keeps them
		// from carrying into the next test.
		mConfig.mIsFromWx = false;
		mConfig.TANSACTION = null;
	}

	private void install(String pkg) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		shadowOf(mApp.getPackageManager()).installPackage(info);
	}

	/** The share-finished toast and the first share's reward. */
	private void assertCompleted() throws Exception {
		waitToast(R.string.share_sharefinished);
		assertEquals(mDiamonds + 100, mConfig.getDiamondAccount());
	}

	/** Hands WeChat's answer, which the stand-in started, to WXEntryActivity as the system would. */
	private void answerFromWeChat() throws Exception {
		// peek leaves the intent queued for getNextStartedActivity. The answer is started on the
		// application, not on the screen, which is why the application's shadow is read.
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(mApp).peekNextStartedActivity() != null;
			}
		});
		Intent answer = shadowOf(mApp).getNextStartedActivity();
		assertEquals(WXEntryActivity.class.getName(), answer.getComponent().getClassName());
		// WXEntryActivity must finish right after it passes the answer on.
		assertTrue(Robolectric.buildActivity(WXEntryActivity.class, answer).setup().get().isFinishing());
	}

	private static String unique(String text) {
		// The nanoTime suffix gives every run a different post text.
		return text + " " + System.nanoTime();
	}

	@Test
	public void sinaSignsInThenPostsTheGif() throws Exception {
		ShareActivity screen = start(ShareActivity.class, mGif, null);
		tap(screen, ShareItem.SINA);
		shareWithText("sina");
		// The Weibo token is kept and valid afterwards, which shows that sign-in ran before the
		// post.
		assertTrue(AccessTokenKeeper.readAccessToken(mApp).isSessionValid());
		assertCompleted();
	}

	@Test
	public void eventPrefillsItsTopicAndAlsoFollowsTheAppAccount() throws Exception {
		PreShareActivity screen = start(PreShareActivity.class, mGif, "my face");
		// the row the list shows inside the event's date window
		View row = new View(screen);
		row.setTag(ShareItem.EVENT);
		// Calling onClick with a tagged view reaches the Event item even though the list hides it
		// once its date window has passed.
		screen.onClick(row);
		EditText text = (EditText) shareDialog().findViewById(R.id.dialog_share_alert_context);
		// The dialog opens with the event topic string followed by the text passed to start.
		assertEquals(screen.getString(R.string.event_topic) + "my face", text.getText().toString());
		shareDialog().findViewById(R.id.dialog_share_alert_sharebutton).performClick();
		assertCompleted();
		// Exactly one WeiboAPI log line is expected: the follow call made along with the event
		// post.
		assertEquals(1, ShadowLog.getLogsForTag("WeiboAPI").size());
	}

	@Test
	public void qqSendsTheGifFile() throws Exception {
		// The QQ path needs its package registered, and it sends the file without a text dialog.
		install("com.tencent.mobileqq");
		tap(start(ShareActivity.class, mGif, null), ShareItem.QQ);
		assertCompleted();
	}

	@Test
	public void tencentWeiboSignsInThenPostsTheGif() throws Exception {
		PreShareActivity screen = start(PreShareActivity.class, mGif, null);
		tap(screen, ShareItem.TCWEIBO);
		shareWithText("tencent");
		assertNotNull(Util.readQQ_OpenId(mApp));
		assertNotNull(Util.readQQ_AccessToken(mApp));
		assertCompleted();
	}

	@Test
	public void tencentWeiboSignsInAgainWhenTheStoredTokenHasExpired() throws Exception {
		for (Class<? extends Activity> screen : Arrays.asList(ShareActivity.class, PreShareActivity.class)) {
			// A token saved with lifetime 1 is stale after the 1.1 s sleep, so each of the two
			// screens must sign in again and replace the stored token.
			Util.saveSessionQQ(mApp, "expired", "openid", "1");
			Thread.sleep(1100);
			// Resetting toasts makes waitToast wait for this round's finished toast, not the
			// previous round's.
			ShadowToast.reset();
			tap(start(screen, mGif, null), ShareItem.TCWEIBO);
			shareWithText("tencent");
			waitToast(R.string.share_sharefinished);
			assertFalse("expired".equals(Util.readQQ_AccessToken(mApp)));
		}
	}

	@Test
	public void wechatFriendCompletesThroughWXEntryActivity() throws Exception {
		install("com.tencent.mm");
		ShareActivity screen = start(ShareActivity.class, mGif, null);
		// The WeChat paths wait for the screen's thumbnail before the tap, unlike the other
		// networks.
		waitThumbnail(screen);
		tap(screen, ShareItem.WECHAT);
		// The tap leaves the screen in AppConfig.share until the answer completes the share, which
		// then clears it.
		assertEquals(screen, AppConfig.share);
		answerFromWeChat();
		assertCompleted();
		assertNull(AppConfig.share);
	}

	@Test
	public void momentsUploadsTheGifThenCompletesThroughWXEntryActivity() throws Exception {
		install("com.tencent.mm");
		PreShareActivity screen = start(PreShareActivity.class, mGif, null);
		waitThumbnail(screen);
		tap(screen, ShareItem.WECHATGP);
		answerFromWeChat();
		assertCompleted();
	}

	@Test
	public void renrenSignsInThenUploadsTheGif() throws Exception {
		ShareActivity screen = start(ShareActivity.class, mGif, null);
		tap(screen, ShareItem.RENREN);
		shareWithText("renren");
		assertTrue(RennClient.getInstance(mApp).isLogin());
		assertCompleted();
	}

	@Test
	public void facebookUploadsTheGifAndSharesItsUrl() throws Exception {
		tap(start(PreShareActivity.class, mGif, null), ShareItem.FACEBOOK);
		shareWithText(unique("facebook"));
		assertCompleted();
		assertSharedUrlServesTheGif();
	}

	@Test
	public void twitterUploadsTheGifAndSharesItsUrl() throws Exception {
		tap(start(ShareActivity.class, mGif, null), ShareItem.TWITTER);
		shareWithText(unique("twitter"));
		assertCompleted();
		assertSharedUrlServesTheGif();
	}

	private void assertSharedUrlServesTheGif() throws Exception {
		String post = ShadowLog.getLogsForTag("ShareSDK").get(ShadowLog.getLogsForTag("ShareSDK").size() - 1).msg;
		String url = post.substring(post.indexOf("http://"));
		assertTrue(url, url.startsWith("http://" + Util.mDomain + "/"));
		InputStream in = new URL(url).openStream();
		assertArrayEquals(Files.readAllBytes(new File(mGif).toPath()), in.readAllBytes());
		in.close();
	}

	@Test
	public void qzoneOnlySendsItsAnalyticsEvent() throws Exception {
		ShareActivity screen = start(ShareActivity.class, mGif, null);
		tap(screen, ShareItem.QZONE);
		// QZONE only logs its analytics event: no toast is shown and no activity starts.
		assertEquals("UseShare QZONE", ShadowLog.getLogsForTag("MobclickAgent").get(ShadowLog.getLogsForTag("MobclickAgent").size() - 1).msg);
		assertNull(ShadowToast.getLatestToast());
		assertNull(shadowOf(screen).getNextStartedActivity());
	}

	/** The upload's timeout looks 7 s after the upload, so a failed upload shows no timeout at once. */
	private void assertNoTimeoutToastYet() throws Exception {
		// Sleeping briefly and then idling flushes work that is already due, so a timeout toast
		// now would mean the failed upload's timeout fired early.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ShadowToast.showedToast(mApp.getString(R.string.alter_timeout)));
	}

	@Test
	public void missingGifEndsInFailureToastsAndALaterUploadStillRuns() throws Exception {
		// Both tokens are saved in advance, so the Sina and Tencent paths skip sign-in and go
		// straight to uploading the deleted file.
		AccessTokenKeeper.keepAccessToken(mApp, new Oauth2AccessToken("token", "3600"));
		Util.saveSessionQQ(mApp, "token", "openid", "3600");
		try (TestHost.Crashes crashes = new TestHost.Crashes()) {
			ShareActivity screen = start(ShareActivity.class, mGif, null);
			byte[] gif = Files.readAllBytes(new File(mGif).toPath());
			// Deleting the GIF after the screen has opened makes every upload fail while the
			// screen itself stays up.
			new File(mGif).delete();
			tap(screen, ShareItem.SINA);
			shareWithText("sina");
			waitToast(R.string.share_fail);
			tap(screen, ShareItem.RENREN);
			shareWithText("renren");
			// The Renren failure shows share_qq_err rather than share_fail.
			waitToast(R.string.share_qq_err);
			// Sina already showed share_fail, so without this reset the Tencent waitToast would
			// pass at once.
			ShadowToast.reset();
			tap(screen, ShareItem.TCWEIBO);
			shareWithText("tencent");
			waitToast(R.string.share_fail);
			tap(screen, ShareItem.TWITTER);
			// Twitter fails while uploading with share_err, before any text dialog appears.
			waitToast(R.string.share_err);
			assertNoTimeoutToastYet();
			// the file is back: a second upload from the same screen runs (one timeout task per upload)
			Files.write(new File(mGif).toPath(), gif);
			tap(screen, ShareItem.TWITTER);
			shareWithText(unique("twitter"));
			assertCompleted();
			// crashes.last must still be null, so none of the failure paths may leave a crash
			// recorded.
			assertNull(crashes.last);
		}
	}

	@Test
	public void preShareUploadsAgainAfterAFailedUpload() throws Exception {
		// A failed Facebook upload on the pre-share screen must not stop the next upload from
		// running.
		try (TestHost.Crashes crashes = new TestHost.Crashes()) {
			PreShareActivity screen = start(PreShareActivity.class, mGif, null);
			byte[] gif = Files.readAllBytes(new File(mGif).toPath());
			new File(mGif).delete();
			tap(screen, ShareItem.FACEBOOK);
			waitToast(R.string.share_err);
			assertNoTimeoutToastYet();
			Files.write(new File(mGif).toPath(), gif);
			tap(screen, ShareItem.FACEBOOK);
			shareWithText(unique("facebook"));
			assertCompleted();
			assertNull(crashes.last);
		}
	}

	@Test
	public void withoutNetworkAnItemShowsTheNetworkError() throws Exception {
		// With no active network, the Sina tap shows the network error and never signs in, so no
		// valid token is kept.
		shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		ShareActivity screen = start(ShareActivity.class, mGif, null);
		tap(screen, ShareItem.SINA);
		waitToast(R.string.common_network_error);
		assertFalse(AccessTokenKeeper.readAccessToken(mApp).isSessionValid());
	}

	@Test
	public void weChatRequestOpensTheCameraForTheAnswer() throws Exception {
		// A get-message request from WeChat with transaction tx1 marks the app as called from
		// WeChat, stores the transaction and opens the camera to make the answer.
		Intent request = new Intent(mApp, WXEntryActivity.class).putExtra(ConstantsAPI.EXTRA_COMMAND_TYPE,
				ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX).putExtra(ConstantsAPI.EXTRA_TRANSACTION, "tx1");
		Activity entry = Robolectric.buildActivity(WXEntryActivity.class, request).setup().get();
		assertTrue(mConfig.mIsFromWx);
		assertEquals("tx1", mConfig.TANSACTION);
		assertEquals(CameraActivity.class.getName(), shadowOf(entry).getNextStartedActivity().getComponent().getClassName());
	}
}
