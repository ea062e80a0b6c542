package com.melnetor.face.clapack;

import static com.melnetor.facewarp.FaceWarpFlowTest.assertSharesGifOf14Frames;
import static com.melnetor.facewarp.FaceWarpFlowTest.frame;
import static com.melnetor.facewarp.FaceWarpFlowTest.gifFrames;
import static com.melnetor.facewarp.FaceWarpFlowTest.pause;
import static com.melnetor.facewarp.FaceWarpFlowTest.tick;
import static com.melnetor.facewarp.FaceWarpFlowTest.waitJob;
import static com.melnetor.facewarp.FaceWarpFlowTest.waitStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melnetor.facewarp.FaceWarpFlowTest;
import com.melnetor.hz.amusedface.AppConfig;
import com.melnetor.hz.amusedface.PreShareActivity;
import com.melnetor.hz.amusedface.R;
import com.melnetor.hz.amusedface.TestHost;
import com.melnetor.stub.ShadowPixelCanvas;
import com.melnetor.stub.StubServer;
import com.melnetor.util.StorageUtil;
import com.melnetor.util.Util;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.annotation.Config;

/** The event page and the fortune draw with objects from the resource server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPixelCanvas.class)
public class ClapackFlowTest {
	@Before
	public void setUp() throws Exception {
		TestHost.prepare();
		ShadowChoreographer.setPaused(true);
		new File(StorageUtil.DIRECTORY).mkdirs();
		FaceWarpFlowTest.addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
		AppConfig.getInstance().cameraId = 0;
		// AppConfig outlives the test's application: let it read this test's (empty) preferences
		Field pref = AppConfig.class.getDeclaredField("mPref");
		pref.setAccessible(true);
		pref.set(AppConfig.getInstance(), null);
	}

	static WebView webView(Activity a) {
		return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** Plays the draw until again/share show up. */
	/** The draw screen's Intent for a skin-coloured photo, with the bundled outline 0 as its face. */
	static Intent drawIntent() {
		Bitmap photo = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.rgb(191, 145, 120));
		AppConfig.getInstance().setFaceWarpBmp(photo);
		Intent in = new Intent(RuntimeEnvironment.getApplication(), FaceClapackObjectiveActivity.class);
		double[] outline = new ClapackXYUntil(RuntimeEnvironment.getApplication()).getClapackIndex(0);
		in.putExtra("makeDuff", new ClapackXYUntil(RuntimeEnvironment.getApplication()).getCalpackOrgIndex(outline));
		return in;
	}

	static FaceClapackObjectiveActivity draw(Intent in) throws InterruptedException {
		FaceClapackObjectiveActivity a = Robolectric.buildActivity(FaceClapackObjectiveActivity.class, in).setup().get();
		View opter = a.findViewById(R.id.clapack_opter_rl);
		for (int i = 0; i < 600 && opter.getVisibility() != View.VISIBLE; i++) {
			tick(100);
			Thread.sleep(10);
		}
		assertEquals(View.VISIBLE, opter.getVisibility());
		return a;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void confirmOnEventPageOpensCameraOnceThePageHasLoaded() throws Exception {
		EventWebActivity a = Robolectric.buildActivity(EventWebActivity.class).setup().get();
		WebView wv = webView(a);
		assertEquals("http://www.events.example/event/", shadowOf(wv).getLastLoadedUrl());
		for (int i = 0; i < 10; i++) {
			pause();
		}
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		shadowOf(wv).getWebViewClient().onPageFinished(wv, shadowOf(wv).getLastLoadedUrl());
		waitJob();

		EventWebActivity.JsObject js = (EventWebActivity.JsObject) shadowOf(wv).getJavascriptInterface("injectedObject");
		js.confirm();
		assertEquals(FaceClapackOriginalActivity.class.getName(),
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		js.cancel();
		assertTrue(a.isFinishing());
	}

	@Test
	public void eventPageLoadErrorShowsNetworkErrorAndCloses() throws Exception {
		EventWebActivity a = Robolectric.buildActivity(EventWebActivity.class).setup().get();
		WebView wv = webView(a);
		WebViewClient client = shadowOf(wv).getWebViewClient();
		client.onReceivedError(wv, WebViewClient.ERROR_HOST_LOOKUP, "offline", "http://www.events.example/event/");
		client.onPageFinished(wv, "http://www.events.example/event/");
		waitJob();
		assertEquals(a.getString(R.string.common_network_error), ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
	}

	@Test
	public void eventPageLoadsTheUrlPassedUnderItsExtra() throws Exception {
		Intent in = new Intent(RuntimeEnvironment.getApplication(), EventWebActivity.class);
		in.putExtra(EventWebActivity.INTENT_EXTRA_URL, "http://www.events.example/event/spring/");
		WebView wv = webView(Robolectric.buildActivity(EventWebActivity.class, in).setup().get());
		assertEquals("http://www.events.example/event/spring/", shadowOf(wv).getLastLoadedUrl());
		shadowOf(wv).getWebViewClient().onPageFinished(wv, shadowOf(wv).getLastLoadedUrl());
		waitJob();
	}

	@Test
	public void capturedFaceDrawsServerObjectAndShareHandsGifToPreShare() throws Exception {
		FaceClapackOriginalActivity cam = Robolectric.buildActivity(FaceClapackOriginalActivity.class).setup().get();
		tick(50);
		assertEquals(View.VISIBLE, cam.findViewById(R.id.anim_rl).getVisibility());
		tick(4000);
		View stamp = cam.findViewById(R.id.anim_rl1);
		assertEquals(View.VISIBLE, stamp.getVisibility());
		stamp.performClick();
		assertEquals(View.GONE, stamp.getVisibility());
		tick(1000);

		SurfaceView sv = (SurfaceView) ((ViewGroup) cam.findViewById(R.id.view_rl)).getChildAt(0);
		shadowOf(sv).getFakeSurfaceHolder().emitSurfaceChanged(0, 480, 640);
		cam.findViewById(R.id.next_btn).performClick();
		shadowOf(cam.mCameraDevice).invokePreviewCallback(frame(150, 110, 150));
		Intent in = waitStarted(cam);
		assertEquals(46, in.getDoubleArrayExtra("makeDuff").length);
		assertEquals(480, AppConfig.getInstance().getFaceWarpBmp().getWidth());

		FaceClapackObjectiveActivity a = draw(in);
		String name = text(a, R.id.warp_name_txt);
		String desc = "Fox".equals(name) ? "Quick and curious, you find the way out of any corner."
				: "Calm and watchful, you see what others miss.";
		assertTrue(name, "Fox".equals(name) || "Owl".equals(name));
		assertEquals(desc, text(a, R.id.clapack_info_txt));
		assertEquals("Fox".equals(name) ? View.VISIBLE : View.GONE, a.findViewById(R.id.clapack_desc).getVisibility());
		assertEquals("Fox".equals(name) ? R.drawable.clapack_leve2 : R.drawable.clapack_leve4,
				shadowOf(((ImageView) a.findViewById(R.id.clapack_level)).getDrawable()).getCreatedFromResId());
		assertEquals(View.VISIBLE, a.findViewById(R.id.stamp_image).getVisibility());

		a.findViewById(R.id.share_image).performClick();
		Intent pre = waitStarted(a);
		assertEquals(PreShareActivity.class.getName(), pre.getComponent().getClassName());
		assertEquals(desc, pre.getStringExtra("giffiledesc"));
		assertNotNull(pre.getData());
		assertEquals(14, gifFrames(new File(pre.getStringExtra("filePath")))[0]);
		assertTrue(a.isFinishing());
	}

	@Test
	public void cameraWithNoFourThreeSizeAndNoFlashPreviewsAndIgnoresFlashTap() throws Exception {
		Camera.Parameters p = Camera.open(0).getParameters();
		shadowOf(p).initSupportedPreviewSizes();
		shadowOf(p).addSupportedPreviewSize(1280, 720);
		p.setPreviewSize(1280, 720);
		p.remove("flash-mode-values");
		p.remove("flash-mode");
		FaceClapackOriginalActivity cam = Robolectric.buildActivity(FaceClapackOriginalActivity.class).setup().get();
		tick(50);
		cam.findViewById(R.id.ignore_txt).performClick();
		SurfaceView sv = (SurfaceView) ((ViewGroup) cam.findViewById(R.id.view_rl)).getChildAt(0);
		shadowOf(sv).getFakeSurfaceHolder().emitSurfaceChanged(0, 480, 640);
		assertEquals(1280, AppConfig.getInstance().previewWidth);
		assertTrue(shadowOf(cam.mCameraDevice).isPreviewing());

		cam.findViewById(R.id.warp_flash).performClick();
		assertNull(cam.mCameraDevice.getParameters().getFlashMode());
	}

	@Test
	public void cameraThatCannotOpenShowsNoticeAndCloses() throws Exception {
		FaceWarpFlowTest.disableCamera(true);
		FaceWarpFlowTest.assertCameraFailureNotice(
				Robolectric.buildActivity(FaceClapackOriginalActivity.class).setup().get());
	}

	@Test
	public void cameraTakenWhileAwayShowsNoticeOnReturn() throws Exception {
		ActivityController<FaceClapackOriginalActivity> c =
				Robolectric.buildActivity(FaceClapackOriginalActivity.class).setup();
		SurfaceView sv = (SurfaceView) ((ViewGroup) c.get().findViewById(R.id.view_rl)).getChildAt(0);
		shadowOf(sv).getFakeSurfaceHolder().emitSurfaceChanged(0, 480, 640);
		c.pause();
		FaceWarpFlowTest.disableCamera(true);
		c.resume();
		FaceWarpFlowTest.assertCameraFailureNotice(c.get());
	}

	@Test
	public void serverDownDrawsBundledObjectAndBackClosesCameraToo() throws Exception {
		StubServer.stop();
		Util.deleteDir(new File(AppConfig.RES_PATH + "/trans"));
		Intent in = drawIntent();

		FaceClapackObjectiveActivity a = draw(in);
		assertEquals(a.getString(R.string.clapack_again_name), text(a, R.id.warp_name_txt));
		assertEquals(a.getString(R.string.clapack_again), text(a, R.id.clapack_info_txt));
		assertEquals(R.drawable.clapack_leve0,
				shadowOf(((ImageView) a.findViewById(R.id.clapack_level)).getDrawable()).getCreatedFromResId());

		a.findViewById(R.id.clapack_back).performClick();
		assertTrue(a.isFinishing());
		FaceClapackOriginalActivity cam = Robolectric.buildActivity(FaceClapackOriginalActivity.class).setup().get();
		assertTrue(cam.isFinishing());
		assertFalse(AppConfig.getInstance().isFaceOriginalFinish());
	}

	@Test
	public void drawClosedJustAfterTheStampLandsStartsNoDemo() throws Exception {
		Intent in = drawIntent();
		ActivityController<FaceClapackObjectiveActivity> c =
				Robolectric.buildActivity(FaceClapackObjectiveActivity.class, in).setup();
		View stamp = c.get().findViewById(R.id.stamp_image);
		for (int i = 0; i < 600 && (stamp.getAnimation() == null || !stamp.getAnimation().hasEnded()); i++) {
			tick(50);
			Thread.sleep(10);
		}
		assertTrue(stamp.getAnimation().hasEnded());
		c.pause().stop().destroy();
		tick(500);
		assertEquals(View.GONE, c.get().findViewById(R.id.clapack_opter_rl).getVisibility());
	}

	@Test
	public void frameScreenStartedWithIndexSavesFramedGifForShare() throws Exception {
		Intent in = new Intent(RuntimeEnvironment.getApplication(), FaceClapackFrameActivity.class);
		in.putExtra("clapack_index", 1);
		in.putExtra("obj_clapack", "Object 2");
		FaceClapackFrameActivity a = Robolectric.buildActivity(FaceClapackFrameActivity.class, in).setup().get();
		waitJob();
		LinearLayout strip = (LinearLayout) a.findViewById(R.id.frame_thumb_list);
		assertEquals(9, strip.getChildCount());
		strip.getChildAt(2).findViewById(R.id.laod_fl).performClick();
		a.findViewById(R.id.warp_next).performClick();

		assertSharesGifOf14Frames(a);
	}
}
