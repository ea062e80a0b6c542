/*
 * Turns camera preview frames into face, eye, mouth and landmark positions in view coordinates and
 * passes them to registered listeners. startDetect reads the preview size, rebuilds the transforms
 * and starts a worker thread. Unless frames come from outside, it also feeds the camera NV21
 * buffers one at a time from a ring of three. onPreviewFrame hands each frame to the worker, which
 * downsamples and rotates it, runs face tracking and then landmarks, maps the results through
 * mMatDisplay and calls every listener. The size, orientation, rotation and mirror setters rebuild
 * the transforms, and detectors are created lazily and released by destroy.
 */
package com.melnetor.hz.amusedface.detect;

import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Build;

import com.melnetor.util.LogUtil;
import com.melnetor.util.Util;

import java.util.ArrayList;

public class DetectEngine implements android.hardware.Camera.PreviewCallback {
	private static String TAG = "DetectEngine";
	public static final int DETECT_TYPE_FACE = 1;
	public static final int DETECT_TYPE_BOTH_EYE_MOUTH = 1 << 4;
	/**
	 * Held only while face rectangles are handed to the smile, mouth and eye detectors.
	 */
	private Object mLock = new Object();
	private int mDisplayOrientation, mDeviceRotation, mDisplayWidth, mDisplayHeight;
	private int mDetectRotation, mDetectWidth, mDetectHeight, mPreviewWidth, mPreviewHeight;
	private boolean mbMirror;
	private Camera mCamera = null;
	private int mDetectType = 0;
	private PreviewDetect mFaceDetector = null;
	private SmileDetect mSmileDetector = null;
	private EyeDetect mEyeDetector = null;
	private MouthDetect mMouthDetector = null;
	private IFacialMarks mFaceMarksDetector = null;
	private NV21Sampler mNv21Sampler = null;

	private ArrayList<OnDetectListener> mlstDetectListener = null;

	/**
	 * Integer downsampling factor, preview width / 320; a 1280-wide preview gives 4.
	 */
	private int mDetectSample = 0;
	/**
	 * Maps detection-frame coordinates to view pixels; rebuilt by refreshTransform and read by
	 * mapRect and mapPoint, all synchronized on this engine.
	 */
	private Matrix mMatDisplay = null;
	/**
	 * Maps camera face coordinates (-1000..1000 on each axis) into the rotated detection frame.
	 */
	private Matrix mMatHWDetect = null;
	private PreviewDetectThread mPreviewDetectThread = null;
	/**
	 * Ring of preview callback buffers; mBufIndex is the one the camera currently holds.
	 */
	private byte[][] mPreviewBuffer = null;
	private int mBufIndex = 0;
	private boolean mIsStarted = false;
	/**
	 * Set when startDetect ran before any detect type was chosen, so setDetectType can start
	 * detection later.
	 */
	private boolean mIsAppendToStart = false;
	/**
	 * When true, no camera callback is installed and no buffers are allocated; frames must reach
	 * onPreviewFrame some other way.
	 */
	private boolean mIsFrameExternal = false;

	public DetectEngine() {
		mMatDisplay = new Matrix();
		mMatHWDetect = new Matrix();
		mPreviewDetectThread = null;

		mlstDetectListener = new ArrayList<OnDetectListener>();
		mNv21Sampler = new NV21Sampler();
	}

	public void setFrameCallbackExternal(boolean bExternal) {
		mIsFrameExternal = bExternal;
	}

	public void destroy() {
		// Stopping first joins the worker, so no detector is released while a frame is still being
		// processed.
		stopDetect();

		if (mFaceDetector != null) {
			mFaceDetector.uninitialize();
			mFaceDetector = null;
		}
		if (mSmileDetector != null) {
			mSmileDetector.uninitialize();
			mSmileDetector = null;
		}
		if (mFaceMarksDetector != null) {
			mFaceMarksDetector.uninitialize();
			mFaceMarksDetector = null;
		}
		if (mMouthDetector != null) {
			mMouthDetector.uninitialize();
			mMouthDetector = null;
		}
		if (mEyeDetector != null) {
			mEyeDetector.uninitialize();
			mEyeDetector = null;
		}
		mNv21Sampler.destroy();
		mlstDetectListener.clear();
	}

	public void setDisplaySize(int width, int height) {
		mDisplayWidth = width;
		mDisplayHeight = height;
		refreshTransform();
	}

	public void setDisplayOritation(int degrees) {
		mDisplayOrientation = degrees;
		refreshTransform();
	}

	public void setDeviceRotation(int degrees) {
		mDeviceRotation = degrees;
		refreshTransform();
	}

	public void setMirror(boolean bMirror) {
		mbMirror = bMirror;
		refreshTransform();
	}

	/**
	 * Does nothing until both display and preview sizes are known, because the setters and
	 * startDetect may run in any order.
	 */
	private synchronized void refreshTransform() {
		if (mDisplayWidth == 0 || mPreviewHeight == 0)
			return;
		// A 1280x720 preview gives sample 4 and a 320x180 detection frame.
		mDetectSample = mPreviewWidth / 320;
		mDetectWidth = mPreviewWidth / mDetectSample;
		mDetectHeight = mPreviewHeight / mDetectSample;

		// Device 0 with display 270 gives (720-0-270)%360 = 90; without the mirror the same input
		// gives 270.
		if (mbMirror) { // Front camera: rotation runs the other way, add 360 to stay positive
			mDetectRotation = (360 + 360 - mDeviceRotation - mDisplayOrientation) % 360;
		}
		else {
			mDetectRotation = (mDeviceRotation + mDisplayOrientation) % 360;
		}

		// Quarter-turn rotations swap the sides, so 320x180 at 90 degrees becomes 180x320.
		if (mDetectRotation % 180 != 0) {
			int tmp = mDetectWidth;
			mDetectWidth = mDetectHeight;
			mDetectHeight = tmp;
		}

		mMatDisplay.reset();

		// m and n are the long and short sides; the scale below treats the upright frame as n wide
		// and m tall.
		int m = Math.max(mDetectWidth, mDetectHeight);
		int n = Math.min(mDetectWidth, mDetectHeight);

		// 先让原图像的中心点居于(0,0)
		mMatDisplay.postTranslate(-mDetectWidth / 2.0f, -mDetectHeight / 2.0f);
		
		// 先把图片旋转到标准方向
		mMatDisplay.postRotate(360 - mDetectRotation);
		mMatDisplay.postScale(mbMirror ? -1 : 1, 1);
		
		// Rotate to Display。
		mMatDisplay.postRotate(mDisplayOrientation);
		
		// A 720x1280 view over a 180x320 frame gives 720/180 = 4 and 1280/320 = 4.
		float scaleWidth = ((float) mDisplayWidth) / n, scaleHeight = ((float) mDisplayHeight) / m;
		mMatDisplay.postScale(scaleWidth, scaleHeight);

		// 移动到viewport
		mMatDisplay.postTranslate(mDisplayWidth / 2.0f, mDisplayHeight / 2.0f);
		LogUtil.logV(TAG, "Disp(%dx%d)Rotate=%d Prev(%dx%d)Rotate=%d", mDisplayWidth, mDisplayHeight, mDisplayOrientation,
				mPreviewWidth, mPreviewHeight, mDetectRotation);

		// Camera coordinates are stretched onto the long-by-short frame, centered, turned by the
		// detection rotation and moved back to the detection frame's corner origin.
		mMatHWDetect.reset();
		// Map from the camera's (-1000..1000) face coordinates
		mMatHWDetect.setRectToRect(new RectF(-1000, -1000, 1000, 1000), new RectF(0, 0, m, n), Matrix.ScaleToFit.FILL);
		// 先把图片旋转到标准方向
		mMatHWDetect.postTranslate(-m / 2.0f, -n / 2.0f);
		mMatHWDetect.postRotate(mDetectRotation);
		// 移动到正确位置
		mMatHWDetect.postTranslate(mDetectWidth / 2.0f, mDetectHeight / 2.0f);
	}

	/**
	 * Creates and initializes the face tracker on the first call; from the worker, width and
	 * height are the detection frame's.
	 */
	public Rect[] detectFace(byte[] nv21, int width, int height) {
		if (mFaceDetector == null) {
			mFaceDetector = new FaceTrack();
			mFaceDetector.initialize();
		}
		return mFaceDetector.detect(nv21, width, height);
	}

	/**
	 * The landmark detector is picked once by CPU ABI and reused; r must be a face rectangle in
	 * the same frame as nv21.
	 */
	public Point[] detectFaceMarks(byte[] nv21, int width, int height, Rect r) {
		if (mFaceMarksDetector == null) {
			if (Build.CPU_ABI.equals("armeabi-v7a"))
				mFaceMarksDetector = new FacialMarks();
			else
				mFaceMarksDetector = new FacialMarksSW();
			mFaceMarksDetector.initialize();
		}
		return mFaceMarksDetector.figure(nv21, width, height, r);
	}

	/**
	 * The detector is created even with no faces given; with no first face the result is null and
	 * nothing is detected.
	 */
	public Rect[] detectSmile(byte[] nv21, int width, int height, Rect[] rFaces) {
		Rect[] rSmiles = null;

		if (mSmileDetector == null) {
			mSmileDetector = new SmileDetect();
			mSmileDetector.initialize();
		}
		if (rFaces == null || rFaces.length < 1 || rFaces[0] == null) {
			return null;
		}

		// The lock covers only handing over the faces; detection itself runs outside it.
		synchronized (mLock) {
			mSmileDetector.setFaces(rFaces);
		}
		rSmiles = mSmileDetector.detect(nv21, width, height);
		String strFace = "null", strSmile = "null";
		if (rFaces != null && rFaces.length > 0)
			strFace = rFaces[0].toString();
		if (rSmiles != null && rSmiles.length > 0)
			strSmile = rSmiles[0].toString();
		LogUtil.logV(TAG, "detectSmile face=" + strFace + " smile=" + strSmile);
		return rSmiles;
	}

	public void setDetectType(int type) {
		if (mDetectType == type)
			return;
		mDetectType = type;
		boolean needRestart = false;
		if (mIsStarted && needRestart) {
			stopDetect();
			startDetect(mCamera);
		}
		else if ((!mIsStarted) && mIsAppendToStart) {
			// A start that startDetect deferred for lack of a type resumes here with the saved
			// camera.
			startDetect(mCamera);
		}
	}

	public int getDetectType() {
		return mDetectType;
	}

	/**
	 * Duplicates are ignored, so each listener is called at most once per frame.
	 */
	public void addOnDetectListener(OnDetectListener l) {
		if (!mlstDetectListener.contains(l))
			mlstDetectListener.add(l);
	}

	/**
	 * Preview size and transforms are refreshed on every call, even while detection is running or
	 * deferred.
	 */
	public void startDetect(Camera c) {
		mCamera = c;
		Camera.Size cs = c.getParameters().getPreviewSize();
		mPreviewWidth = cs.width;
		mPreviewHeight = cs.height;
		refreshTransform();

		if (mIsStarted)
			return;
		if (mDetectType == 0) {
			// Start later, once a detect type is set
			mIsAppendToStart = true;
			return;
		}
		mIsStarted = true;

		Util.Assert(mPreviewDetectThread == null);
		// Each NV21 buffer is width*height*3/2 bytes, which is 1,382,400 bytes for 1280x720.
		int nBufferCount = 3;
		mPreviewDetectThread = new PreviewDetectThread();
		mPreviewDetectThread.start();

		if (!mIsFrameExternal) {
			mPreviewBuffer = new byte[nBufferCount][mPreviewWidth * mPreviewHeight * 3 / 2];
			// Only one buffer is queued; the worker queues the next after each frame, so frames
			// arriving while it works are dropped by the camera.
			c.addCallbackBuffer(mPreviewBuffer[mBufIndex]);
			c.setPreviewCallbackWithBuffer(this);
		}
	}

	public void stopDetect() {
		mIsStarted = false;
		mIsAppendToStart = false;

		if (mPreviewDetectThread != null) {
			// The worker is stopped and joined first, so it no longer reads mPreviewBuffer or
			// mCamera when they are cleared below.
			mPreviewDetectThread.terminate();
			Util.joinThreadSilently(mPreviewDetectThread);
			mPreviewDetectThread = null;
		}
		for (OnDetectListener l : mlstDetectListener) {
			// A null result tells each listener that no face is present any more.
			l.onDetectFace(null, null);
		}
		if (mCamera != null && !mIsFrameExternal) {
			try {
				mCamera.setPreviewCallbackWithBuffer(null);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		mPreviewBuffer = null;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// Only hands the buffer to the worker; with no worker the buffer is never queued again.
		if (mPreviewDetectThread != null) {
			mPreviewDetectThread.onPreviewFrame(data);
		}
	}

	/**
	 * Keeps a single-slot mailbox: mFrame holds the latest frame and is cleared once it has been
	 * processed.
	 */
	private class PreviewDetectThread extends Thread {
		private boolean mRunning = false;
		private byte[] mFrame = null;
		private byte[] mDetectBuffer = null;

		public void onPreviewFrame(byte[] data) {
			if (data == null)
				return;
			mFrame = data;
			// Wakes the worker from its 100 ms sleep; if it is busy, the pending interrupt cuts
			// its next sleep short.
			this.interrupt();
		}

		public void start() {
			mRunning = true;
			this.setName("PreviewDetectThread");
			super.start();
		}

		public void terminate() {
			mRunning = false;
			// The interrupt ends the wait at once instead of after up to 100 ms.
			this.interrupt();
		}

		/**
		 * Grows the buffer only when the detection frame gets larger; a smaller frame reuses the
		 * existing array.
		 */
		private void ensureDetectBufferSize() {
			int requiredSize = mDetectWidth * mDetectHeight * 3 / 2;
			if (mDetectBuffer == null || mDetectBuffer.length < requiredSize) {
				mDetectBuffer = new byte[requiredSize];
			}
		}

		public void run() {
			while (mRunning) {
				// Wait for a frame; a new frame interrupts the sleep
				while (mRunning && mFrame == null) {
					try {
						Thread.sleep(100);
					}
					catch (InterruptedException e) {
						// An interrupt ends the wait whether or not a frame is stored; the checks
						// below handle both cases.
						break;
					}
				}
				if (!mRunning)
					break;
				
				byte[] frame = mFrame;
				// A missing or empty frame is logged and skipped, and no buffer is handed back to
				// the camera.
				if (frame == null || frame.length == 0) {
					String length = "null";
					if (frame != null)
						length = String.valueOf(frame.length);
					LogUtil.logE(TAG, "ERROR: Frame width=%d height=%d nv21 length=%s",
							mPreviewWidth, mPreviewHeight, length);
					continue;
				}

				byte[] nv21 = frame;
				ensureDetectBufferSize();
				// Downscales by mDetectSample and rotates by mDetectRotation into the detection
				// buffer sized just above.
				mNv21Sampler.downSample(
						nv21, mPreviewWidth, mPreviewHeight, mDetectBuffer, mDetectSample, mDetectRotation);

				Rect[] fd_fr = detectFace(mDetectBuffer, mDetectWidth, mDetectHeight);
				// Results are dropped if a stop was requested during detection.
				if (mRunning) {
					FaceInfo[] res = null;
					if (fd_fr != null && fd_fr.length > 0) {
						// Only the first face is reported, with every rectangle and landmark
						// mapped to view coordinates.
						res = new FaceInfo[1];
						res[0] = new FaceInfo();
						res[0].face = mapRect(fd_fr[0]);

						LogUtil.startLogTime("detectFaceMarks");
						Point[] marks = detectFaceMarks(mDetectBuffer, mDetectWidth, mDetectHeight, fd_fr[0]);
						LogUtil.stopLogTime("detectFaceMarks");

						Rect rLEye = IFacialMarks.getLeftEyeCenter(marks);
						Rect rREye = IFacialMarks.getRightEyeCenter(marks);
						Rect rMouth = IFacialMarks.getMouthCenter(marks);

						// eye1 receives the right-eye center and eye2 the left.
						res[0].eye1 = mapRect(rREye);
						res[0].eye2 = mapRect(rLEye);
						res[0].mouth = mapRect(rMouth);
						res[0].marks = mapPoints(marks);
					}
					for (OnDetectListener l : mlstDetectListener) {
						// Listeners get the full-size preview frame, not the downsampled one; res
						// stays null when no face was found.
						l.onDetectFace(res, nv21);
					}
				}

				// While a dump path is set, every frame is written to the same two paths.
				if (mDumpPath != null) {
					Util.dumpToFile(mDetectBuffer, mDumpPath);
					Util.dumpNv21ToJpeg(mDetectBuffer, mDetectWidth, mDetectHeight, mDumpPath + ".jpg");
				}

				// The slot is cleared before requeueing, so the next camera frame can be stored.
				mFrame = null;
				if (mRunning && !mIsFrameExternal) {
					// Steps through the ring 0, 1, 2, 0 and queues that buffer.
					mBufIndex = (mBufIndex + 1) % mPreviewBuffer.length;
					mCamera.addCallbackBuffer(mPreviewBuffer[mBufIndex]);
				}
			}
		}
	}

	private Rect[] mapRects(Rect[] r) {
		Rect[] res = null;
		if (r == null || r.length < 1)
			return null;
		res = new Rect[r.length];
		for (int i = 0; i < r.length; i++) {
			res[i] = mapRect(r[i]);
		}
		return res;
	}

	/**
	 * Synchronized with refreshTransform, so no rectangle is mapped through a half-rebuilt matrix.
	 */
	private synchronized Rect mapRect(Rect r) {
		if (r == null)
			return null;
		RectF rf = new RectF();
		rf.set(r);
		mMatDisplay.mapRect(rf);
		return Util.RectFtoRect(rf);
	}

	private Point[] mapPoints(Point[] p) {
		Point[] res = null;
		if (p == null || p.length < 1)
			return null;
		res = new Point[p.length];
		for (int i = 0; i < p.length; i++) {
			res[i] = mapPoint(p[i]);
		}
		return res;
	}

	private synchronized Point mapPoint(Point p) {
		if (p == null)
			return null;
		float[] fres = new float[2];
		float[] fsrc = new float[] { p.x, p.y };
		mMatDisplay.mapPoints(fres, fsrc);
		// The cast truncates toward zero, so 12.9 becomes 12.
		return new Point((int) fres[0], (int) fres[1]);
	}

	/**
	 * Same flow as detectSmile; results are logged under the label eye.
	 */
	public Rect[] detectMouths(byte[] nv21, int width, int height, Rect[] rFaces) {
		Rect[] rMouths = null;

		if (mMouthDetector == null) {
			mMouthDetector = new MouthDetect();
			mMouthDetector.initialize();
		}
		if (rFaces == null || rFaces.length < 1 || rFaces[0] == null) {
			return null;
		}

		synchronized (mLock) {
			mMouthDetector.setFaces(rFaces);
		}
		rMouths = mMouthDetector.detect(nv21, width, height);
		String strFace = "null", strEye = "null";
		if (rFaces != null && rFaces.length > 0)
			strFace = rFaces[0].toString();
		if (rMouths != null && rMouths.length > 0)
			strEye = rMouths[0].toString();
		LogUtil.logV(TAG, "mMouthDetector face=" + strFace + " eye=" + strEye);
		return rMouths;
	}

	/**
	 * Same flow as detectSmile, but returns a single pair of eye rectangles.
	 */
	public EyeInfo detectEyes(byte[] nv21, int width, int height, Rect[] rFaces) {
		EyeInfo re = null;

		if (mEyeDetector == null) {
			mEyeDetector = new EyeDetect();
			mEyeDetector.initialize();
		}
		if (rFaces == null || rFaces.length < 1 || rFaces[0] == null) {
			return null;
		}

		synchronized (mLock) {
			mEyeDetector.setFaces(rFaces);
		}
		re = mEyeDetector.detect(nv21, width, height);
		String strFace = "null", strEye = "null";
		if (rFaces != null && rFaces.length > 0)
			strFace = rFaces[0].toString();
		if (re != null)
			strEye = re.eye1.toString();
		LogUtil.logV(TAG, "mEyeDetector face=" + strFace + " eye=" + strEye);
		return re;
	}

	/**
	 * Read by the worker on every frame; null turns dumping off.
	 */
	private String mDumpPath = null;
	public void dumpPreviewToFile(String path) {
		mDumpPath = path;
	}
}
