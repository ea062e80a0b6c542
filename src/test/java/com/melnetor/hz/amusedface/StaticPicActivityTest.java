/*
 * Exercises the still-photo sticker flow. photo writes a JPEG with or without a skin-toned square,
 * open starts StaticPicActivity on it, and stickers records where the detect view draws sticker
 * frames. The shutter leads to ShareActivity, whose saved GIF assertSavedGif checks. Setup runs a
 * full launch so the hat and glasses packs are unpacked, then resets the chosen category and
 * sticker. Detection and saving run off the main thread, so every check polls, alternating real
 * sleeps with advancing the paused main looper.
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
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore.Images.Media;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.melnetor.emoji.CategoryItem;
import com.melnetor.emoji.EmojiDataSource;
import com.melnetor.emoji.EmojiItem;
import com.melnetor.emoji.MovieMakerExpand;
import com.melnetor.emoji.NumRefreshListener;
import com.melnetor.util.StorageUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StaticPicActivityTest {
	private static final int SKIN = Color.rgb(224, 172, 140);
	private static final int WALL = Color.rgb(48, 96, 160);

	private AppConfig mConfig;

	@Before
	public void setUp() throws Exception {
		TestHost.prepare();
		mConfig = AppConfig.getInstance();
		// A full launch is needed so the emoji packs are on disk and in the catalogue before any
		// screen opens.
		assertNotNull(TestHost.launch());
		// Each test starts from the default category and sticker, whatever the launch or an
		// earlier test chose.
		mConfig.resetCategory();
		mConfig.resetEmojiId();
	}

	/** A 400x300 JPEG on a blue wall, with a skin-toned 130 px square in the middle when face is set. */
	private static String photo(boolean face) throws Exception {
		Bitmap bmp = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(WALL);
		if (face) {
			// The square covers x 135..264 and y 110..239, centred on the 400 px width: (400 -
			// 130) / 2 = 135.
			for (int y = 110; y < 240; y++)
				for (int x = 135; x < 265; x++)
					bmp.setPixel(x, y, SKIN);
		}
		// The name depends only on face, so calling photo(true) twice overwrites the same
		// ptrue.jpg.
		File f = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/p" + face + ".jpg");
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		// JPEG at quality 95 is lossy, so pixels near the square's edges may differ slightly from
		// SKIN.
		bmp.compress(Bitmap.CompressFormat.JPEG, 95, out);
		out.close();
		return f.getAbsolutePath();
	}

	private static StaticPicActivity open(String path) {
		Intent it = new Intent().putExtra("SIGNALSELECTED", path);
		ActivityController<StaticPicActivity> c = Robolectric.buildActivity(StaticPicActivity.class, it).setup();
		// 100 ms of looper time after setup and again after focus, so work posted by each step
		// runs before the next.
		idle(100);
		c.windowFocusChanged(true);
		idle(100);
		return c.get();
	}

	private static void idle(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Where the view draws sticker frames: the frame bounds mapped by each matrix draw. */
	private static List<RectF> stickers(View v) {
		final List<RectF> res = new ArrayList<RectF>();
		// Only drawBitmap(Bitmap, Matrix, Paint) is overridden, and it records without painting.
		// Frames drawn through other overloads are not counted.
		v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawBitmap(Bitmap bmp, Matrix m, Paint p) {
				// The frame's own bounds are mapped into view coordinates. For example, a 100x50
				// frame under a 2x scale becomes a 200x100 rect, shifted by the matrix's
				// translation.
				RectF r = new RectF(0, 0, bmp.getWidth(), bmp.getHeight());
				m.mapRect(r);
				res.add(r);
			}
		});
		return res;
	}

	/** Frames in a GIF file: one graphic control block each. */
	private static int gifFrames(String path) throws Exception {
		byte[] b = Files.readAllBytes(new File(path).toPath());
		int n = 0;
		// Counts the GIF89a graphic control extension header: introducer 0x21, label 0xF9 and
		// block size 4. The bound i + 2 < b.length keeps b[i + 2] in range.
		for (int i = 0; i + 2 < b.length; i++) {
			if (b[i] == 0x21 && (b[i + 1] & 0xff) == 0xf9 && b[i + 2] == 4)
				n++;
		}
		return n;
	}

	/** Idles and waits (up to ~20 s) for the activity to start its next screen. */
	private static Intent nextStarted(Activity act) throws Exception {
		// 100 rounds of 200 ms looper time plus a 100 ms real sleep. Returns null after that,
		// which callers assert against.
		for (int i = 0; i < 100; i++) {
			idle(200);
			Intent next = shadowOf(act).getNextStartedActivity();
			if (next != null)
				return next;
			Thread.sleep(100);
		}
		return null;
	}

	private static void assertSavedGif(Intent share, int frames) throws Exception {
		assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
		String gif = share.getStringExtra("gifFilePath");
		// The GIF must sit under StorageUtil.DIRECTORY and end in .gif.
		assertTrue(gif, gif.startsWith(StorageUtil.DIRECTORY + "/") && gif.endsWith(".gif"));
		assertEquals(frames, gifFrames(gif));
		// BitmapFactory decodes the first frame, whose height must be 240.
		assertEquals(240, BitmapFactory.decodeFile(gif).getHeight());
		// The Intent's data is the media store Uri. Its row must point at the same file with MIME
		// type image/gif.
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(share.getData(), new String[] { Media.DATA, Media.MIME_TYPE }, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals(gif, c.getString(0));
		assertEquals("image/gif", c.getString(1));
		c.close();
	}

	@Test
	public void faceGetsStickerAndItsGifGoesToShare() throws Exception {
		StaticPicActivity act = open(photo(true));
		View dv = act.mDetectView;
		List<RectF> shown = stickers(dv);
		// Up to 100 polls of a 100 ms sleep plus 200 ms looper time, until the detect view draws a
		// frame.
		for (int i = 0; i < 100 && shown.isEmpty(); i++) {
			Thread.sleep(100);
			idle(200);
			shown = stickers(dv);
		}
		// the hat sits on top of the face: the skin square spans x 85..215, y 110..240 of the 300 px crop
		assertEquals(1, shown.size());
		// The view is square and shows a 300 px crop, so scale turns crop pixels into view pixels.
		// With a 600 px view, scale is 2 and the hat's centre must be within 40 px of x 300.
		float scale = dv.getWidth() / 300f;
		assertEquals(dv.getWidth(), dv.getHeight());
		assertEquals(150 * scale, shown.get(0).centerX(), 20 * scale);
		// The bottom must lie near crop y 100, just above the square's top edge at 110, within 30
		// crop pixels.
		assertEquals(100 * scale, shown.get(0).bottom, 30 * scale);
		assertEquals(View.GONE, act.findViewById(R.id.camera_alter_noface_rl).getVisibility());

		act.findViewById(R.id.preview_btn_shutter).performClick();
		Intent share = nextStarted(act);
		assertNotNull(share);
		// Two frames with the hat shown; the empty-category test below gets one frame without it.
		assertSavedGif(share, 2);
		// Once the share screen has started, AppConfig must no longer hold a recorder.
		assertNull(mConfig.mRecorderExpand);
	}

	@Test
	public void emptyCategoryDropsTheStickerSoThePictureIsSavedAlone() throws Exception {
		// A category with no stickers is added before the screen opens, so it appears in the
		// category strip.
		EmojiDataSource.getInstance().ensureCategory("crazy-emoji-emojis-empty", "Empty");
		StaticPicActivity act = open(photo(true));
		ViewGroup cates = (ViewGroup) act.findViewById(R.id.camera_hscrool_ll_cateitems);
		for (int i = 0; i < cates.getChildCount(); i++) {
			if (((CategoryItem) cates.getChildAt(i)).getCategorySlug().equals("crazy-emoji-emojis-empty"))
				cates.getChildAt(i).performClick();
		}
		act.findViewById(R.id.preview_btn_shutter).performClick();
		Intent share = nextStarted(act);
		assertNotNull(share);
		// With no sticker the picture alone is saved, as a single frame.
		assertSavedGif(share, 1);
	}

	@Test
	public void photoWithoutFaceShowsNoFaceAlert() throws Exception {
		StaticPicActivity act = open(photo(false));
		View alert = act.findViewById(R.id.camera_alter_noface_rl);
		// Up to 100 polls of a 100 ms sleep plus 100 ms looper time, until the no-face alert
		// shows.
		for (int i = 0; i < 100 && alert.getVisibility() != View.VISIBLE; i++) {
			Thread.sleep(100);
			idle(100);
		}
		assertEquals(View.VISIBLE, alert.getVisibility());
		assertTrue(stickers(act.mDetectView).isEmpty());
	}

	@Test
	public void pricedStickerLocksShutterUntilUnlocked() throws Exception {
		// 60 diamonds cover the 50-diamond glasses and leave 10 after the unlock.
		mConfig.setDiamondAccount(60);
		StaticPicActivity act = open(photo(true));
		ViewGroup cates = (ViewGroup) act.findViewById(R.id.camera_hscrool_ll_cateitems);
		assertEquals(1, cates.getChildCount());
		assertEquals(View.VISIBLE, cates.getChildAt(0).findViewById(R.id.camera_cate_item_img).getVisibility());
		ViewGroup strip = (ViewGroup) act.findViewById(R.id.camera_hscrool_ll_facialitems);
		assertEquals(3, strip.getChildCount());
		// Index 2 of the three-entry strip is the glasses, checked by its price of 50.
		EmojiItem glasses = (EmojiItem) strip.getChildAt(2);
		assertEquals(50, glasses.getPrice());
		glasses.performClick();

		// With a locked sticker the shutter opens UnlockDialog instead of recording, so
		// mRecorderExpand stays null.
		act.findViewById(R.id.preview_btn_shutter).performClick();
		Dialog dlg = ShadowDialog.getLatestDialog();
		assertTrue(dlg instanceof UnlockDialog);
		assertNull(mConfig.mRecorderExpand);

		// Unlocking spends the price, 60 - 50 = 10, and sets the sticker's price to 0. The next
		// shutter press then creates a recorder.
		dlg.findViewById(R.id.unlock_btn_unlock).performClick();
		idle(100);
		assertEquals(10, mConfig.getDiamondAccount());
		assertEquals(0, glasses.getPrice());
		act.findViewById(R.id.preview_btn_shutter).performClick();
		assertNotNull(mConfig.mRecorderExpand);
		act.finish();
	}

	@Test
	public void staticPreviewSavesRecordedFramesAsGif() throws Exception {
		// Records two frames at a 300x300 size by hand. The listener stops recording once the
		// count reaches 2, and join is given at most 20000 ms.
		final MovieMakerExpand rec = new MovieMakerExpand(mConfig.appContext);
		rec.setDisplaySize(300, 300);
		rec.setVisibleSize(300, 300);
		rec.setMaxFrame(2);
		rec.setNumRefreshListener(new NumRefreshListener() {
			public void OnNumRefresh(int num) {
				if (num >= 2)
					rec.stopRecord();
			}
		});
		rec.startRecord();
		Bitmap bmp = BitmapFactory.decodeFile(photo(true));
		rec.addFrameAsync(bmp, null);
		rec.addFrameAsync(bmp, null);
		rec.join(20000);
		// The recorder is placed in AppConfig before the preview is built. The test later expects
		// it to be cleared.
		mConfig.mRecorderExpand = rec;

		Intent it = new Intent().putExtra("filePath", photo(true)).putExtra("view_w", 240).putExtra("view_h", 180);
		StaticPreviewActivity act = Robolectric.buildActivity(StaticPreviewActivity.class, it).setup().get();
		idle(200);
		assertNotNull(((ImageView) act.findViewById(R.id.preview_imageview)).getDrawable());

		act.findViewById(R.id.preview_imageview_ok).performClick();
		Intent share = nextStarted(act);
		assertNotNull(share);
		assertSavedGif(share, 2);
		idle(100);
		// The preview must finish itself after handing off to the share screen.
		assertTrue(act.isFinishing());
		assertNull(mConfig.mRecorderExpand);
	}

	private static void hatAnim(String json) throws Exception {
		// Overwrites the hat's anim.json, which setUp's launch unpacked. It must run before open
		// so the screen reads the changed file.
		FileOutputStream out = new FileOutputStream(AppConfig.RES_PATH + "/emoji/hat/anim.json");
		out.write(json.getBytes("UTF-8"));
		out.close();
	}

	@Test
	public void stickerFrameMissingFromPackIsSkipped() throws Exception {
		// the hat's second frame names a file the pack lacks
		hatAnim("[{\"ref\":\"face_center_top\",\"pivotX\":0.5,\"pivotY\":1.0,\"image\":[\"0.png\",\"2.png\"]}]");
		StaticPicActivity act = open(photo(true));
		View dv = act.mDetectView;
		for (int i = 0; i < 100 && stickers(dv).isEmpty(); i++) {
			Thread.sleep(100);
			idle(200);
		}
		// the 200 ms ticks alternate between the frame that is there and the one that is not
		int shown = 0;
		// Four ticks of 200 ms with at most one frame drawn per tick. With half of them skipped
		// the total is 2, and a missing frame that drew anything would raise it.
		for (int i = 0; i < 4; i++) {
			idle(200);
			shown += stickers(dv).size();
		}
		assertEquals(2, shown);
	}

	@Test
	public void stickerWithBrokenLayerLeavesScreenUsable() throws Exception {
		// the hat's second layer lacks its pivot
		hatAnim("[{\"ref\":\"face_center_top\",\"pivotX\":0.5,\"pivotY\":1.0,\"image\":[\"0.png\"]},{\"ref\":\"face\",\"image\":[\"0.png\"]}]");
		StaticPicActivity act = open(photo(true));
		ViewGroup strip = (ViewGroup) act.findViewById(R.id.camera_hscrool_ll_facialitems);
		// The hat (child 1) stays selected even though one of its layers is unusable, and nothing
		// is drawn for it.
		assertTrue(strip.getChildAt(1).isSelected());
		assertTrue(stickers(act.mDetectView).isEmpty());
	}

	@Test
	public void bitmapDumpToMissingFolderIsOnlyPrinted() {
		// A relative name under a folder that doesn't exist must not throw and must leave no file.
		MovieMakerExpand.saveMyBitmap("missing/frame", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
		assertFalse(new File("/sdcard/missing/frame.png").exists());
	}
}
