/*
 * Checks what the two share screens show and how share rewards are counted. PreShareActivity plays
 * the GIF and lists the share items. ShareActivity has no GIF view but has a diamond bar and a
 * net-tip dialog. PreviewActivity closes on files it cannot read. The reward tests keep a Weibo
 * token so a Sina tap goes straight to posting, and Util's share count, which lasts across
 * launches, decides the reward: 100 for the first share, 200 for the fifth.
 */
package com.melnetor.hz.amusedface;

import static com.melnetor.hz.amusedface.ShareTestSupport.idleUntil;
import static com.melnetor.hz.amusedface.ShareTestSupport.items;
import static com.melnetor.hz.amusedface.ShareTestSupport.saveGif;
import static com.melnetor.hz.amusedface.ShareTestSupport.shareWithText;
import static com.melnetor.hz.amusedface.ShareTestSupport.start;
import static com.melnetor.hz.amusedface.ShareTestSupport.tap;
import static com.melnetor.hz.amusedface.ShareTestSupport.waitToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.widget.TextView;

import com.ant.liao.GifView;
import com.sns.ShareItem;
import com.sns.Util;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.keep.AccessTokenKeeper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareScreensTest {
	private AppConfig mConfig;

	@Before
	public void setUp() throws Exception {
		TestHost.prepare();
		mConfig = AppConfig.getInstance();
		AppConfig.share = null;
		AppConfig.preshare = null;
	}

	@After
	public void tearDown() {
		// One test turns the net tip off; restoring it keeps later tests from opening with the
		// tips dialog.
		mConfig.setNetTip(true);
	}

	@Test
	public void preShareShowsGifAndShareListAndOtherOffersTheGifUri() throws Exception {
		String path = saveGif(1000000L, Color.GREEN);
		PreShareActivity screen = start(PreShareActivity.class, path, null);
		final GifView gif = (GifView) screen.findViewById(R.id.gifview);
		// The GIF decodes in the background, so idleUntil waits for its first frame, which must be
		// 60 px wide, and the view must be laid out with a positive width.
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return gif.currentImage != null;
			}
		});
		assertEquals(60, gif.currentImage.getWidth());
		assertTrue(gif.getLayoutParams().width > 0);
		// every network but the Event item, whose date window (2014) is over
		assertEquals(ShareItem.sortedValues(screen, false), items(screen));
		assertFalse(items(screen).contains(ShareItem.EVENT));
		TextView label = (TextView) ((android.view.ViewGroup) screen.findViewById(R.id.share_rl_shareview)).getChildAt(0)
				.findViewById(R.id.rl_shareitem_text);
		assertEquals(screen.getString(R.string.share_shareto_weibo), label.getText().toString());

		// OTHER opens a system chooser around ACTION_SEND, whose stream is the GIF's file URI.
		tap(screen, ShareItem.OTHER);
		Intent chooser = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(new File(path)), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void previewOfAMissingOrUndecodableFileClosesWithAToast() throws Exception {
		File notGif = new File(RuntimeEnvironment.getApplication().getCacheDir(), "not.gif");
		FileOutputStream out = new FileOutputStream(notGif);
		out.write("not a gif".getBytes());
		out.close();
		// Two cases are checked: a path that does not exist and a file holding plain text. Both
		// must close the preview with the invalid-file toast.
		for (String path : new String[] { notGif.getPath() + ".missing", notGif.getPath() }) {
			ShadowToast.reset();
			PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, new Intent().putExtra("filePath", path)).setup().get();
			assertTrue(preview.isFinishing());
			assertEquals(preview.getString(R.string.invalide_file), ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void shareScreenHasNoGifViewButNetTipAndDiamondBar() throws Exception {
		// With the net tip off, ShareActivity shows the tips dialog, and cancelling that dialog
		// finishes the screen.
		mConfig.setNetTip(false);
		ShareActivity screen = start(ShareActivity.class, saveGif(1000000L, Color.GREEN), null);
		assertNull(screen.findViewById(R.id.gifview));
		assertEquals(ShareItem.sortedValues(screen), items(screen));

		// Tapping the diamond bar opens DiamondActivity.
		screen.findViewById(R.id.share_rl_crazyemoji).performClick();
		assertEquals(DiamondActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

		Dialog tip = ShadowDialog.getLatestDialog();
		assertTrue(tip instanceof MainTipsDialog && tip.isShowing());
		tip.findViewById(R.id.dlg_img_cancel).performClick();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void firstSharePays100DiamondsAndSecondPaysNone() throws Exception {
		AccessTokenKeeper.keepAccessToken(RuntimeEnvironment.getApplication(), new Oauth2AccessToken("token", "3600"));
		int before = mConfig.getDiamondAccount();
		PreShareActivity screen = start(PreShareActivity.class, saveGif(1000000L, Color.GREEN), null);
		// The first successful Sina share pays 100 and shows a dialog reading 100; the second
		// share adds nothing.
		tap(screen, ShareItem.SINA);
		shareWithText("first");
		waitToast(R.string.share_sharefinished);
		assertEquals(before + 100, mConfig.getDiamondAccount());
		assertEquals("100", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_diamond_ll_center_tv)).getText());

		// Resetting makes the second waitToast need a new finished toast.
		ShadowToast.reset();
		tap(screen, ShareItem.SINA);
		shareWithText("second");
		waitToast(R.string.share_sharefinished);
		assertEquals(before + 100, mConfig.getDiamondAccount());
	}

	@Test
	public void shareCountIsKeptAcrossLaunchesAndTheFifthSharePays200() throws Exception {
		AccessTokenKeeper.keepAccessToken(RuntimeEnvironment.getApplication(), new Oauth2AccessToken("token", "3600"));
		// Starting from 3, this launch's share makes the count 4 and pays nothing. The count
		// survives destroying the activity, so the next launch's share is the fifth and pays 200.
		Util.saveShareCount(RuntimeEnvironment.getApplication(), 3);
		int before = mConfig.getDiamondAccount();
		String path = saveGif(1000000L, Color.GREEN);
		// The first launch is built by hand through its controller so that it can be destroyed
		// before the second screen starts.
		ActivityController<ShareActivity> first = Robolectric.buildActivity(ShareActivity.class,
				new Intent().putExtra("gifFilePath", path).setData(Uri.fromFile(new File(path)))).setup();
		tap(first.get(), ShareItem.SINA);
		shareWithText("fourth");
		waitToast(R.string.share_sharefinished);
		assertEquals(before, mConfig.getDiamondAccount());
		first.pause().stop().destroy();
		assertEquals(4, Util.getShareCount(RuntimeEnvironment.getApplication()));

		ShareActivity second = start(ShareActivity.class, path, null);
		ShadowToast.reset();
		tap(second, ShareItem.SINA);
		shareWithText("fifth");
		waitToast(R.string.share_sharefinished);
		assertEquals(before + 200, mConfig.getDiamondAccount());
	}
}
