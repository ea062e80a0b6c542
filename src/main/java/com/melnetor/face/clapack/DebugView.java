/*
 * Overlays two sets of facial landmark points on the view for debugging: green for the source
 * marks and red for the destination marks. The setters convert the double coordinates to floats.
 * refreshDisplay then maps them from image pixels into view pixels, so it must rerun whenever the
 * marks, the image size or the view size change. Everything is gated by LogUtil.DEBUG: when it is
 * false no paints or matrix are created and the view draws nothing.
 */
package com.melnetor.face.clapack;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.melnetor.util.LogUtil;

public class DebugView extends View {

	
	private float [] mMarksSrc = null;	// [x1, y1, x2, y2, ...]
	private float [] mMarksDst = null;
	private Paint mPaintSrc = null;
	private Paint mPaintDst = null;
	
	/**
	 * Image size assumed until setImageSize is called; it is the source rectangle of the
	 * image-to-view mapping.
	 */
	private int mImgWidth = 480;
	private int mImgHeight = 640;
	private Matrix mMatDisp = null;
	private float [] mDispSrc = null;
	private float [] mDispDst = null;
	
	public DebugView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public DebugView(Context context) {
		super(context);
		init();
	}
	
	private void init(){
		
		if(LogUtil.DEBUG){
		
			mPaintSrc = new Paint();
			mPaintSrc.setColor(0xff00ff00);
			mPaintSrc.setStrokeWidth(8);
	
			mPaintDst = new Paint();
			mPaintDst.setColor(0xffff0000);
			mPaintDst.setStrokeWidth(10);
	
			mMatDisp = new Matrix();
		
		}
	}
	
	
	public void setImageSize(int width, int height){
		if(LogUtil.DEBUG){
			mImgWidth = width;
			mImgHeight = height;
			refreshDisplay();
		}
	}
	
	/**
	 * Waits until both mark arrays exist and the view has been laid out. CENTER scales by the
	 * smaller ratio and centres the result: a 480x640 image in a 960x640 view keeps scale 1 and
	 * shifts right by 240, so mark (100,100) is drawn at (340,100).
	 */
	private void refreshDisplay(){
		if(mMarksSrc==null 
			|| mMarksDst == null
			|| getWidth() == 0)
			return;

		mMatDisp.reset();
		RectF src = new RectF(0, 0, mImgWidth, mImgHeight);
		RectF dst = new RectF(0, 0, getWidth(), getHeight());
		mMatDisp.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
		mMatDisp.mapPoints(mDispSrc, mMarksSrc);
		mMatDisp.mapPoints(mDispDst, mMarksDst);
			
	}
	
	public void setFacialMarksSrc(double [] marks){
		if(LogUtil.DEBUG){
			mMarksSrc = new float [marks.length];
			for(int i=0; i<marks.length; i++){
				mMarksSrc[i] = (float)(marks[i]);
			}
			// The display buffer has the same length as the marks because mapPoints writes one
			// output pair for each input pair.
			mDispSrc = new float [marks.length];
			refreshDisplay();
		}
	}
	
	public void setFacialMarksDst(double [] marks){
		if(LogUtil.DEBUG){
			mMarksDst = new float [marks.length];
			for(int i=0; i<marks.length; i++){
				mMarksDst[i] = (float)(marks[i]);
			}
			mDispDst = new float [marks.length];
			refreshDisplay();
		}
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if(LogUtil.DEBUG){
			super.onSizeChanged(w, h, oldw, oldh);
			refreshDisplay();
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if(LogUtil.DEBUG){
			super.onDraw(canvas);
			if(mDispSrc!=null)
				canvas.drawPoints(mDispSrc, mPaintSrc);
			if(mDispDst!=null)
				canvas.drawPoints(mDispDst, mPaintDst);
		}
	}
}
