/*
 * Shows an animated emoji placed on the most recent detected face. As a detection listener it
 * stores each result and passes the first face's rectangle, eyes, mouth and the landmark at index
 * 7 to the emoji, then asks for a redraw. A handler loop steps the emoji every 200 ms. In debug
 * builds it also outlines the face and each landmark in green.
 */
package com.melnetor.hz.amusedface.detect;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.melnetor.emoji.AnimatedEmoji;
import com.melnetor.util.LogUtil;
import com.melnetor.util.Util;

public class DetectView extends View implements OnDetectListener {
	private DetectEngine mEngine = null;
    /**
     * Latest result from the detection thread; null or empty means no face, and onDraw then draws
     * nothing.
     */
    private FaceInfo[] mFaces = null;
    private Paint mPntFace = null;
    AnimatedEmoji mEmoji = null;

    public DetectView(Context context) {
      super(context);
      initialize();
    }

    public void setEngine(DetectEngine e) {
    	mEngine = e;
    	mEngine.addOnDetectListener(this);
    }

    private void initialize() {
      mPntFace = new Paint();
      mPntFace.setColor(0xFF00FF00);
      mPntFace.setStyle(Paint.Style.STROKE);
    }

    public void setEmoji(AnimatedEmoji emoji) {
    	mEmoji = emoji;
    	// Pending messages are removed first so only one 200 ms loop stays alive, since each
    	// handled message schedules the next.
    	mHandler.removeMessages(MSG_EMOJI);
    	mHandler.sendEmptyMessage(MSG_EMOJI);
    }

    public void setMarksAndEmoji(AnimatedEmoji emoji) {
    	mEmoji = emoji;
    	mHandler.removeMessages(MSG_EMOJI);
    	mHandler.sendEmptyMessage(MSG_EMOJI);
    	if (mEmoji != null) {
	    	if (mFaces != null && mFaces.length > 0) {
	    		FaceInfo fi = mFaces[0];
	    		Point nose = null;
	    		if (fi.marks != null) {
	    			// When marks is present, it must hold at least eight landmarks.
	    			nose = fi.marks[7];
	    		}
	    		mEmoji.setFaceInfo(fi.face, fi.eye1, fi.eye2, fi.mouth, nose);
	    	}
	    	else {
	    		mEmoji.setFaceInfo(null, null, null, null, null);
	    	}
    	}
    }

    public void setFaces(FaceInfo[] faces) {
    	mFaces = faces;
    	if (mEmoji != null) {
	    	if (faces != null && faces.length > 0) {
	    		FaceInfo fi = faces[0];
	    		Point nose = null;
	    		if (fi.marks != null) {
	    			nose = fi.marks[7];
	    		}
	    		mEmoji.setFaceInfo(fi.face, fi.eye1, fi.eye2, fi.mouth, nose);
	    	}
	    	else {
	    		mEmoji.setFaceInfo(null, null, null, null, null);
	    	}
	    	// Uses postInvalidate because this is reached from the detection thread through
	    	// onDetectFace.
	    	this.postInvalidate();
    	}
    }

    public void recycle() {
    	// Stops the animation loop; a later setEmoji starts it again.
    	mHandler.removeMessages(MSG_EMOJI);
    	mEmoji = null;
    }

    @Override
    protected void onDraw(Canvas c) {
      // Nothing is drawn while no face is known. The detection thread may replace mFaces, so it is
      // read once.
      FaceInfo[] faces = mFaces;
      if (faces != null && faces.length > 0) {
    	  if (mEmoji != null) {
    		  mEmoji.drawFrame(c);
    	  }
    	  if (LogUtil.DEBUG) {
	    	  drawFace(c, faces[0]);
    	  }
      }
      super.onDraw(c);
    }

    private void drawFace(Canvas c, FaceInfo face) {
    	if (face == null)
    		return;
    	drawRect(c, face.face);
    	if (face.marks != null) {
    		for (Point p : face.marks)
    			drawPoint(c, p);
    	}
    }

    private void drawRect(Canvas c, Rect dst) {
      if (dst != null) {
        c.drawRect(dst, mPntFace);
      }
    }

    private void drawPoint(Canvas c, Point dst) {
      if (dst != null) {
        c.drawCircle(dst.x, dst.y, 3f, mPntFace);
      }
    }

	@Override
	public void onDetectFace(final FaceInfo[] face, byte[] nv21) {
		setFaces(face);
	}

	// Advances the emoji animation every 200 ms
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case MSG_EMOJI:
				if (mEmoji != null) {
					mEmoji.nextFrame();
					invalidate();
				}
				// Reschedules even with no emoji, so the loop runs until recycle removes it.
				mHandler.sendEmptyMessageDelayed(MSG_EMOJI, 200);
				break;
			default:
				// Only MSG_EMOJI is ever sent to this handler.
				Util.Assert(false);
				break;
			}
		}
	};

	private static final int MSG_EMOJI = 0x4001;
}
