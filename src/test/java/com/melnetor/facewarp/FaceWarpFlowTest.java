package com.melnetor.facewarp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.melnetor.hz.amusedface.AppConfig;
import com.melnetor.hz.amusedface.R;
import com.melnetor.hz.amusedface.ShareActivity;
import com.melnetor.hz.amusedface.TestHost;
import com.melnetor.stub.ShadowPixelCanvas;
import com.melnetor.util.StorageUtil;

import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The face warp flow: camera capture, object morph, frame and GIF. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPixelCanvas.class)
public class FaceWarpFlowTest {
	static final int SKIN = Color.rgb(191, 145, 120);
	static final double[] OUTLINE = { 137, 386, 145, 437, 159, 482, 190, 523, 245, 545, 296, 523, 324, 483, 336, 437,
			345, 383, 291, 381, 192, 381, 242, 435, 243, 480, 202, 475, 279, 475 };

	@Before
	public void setUp() throws Exception {
		TestHost.prepare();
		ShadowChoreographer.setPaused(true);
		new File(StorageUtil.DIRECTORY).mkdirs();
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
		AppConfig.getInstance().cameraId = 0;
	}

	public static void addCamera(int id, int facing) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		info.orientation = 90;
		ShadowCamera.addCameraInfo(id, info);
	}

	/** An NV21 preview frame of one colour. */
	public static byte[] frame(int y, int u, int v) {
		byte[] nv21 = new byte[640 * 480 * 3 / 2];
		for (int i = 0; i < nv21.length; i++) {
			nv21[i] = (byte) (i < 640 * 480 ? y : (i % 2 == 0 ? v : u));
		}
		return nv21;
	}

	/** Runs the main looper a little (frames included) and gives worker threads time. */
	public static void pause() throws InterruptedException {
		tick(20);
		Thread.sleep(20);
	}

	/** Moves the clock on in small steps (one long idleFor can leave frames and messages behind). */
	public static void tick(int ms) {
		for (int t = 0; t < ms; t += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(50, ms - t)));
		}
	}

	public static Intent waitStarted(Activity a) throws InterruptedException {
		for (int i = 0; i < 800 && shadowOf(a).peekNextStartedActivity() == null; i++) {
			pause();
		}
		return shadowOf(a).getNextStartedActivity();
	}

	public static void waitJob() throws InterruptedException {
		for (int i = 0; i < 800 && ShadowDialog.getLatestDialog().isShowing(); i++) {
			pause();
		}
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/** The frame count and width of a GIF file. */
	/** Waits for the share screen that the frame screen starts; its GIF has 14 frames, 240 wide, and a media Uri. */
	public static Intent assertSharesGifOf14Frames(Activity a) throws Exception {
		Intent share = waitStarted(a);
		assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
		int[] gif = gifFrames(new File(share.getStringExtra("gifFilePath")));
		assertEquals(14, gif[0]);
		assertEquals(240, gif[1]);
		assertNotNull(share.getData());
		return share;
	}

	public static int[] gifFrames(File gif) throws Exception {
		ImageInputStream s = ImageIO.createImageInputStream(gif);
		ImageReader r = ImageIO.getImageReadersByFormatName("gif").next();
		r.setInput(s);
		int[] res = { r.getNumImages(true), r.getWidth(0) };
		s.close();
		return res;
	}

	static int centre(ImageView v) {
		Bitmap b = ((BitmapDrawable) v.getDrawable()).getBitmap();
		return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
	}

	static FaceWarpOriginalActivity openCamera() {
		return openCamera(Robolectric.buildActivity(FaceWarpOriginalActivity.class));
	}

	static FaceWarpOriginalActivity openCamera(ActivityController<FaceWarpOriginalActivity> c) {
		FaceWarpOriginalActivity a = c.setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		SurfaceView sv = (SurfaceView) ((ViewGroup) a.findViewById(R.id.view_rl)).getChildAt(0);
		shadowOf(sv).getFakeSurfaceHolder().emitSurfaceChanged(0, 480, 640);
		return a;
	}

	static FaceWarpObjectiveActivity openObjective() throws InterruptedException {
		Bitmap photo = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
		photo.eraseColor(SKIN);
		AppConfig.getInstance().setFaceWarpBmp(photo);
		Intent in = new Intent(RuntimeEnvironment.getApplication(), FaceWarpObjectiveActivity.class);
		in.putExtra("makeDuff", new WarpXYUntil(RuntimeEnvironment.getApplication()).getCalpackOrgIndex(OUTLINE));
		FaceWarpObjectiveActivity a = Robolectric.buildActivity(FaceWarpObjectiveActivity.class, in).setup().get();
		waitJob();
		return a;
	}

	@Test
	public void capturedFaceReachesObjectiveWith46Marks() throws Exception {
		FaceWarpOriginalActivity a = openCamera();
		assertTrue(shadowOf(a.mCameraDevice).isPreviewing());
		a.findViewById(R.id.next_btn).performClick();
		shadowOf(a.mCameraDevice).invokePreviewCallback(frame(150, 110, 150));

		Intent next = waitStarted(a);
		assertEquals(FaceWarpObjectiveActivity.class.getName(), next.getComponent().getClassName());
		double[] marks = next.getDoubleArrayExtra("makeDuff");
		assertEquals(46, marks.length);
		Bitmap photo = AppConfig.getInstance().getFaceWarpBmp();
		assertEquals(480, photo.getWidth());
		assertEquals(640, photo.getHeight());
		for (int i = 0; i < 30; i += 2) {
			assertTrue(marks[i] > 0 && marks[i] < 480 && marks[i + 1] > 0 && marks[i + 1] < 640);
		}
		assertColor(SKIN, photo.getPixel(240, 320), 0x030303);
	}

	@Test
	public void frameWithoutFaceShowsNofaceAlterAndRestartsPreview() throws Exception {
		FaceWarpOriginalActivity a = openCamera();
		a.findViewById(R.id.next_btn).performClick();
		shadowOf(a.mCameraDevice).invokePreviewCallback(frame(128, 128, 128));
		assertFalse(shadowOf(a.mCameraDevice).isPreviewing());

		String alter = a.getString(R.string.noface_alter);
		for (int i = 0; i < 800 && !alter.equals(ShadowToast.getTextOfLatestToast()); i++) {
			pause();
		}
		assertEquals(alter, ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(a.mCameraDevice).isPreviewing());
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void flashTogglesTorchAndSwitchReopensWithOtherCamera() {
		addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
		FaceWarpOriginalActivity a = openCamera();
		Camera.Parameters p = a.mCameraDevice.getParameters();
		shadowOf(p).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
		p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
		a.mCameraDevice.setParameters(p);

		ImageView flash = (ImageView) a.findViewById(R.id.warp_flash);
		assertEquals(View.VISIBLE, flash.getVisibility());
		flash.performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, a.mCameraDevice.getParameters().getFlashMode());
		assertEquals(R.drawable.camera_flash_on, shadowOf(flash.getDrawable()).getCreatedFromResId());
		flash.performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, a.mCameraDevice.getParameters().getFlashMode());

		a.findViewById(R.id.warp_switch).performClick();
		assertEquals(1, AppConfig.getInstance().cameraId);
		assertTrue(a.isFinishing());
		assertEquals(FaceWarpOriginalActivity.class.getName(),
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void flashOnABackCameraWithoutFlashChangesNothing() {
		FaceWarpOriginalActivity a = openCamera();
		// as on a camera without a flash unit: neither a flash mode nor a list of them
		Camera.Parameters p = a.mCameraDevice.getParameters();
		p.remove("flash-mode-values");
		p.remove("flash-mode");
		a.mCameraDevice.setParameters(p);
		a.findViewById(R.id.warp_flash).performClick();
		assertNull(a.mCameraDevice.getParameters().getFlashMode());
		assertTrue(shadowOf(a.mCameraDevice).isPreviewing());
	}

	@Test
	public void leavingWhileNoFaceIsFoundRestartsPreviewOnReturn() throws Exception {
		ActivityController<FaceWarpOriginalActivity> c = Robolectric.buildActivity(FaceWarpOriginalActivity.class);
		FaceWarpOriginalActivity a = openCamera(c);
		a.findViewById(R.id.next_btn).performClick();
		shadowOf(a.mCameraDevice).invokePreviewCallback(frame(128, 128, 128));
		c.pause();

		String alter = a.getString(R.string.noface_alter);
		for (int i = 0; i < 800 && !alter.equals(ShadowToast.getTextOfLatestToast()); i++) {
			pause();
		}
		assertEquals(alter, ShadowToast.getTextOfLatestToast());
		assertNull(a.mCameraDevice);
		c.resume();
		assertTrue(shadowOf(a.mCameraDevice).isPreviewing());
	}

	/** Turns the camera off or on through device policy, so that opening it fails or works. */
	public static void disableCamera(boolean disabled) {
		Context app = RuntimeEnvironment.getApplication();
		DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
		ComponentName admin = new ComponentName(app, FaceWarpOriginalActivity.class);
		shadowOf(dpm).setActiveAdmin(admin);
		dpm.setCameraDisabled(admin, disabled);
	}

	/** Waits for the camera-failure notice and checks that the screen closes. */
	public static void assertCameraFailureNotice(Activity a) throws InterruptedException {
		for (int i = 0; i < 800 && ShadowToast.getTextOfLatestToast() == null; i++) {
			pause();
		}
		assertEquals(a.getString(R.string.camera_start_failed), ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
		disableCamera(false);
	}

	@Test
	public void cameraThatCannotOpenShowsNoticeAndCloses() throws Exception {
		disableCamera(true);
		assertCameraFailureNotice(Robolectric.buildActivity(FaceWarpOriginalActivity.class).setup().get());
	}

	@Test
	public void cameraTakenWhileAwayShowsNoticeOnReturn() throws Exception {
		ActivityController<FaceWarpOriginalActivity> c = Robolectric.buildActivity(FaceWarpOriginalActivity.class);
		FaceWarpOriginalActivity a = openCamera(c);
		c.pause();
		disableCamera(true);
		c.resume();
		assertCameraFailureNotice(a);
	}

	@Test
	public void objectiveWithoutMarksFinishesWithoutStartingTheWarp() {
		AppConfig.getInstance().setFaceWarpBmp(Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888));
		FaceWarpObjectiveActivity a = Robolectric.buildActivity(FaceWarpObjectiveActivity.class).setup().get();
		assertTrue(a.isFinishing());
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void choosingAnObjectPlaysMorphFromPhotoToObject() throws Exception {
		FaceWarpObjectiveActivity a = openObjective();
		LinearLayout strip = (LinearLayout) a.findViewById(R.id.obj_thumb_list);
		assertEquals(2, strip.getChildCount());
		strip.getChildAt(1).findViewById(R.id.laod_fl).performClick();
		waitJob();

		ImageView shown = (ImageView) a.findViewById(R.id.load_image);
		int object = Color.rgb(0x28, 0xA0, 0x3C);
		boolean photo = false, obj = false, between = false;
		for (int i = 0; i < 28; i++) {
			tick(200);
			int c = centre(shown);
			photo |= close(SKIN, c, 0x030303);
			obj |= close(object, c, 0x080808);
			between |= !close(SKIN, c, 0x101010) && !close(object, c, 0x101010);
		}
		assertTrue(photo && obj && between);
	}

	@Test
	public void choosingFrameAndNextSavesGifOf14FramesForShare() throws Exception {
		FaceWarpObjectiveActivity obj = openObjective();
		obj.findViewById(R.id.warp_next).performClick();
		Intent in = shadowOf(obj).getNextStartedActivity();
		assertEquals(0, in.getIntExtra("clapack_index", -1));
		FaceWarpFrameActivity a = Robolectric.buildActivity(FaceWarpFrameActivity.class, in).setup().get();
		waitJob();
		((LinearLayout) a.findViewById(R.id.frame_thumb_list)).getChildAt(1).findViewById(R.id.laod_fl).performClick();
		a.findViewById(R.id.warp_next).performClick();

		Intent share = assertSharesGifOf14Frames(a);
		Cursor c = a.getContentResolver().query(share.getData(), new String[] { MediaStore.Images.Media.TITLE }, null,
				null, null);
		assertTrue(c.moveToFirst());
		assertEquals(a.getString(R.string.clapakc_details, a.getString(R.string.clapack_obj0)), c.getString(0));
		c.close();
	}

	@Test
	public void frameScreenWhoseObjectFailsToLoadSavesNothing() throws Exception {
		try (TestHost.Crashes crashes = new TestHost.Crashes()) {
			Intent in = new Intent(RuntimeEnvironment.getApplication(), FaceWarpFrameActivity.class);
			// no object 2 is bundled: neither its image nor its config loads
			in.putExtra("clapack_index", 2);
			FaceWarpFrameActivity a = Robolectric.buildActivity(FaceWarpFrameActivity.class, in).setup().get();
			waitJob();
			((LinearLayout) a.findViewById(R.id.frame_thumb_list)).getChildAt(1).findViewById(R.id.laod_fl).performClick();
			tick(400);
			a.findViewById(R.id.warp_next).performClick();
			for (int i = 0; i < 20; i++) {
				pause();
			}
			assertNull(crashes.last);
			assertNull(shadowOf(a).getNextStartedActivity());
		}
	}

	@Test
	public void previewRedrawsWhenOnlyTheFrameChanges() {
		WarpPreviewView v = new WarpPreviewView(RuntimeEnvironment.getApplication());
		v.layout(0, 0, 480, 640);
		Bitmap b = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
		Rect face = new Rect(120, 160, 360, 480);
		v.setImage(b, face);
		v.draw(new Canvas(Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888)));
		assertFalse(v.isDirty());
		v.setFrame(b, face);
		assertTrue(v.isDirty());
	}

	static void assertColor(int expected, int actual, int tolerance) {
		assertTrue(Integer.toHexString(actual), close(expected, actual, tolerance));
	}

	static boolean close(int a, int b, int tol) {
		for (int s = 0; s < 24; s += 8) {
			if (Math.abs(((a >> s) & 0xff) - ((b >> s) & 0xff)) > ((tol >> s) & 0xff))
				return false;
		}
		return true;
	}
}
