/*
 * Robolectric tests that drive a whole take on the camera screen. setUp registers a shadow back
 * camera with chosen preview sizes, focus and flash modes. Each test opens the activity, gives it
 * a preview surface, pushes NV21 frames through the preview callback and replays shutter touches,
 * clicks and lifecycle steps. The checks read the shared AppConfig singleton (recorder, frame
 * counts, diamonds, camera id), the TEMP directory of frame files, started intents and the GIF
 * registered in the media store. Detection and recording finish outside the main looper, so the
 * helpers mix real sleeps with looper idling and give up after a bounded number of rounds before
 * asserting.
 */
package com.melnetor.hz.amusedface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.melnetor.emoji.CategoryItem;
import com.melnetor.emoji.EmojiDataSource;
import com.melnetor.emoji.EmojiAdapter;
import com.melnetor.emoji.EmojiItem;
import com.melnetor.util.StorageUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {
	/**
	 * 800x600 is one of the three offered preview sizes; the tests expect it to be chosen, and
	 * feedFace sizes its frames from it.
	 */
	private static final int W = 800, H = 600;
	private AppConfig mConfig;

	@Before
	public void setUp() throws Exception {
		// The host is prepared before camera 0 is registered and AppConfig is read, and launch
		// must return non-null before any test runs.
		TestHost.prepare();
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
		mConfig = AppConfig.getInstance();
		assertNotNull(TestHost.launch());
	}

	/**
	 * Registers info for the camera id with orientation 90, then opens the camera once only to set
	 * its supported parameters, releasing it so the activity can open it.
	 */
	private static void addCamera(int id, int facing) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		info.orientation = 90;
		ShadowCamera.addCameraInfo(id, info);
		// a device's camera: no 640x480 preview, continuous focus, torch
		Camera c = Camera.open(id);
		Camera.Parameters params = c.getParameters();
		// The list starts empty, so only the three sizes added below are offered.
		shadowOf(params).initSupportedPreviewSizes();
		shadowOf(params).addSupportedPreviewSize(1280, 720);
		shadowOf(params).addSupportedPreviewSize(W, H);
		shadowOf(params).addSupportedPreviewSize(320, 240);
		shadowOf(params).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_AUTO,
				Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
		shadowOf(params).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
		// The flash starts off, so the first flash click in the switch test must give torch.
		params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
		c.release();
	}

	/** Opens the camera screen the way the system does: layout, then the preview surface. */
	private static CameraActivity open(ActivityController<CameraActivity> ctl) {
		CameraActivity a = ctl.setup().get();
		// The viewfinder panel's child 0 is the preview SurfaceView and child 1 is the detection
		// overlay read by the tests.
		SurfaceView sv = (SurfaceView) ((ViewGroup) a.findViewById(R.id.camera_panel_viewfinder)).getChildAt(0);
		// Signals surfaceChanged at 320x426 as the system would after layout; idle then runs
		// whatever the activity posted in response, such as starting the preview.
		shadowOf(sv).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.OPAQUE, 320, 426);
		idle();
		return a;
	}

	private static CameraActivity open() {
		return open(Robolectric.buildActivity(CameraActivity.class));
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A dark preview frame with a skin-toned square in the middle, fed until detection has taken it. */
	private static void feedFace(CameraActivity a) throws Exception {
		// NV21 is a full Y plane followed by interleaved V/U at half resolution in both
		// directions: 800*600 + 800*600/2 = 720000 bytes.
		byte[] nv21 = new byte[W * H * 3 / 2];
		for (int y = 0; y < H; y++) {
			for (int x = 0; x < W; x++) {
				// The bright square covers x 281 to 519 and y 181 to 419, about 240 pixels each
				// way around the centre (400,300).
				boolean skin = Math.abs(x - W / 2) < 120 && Math.abs(y - H / 2) < 120;
				nv21[y * W + x] = (byte) (skin ? 160 : 30);
				// Each 2x2 block shares one V,U pair at chroma row y/2 and even column x & ~1; for
				// x=401, y=301 that is 480000 + 150*800 + 400 = 600400.
				int uv = W * H + (y / 2) * W + (x & ~1);
				nv21[uv] = (byte) (skin ? 150 : 128); // V
				nv21[uv + 1] = (byte) (skin ? 110 : 128); // U
			}
		}
		ShadowCamera cam = shadowOf(a.mCameraDevice);
		// A frame counts as processed once the activity adds another callback buffer to the
		// camera, so the count before the call is the baseline; polling uses real time because
		// that happens off the main looper.
		int queued = cam.getAddedCallbackBuffers().size();
		cam.invokePreviewCallback(nv21);
		for (int i = 0; i < 200 && cam.getAddedCallbackBuffers().size() == queued; i++) {
			Thread.sleep(50);
		}
		assertTrue("frame not detected", cam.getAddedCallbackBuffers().size() > queued);
		// Runs the overlay redraw posted after detection, so drawn() sees the new state.
		idle();
	}

	private static String drawn(View v) {
		Canvas c = new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888));
		v.draw(c);
		// visualize turns the canvas's recorded draw calls into text; "Bitmap transformed" in it
		// shows that a sticker bitmap was drawn.
		return ShadowCanvas.visualize(c);
	}

	private static void touchShutter(CameraActivity a, int action) {
		// The event lands at (5,5) inside the shutter; a down starts a take and an up ends it, and
		// idle runs what the press posts.
		a.findViewById(R.id.camera_btn_shutter).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 5, 5, 0));
		idle();
	}

	/** Lets the 200 ms recording ticks run until want frames are written to TEMP (or ~20 s pass). */
	private void record(CameraActivity a, int want) throws Exception {
		// Frame files are counted in the app-private TEMP directory; each round advances looper
		// time by 200 ms for one tick and sleeps 50 ms of real time for work done off the looper.
		File temp = a.getDir("TEMP", Context.MODE_PRIVATE);
		for (int i = 0; i < 200 && temp.list().length < want; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			Thread.sleep(50);
		}
		assertTrue(temp.list().length >= want);
	}

	/**
	 * Polls up to 200 times with 100 ms sleeps, because the start follows work done off the main
	 * looper; fails if nothing was started.
	 */
	private static Intent waitStarted(android.app.Activity a) throws Exception {
		Intent next = null;
		for (int i = 0; i < 200 && next == null; i++) {
			idle();
			next = shadowOf(a).getNextStartedActivity();
			if (next == null) {
				Thread.sleep(100);
			}
		}
		assertNotNull(next);
		return next;
	}

	/** The sticker tiles follow the "+" entry in database order: hat (free), glasses (priced). */
	private static EmojiItem sticker(CameraActivity a, int index) {
		// Child 0 of the sticker strip is the "+" entry, so sticker index 0 is child 1.
		return (EmojiItem) ((ViewGroup) a.findViewById(R.id.camera_hscrool_ll_facialitems)).getChildAt(1 + index);
	}

	@Test
	public void tenFramesWithFreeStickerSaveGifToMediaStoreAndOpenShare() throws Exception {
		CameraActivity a = open();
		// previewWidth 800 shows that 800x600 was picked over 1280x720 and 320x240.
		assertEquals(W, mConfig.previewWidth);
		assertTrue(shadowOf(a.mCameraDevice).isPreviewing());
		assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, a.mCameraDevice.getParameters().getFocusMode());
		// first run of this version: the help overlay shows and a tap hides it
		View help = a.findViewById(R.id.help_rl);
		assertEquals(View.VISIBLE, help.getVisibility());
		help.performClick();
		assertEquals(View.GONE, help.getVisibility());

		EmojiItem hat = sticker(a, 0);
		hat.performClick();
		assertTrue(hat.isSelected());
		assertEquals(0, hat.getPrice());
		View detectView = ((ViewGroup) a.findViewById(R.id.camera_panel_viewfinder)).getChildAt(1);
		// the sticker is drawn only over a detected face
		assertFalse(drawn(detectView).contains("Bitmap transformed"));
		// Only after a detected face does the overlay draw the sticker.
		feedFace(a);
		assertTrue(drawn(detectView).contains("Bitmap transformed"));
		// The shutter is held without an up; the take ends by itself at ten frames and then starts
		// the preview, as the exact count of 10 below shows.
		touchShutter(a, MotionEvent.ACTION_DOWN);
		record(a, 10);
		Intent preview = waitStarted(a);
		assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
		assertEquals(10, mConfig.mRecorder.getFrameCount());
		assertEquals(hat.getName(), mConfig.mEmojiTitle);
		// Frame 0 gives the expected GIF height: width scaled to 240 and height = frameHeight *
		// 240 / frameWidth, e.g. 600*240/800 = 180 for an 800x600 frame.
		Bitmap frame = mConfig.mRecorder.getFrame(0);

		PreviewActivity p = Robolectric.buildActivity(PreviewActivity.class, preview).setup().get();
		assertNotNull(((ImageView) p.findViewById(R.id.preview_imageview)).getDrawable());
		p.findViewById(R.id.preview_imageview_ok).performClick();
		Intent share = waitStarted(p);
		assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
		String path = share.getStringExtra("gifFilePath");
		// The GIF is written directly into StorageUtil.DIRECTORY, not into a subfolder.
		assertEquals(StorageUtil.DIRECTORY, new File(path).getParent());
		assertTrue(path.endsWith(".gif"));
		Bitmap gif = BitmapFactory.decodeFile(path);
		assertEquals(240, gif.getWidth());
		assertEquals(frame.getHeight() * 240 / frame.getWidth(), gif.getHeight());

		// The share intent's data URI is a media store row; its file path, bucket and title must
		// equal the GIF path, the album name and the sticker's name.
		Cursor c = p.getContentResolver().query(share.getData(), new String[] { "_data", "bucket_display_name", "title" },
				null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals(path, c.getString(0));
		assertEquals("CrazyEmoji", c.getString(1));
		assertEquals(hat.getName(), c.getString(2));
		c.close();
		// the preview is done with the take: recorder and its frames are gone
		assertTrue(p.isFinishing());
		assertNull(mConfig.mRecorder);
		assertEquals(0, p.getDir("TEMP", Context.MODE_PRIVATE).list().length);
	}

	@Test
	public void pricedStickerBlocksShutterUntilUnlockedAndTooFewDiamondsOfferEarn() throws Exception {
		ActivityController<CameraActivity> ctl = Robolectric.buildActivity(CameraActivity.class);
		CameraActivity a = open(ctl);
		// 10 diamonds are fewer than the glasses' price of 50, so the dialog hides its unlock
		// button and offers only earning.
		mConfig.setDiamondAccount(10);
		sticker(a, 1).performClick();
		touchShutter(a, MotionEvent.ACTION_DOWN);
		// A press with a locked priced sticker creates no recorder and shows the unlock dialog
		// instead.
		assertNull(mConfig.mRecorder);
		UnlockDialog dlg = (UnlockDialog) ShadowDialog.getLatestDialog();
		assertTrue(dlg.isShowing());
		assertEquals(View.GONE, dlg.findViewById(R.id.unlock_btn_unlock).getVisibility());
		dlg.findViewById(R.id.unlock_btn_earn).performClick();
		assertEquals(DiamondActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertFalse(dlg.isShowing());

		// back from earning with enough diamonds; the sticker is still selected and locked
		ctl.pause().resume();
		idle();
		// 70 - 50 leaves the 20 diamonds checked after unlocking.
		mConfig.setDiamondAccount(70);
		EmojiItem glasses = sticker(a, 1);
		assertEquals(50, glasses.getPrice());
		// A long click on a tile opens the unlock dialog directly; with enough diamonds the earn
		// button is hidden.
		glasses.performLongClick();
		dlg = (UnlockDialog) ShadowDialog.getLatestDialog();
		assertEquals(View.GONE, dlg.findViewById(R.id.unlock_btn_earn).getVisibility());
		dlg.findViewById(R.id.unlock_btn_unlock).performClick();
		idle();
		assertEquals(20, mConfig.getDiamondAccount());
		assertEquals(0, glasses.getPrice());
		// A newly built EmojiItem for the same path also reads price 0, so the unlock is stored
		// and not only held in the tile.
		assertEquals(0, new EmojiItem(a, AppConfig.RES_PATH + "/emoji/glasses").getPrice());
		touchShutter(a, MotionEvent.ACTION_DOWN);
		assertNotNull(mConfig.mRecorder);
		// Releasing the shutter ends the take that the press started.
		touchShutter(a, MotionEvent.ACTION_UP);
	}

	@Test
	public void cancelRemovesTemporaryFrames() throws Exception {
		CameraActivity a = open();
		feedFace(a);
		File temp = a.getDir("TEMP", Context.MODE_PRIVATE);
		// cancel on the camera screen during a take
		touchShutter(a, MotionEvent.ACTION_DOWN);
		record(a, 2);
		touchShutter(a, MotionEvent.ACTION_UP);
		// After an up, OK appears to finish the take; cancel must drop the recorder, delete every
		// frame file and hide OK again.
		assertEquals(View.VISIBLE, a.findViewById(R.id.camera_btn_ok).getVisibility());
		a.findViewById(R.id.camera_btn_cancel).performClick();
		assertNull(mConfig.mRecorder);
		assertEquals(0, temp.list().length);
		assertEquals(View.GONE, a.findViewById(R.id.camera_btn_ok).getVisibility());

		// cancel on the preview of a take ended with OK
		touchShutter(a, MotionEvent.ACTION_DOWN);
		record(a, 2);
		touchShutter(a, MotionEvent.ACTION_UP);
		a.findViewById(R.id.camera_btn_ok).performClick();
		// The OK click starts the preview before returning, so no polling is needed here.
		Intent preview = shadowOf(a).getNextStartedActivity();
		PreviewActivity p = Robolectric.buildActivity(PreviewActivity.class, preview).setup().get();
		p.findViewById(R.id.preview_imageview_cancel).performClick();
		assertTrue(p.isFinishing());
		assertNull(mConfig.mRecorder);
		assertEquals(0, temp.list().length);
	}

	@Test
	public void leavingWhileShutterHeldStopsRecordingUntilPressedAgain() throws Exception {
		ActivityController<CameraActivity> ctl = Robolectric.buildActivity(CameraActivity.class);
		CameraActivity a = open(ctl);
		feedFace(a);
		touchShutter(a, MotionEvent.ACTION_DOWN);
		record(a, 2);
		// the home key while the shutter is still held
		ctl.pause();
		// mFrameNumUI counts recorded frames; while paused, a full second (five 200 ms ticks) must
		// add none.
		int frames = mConfig.mFrameNumUI;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(frames, mConfig.mFrameNumUI);

		ctl.resume();
		idle();
		// Recording resumes only on a new press; 400 ms is two ticks, so at least one new frame is
		// expected.
		touchShutter(a, MotionEvent.ACTION_DOWN);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertTrue(mConfig.mFrameNumUI > frames);
		touchShutter(a, MotionEvent.ACTION_UP);
	}

	@Test
	public void emptyCategoryDropsStickerAndShutterRecordsWithoutOne() throws Exception {
		// The category has no stickers and is added before opening, so its tile is already in the
		// category strip.
		EmojiDataSource.getInstance().ensureCategory("empty", "Empty");
		CameraActivity a = open();
		EmojiItem hat = sticker(a, 0);
		hat.performClick();
		ViewGroup cates = (ViewGroup) a.findViewById(R.id.camera_hscrool_ll_cateitems);
		for (int i = 0; i < cates.getChildCount(); i++) {
			// Tiles are matched by slug; choosing the empty category must clear the selected
			// sticker.
			if ("empty".equals(((CategoryItem) cates.getChildAt(i)).getCategorySlug())) {
				cates.getChildAt(i).performClick();
			}
		}
		assertFalse(hat.isSelected());
		feedFace(a);
		touchShutter(a, MotionEvent.ACTION_DOWN);
		record(a, 2);
		touchShutter(a, MotionEvent.ACTION_UP);
		// With no sticker the take has no title, but frames are still recorded.
		assertNull(mConfig.mEmojiTitle);
		assertTrue(mConfig.mRecorder.getFrameCount() >= 2);
	}

	/** Another holder of the camera, as an admin's policy makes it: every open fails. */
	private static Context disableCamera() {
		Context app = RuntimeEnvironment.getApplication();
		DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
		// The admin is made active first, since the camera is disabled on behalf of an active
		// admin.
		ComponentName admin = new ComponentName(app, "Admin");
		shadowOf(dpm).setActiveAdmin(admin);
		dpm.setCameraDisabled(admin, true);
		return app;
	}

	@Test
	public void cameraOpenFailureShowsMessageAndCloses() throws Exception {
		Context app = disableCamera();
		CameraActivity a = Robolectric.buildActivity(CameraActivity.class).setup().get();
		// Waits in real time, up to 100 rounds of 50 ms, for the failed open to finish the
		// activity, then idles so the posted toast is shown.
		for (int i = 0; i < 100 && !a.isFinishing(); i++) {
			Thread.sleep(50);
		}
		idle();
		assertTrue(a.isFinishing());
		assertEquals(app.getString(R.string.camera_start_failed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cameraReopenFailureOnResumeShowsMessageAndCloses() throws Exception {
		ActivityController<CameraActivity> ctl = Robolectric.buildActivity(CameraActivity.class);
		CameraActivity a = open(ctl);
		// The camera is disabled only after the first open, so the failure happens when resume
		// opens it again.
		ctl.pause();
		Context app = disableCamera();
		ctl.resume();
		idle();
		assertTrue(a.isFinishing());
		assertEquals(app.getString(R.string.camera_start_failed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void switchReopensOtherCameraAndFlashTogglesTorch() throws Exception {
		addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
		// cameraId is set to 0 because the switch is expected to move it to 1.
		mConfig.cameraId = 0;
		CameraActivity a = open();
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		View flash = a.findViewById(R.id.camera_btn_flash);
		assertEquals(View.VISIBLE, flash.getVisibility());
		// Each click toggles the flash mode between torch and off, and the parameters read back
		// from the device show the result.
		flash.performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, a.mCameraDevice.getParameters().getFlashMode());
		flash.performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, a.mCameraDevice.getParameters().getFlashMode());

		View switchBtn = a.findViewById(R.id.camera_btn_frontback);
		assertEquals(View.VISIBLE, switchBtn.getVisibility());
		// Switching finishes this screen, stores the other camera id in AppConfig and starts the
		// screen again with INTENT_EXTRA_REMAIN_TEMPCONFIG; opening that intent must open camera
		// 1.
		switchBtn.performClick();
		assertTrue(a.isFinishing());
		Intent next = shadowOf(a).getNextStartedActivity();
		assertTrue(next.getBooleanExtra(CameraActivity.INTENT_EXTRA_REMAIN_TEMPCONFIG, false));
		assertEquals(1, mConfig.cameraId);
		open(Robolectric.buildActivity(CameraActivity.class, next));
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
	}

	@Test
	public void stickerListingTodayShowsItsSpecialThumbnail() throws Exception {
		// the hat lists today's date and has a 30x10 special thumbnail beside its square one
		String hat = AppConfig.RES_PATH + "/emoji/hat/";
		// The hat's string.json is rewritten with its default name and m_ThumbDate holding today
		// in MM-dd form, so the special thumbnail applies when the strip is built.
		FileOutputStream out = new FileOutputStream(hat + "string.json");
		out.write(("{\"default\":\"Hat\",\"m_ThumbDate\":[\"" + new SimpleDateFormat("MM-dd").format(new Date()) + "\"]}").getBytes("UTF-8"));
		out.close();
		out = new FileOutputStream(hat + "thumb2.png");
		// A 30x10 image has a 3:1 ratio, checked below as width equal to three times height.
		Bitmap.createBitmap(30, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();

		CameraActivity a = open();
		Bitmap shown = ((BitmapDrawable) ((ImageView) sticker(a, 0).findViewById(R.id.editor_frame_img)).getDrawable()).getBitmap();
		assertEquals(3 * shown.getHeight(), shown.getWidth());
		// asked for the square one first, the adapter still gives the special one its own image
		EmojiAdapter adp = new EmojiAdapter(a, mConfig.mCategorySlug);
		// The square thumbnail is requested before the special one for the same index, so the
		// special request must not come back with the square image.
		Bitmap square = adp.getThumbnail(0, false);
		Bitmap special = adp.getThumbnail(0, true);
		assertEquals(square.getHeight(), square.getWidth());
		assertEquals(3 * special.getHeight(), special.getWidth());
	}
}
