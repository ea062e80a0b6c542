/*
 * Debug overlay that draws two sets of facial mark points over an image of a given size: source
 * marks as thick green points and destination marks as thin red ones. Each call is a no-op unless
 * LogUtil.DEBUG is set. The marks are flat x,y arrays in image pixels. refreshDisplay maps them
 * into view coordinates whenever the marks, the image size or the view size change, and onDraw
 * paints the mapped copies.
 */
package com.melnetor.facewarp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.melnetor.util.LogUtil;

public class WarpDebugView extends View {
	
	private float[] mMarksSrc = null;
	private float[] mMarksDst = null;
	
	private Paint mPaintSrc = null;
	private Paint mPaintDst = null;
	
	private int mImgWidth = 480;
	private int mImgHeight = 640;
	
	private Matrix mMatDisp = null;
	private float[] mDispSrc = null;
	private float[] mDispDst = null;

	public WarpDebugView(Context context) {
		super(context);
		init();
	}
	
	public WarpDebugView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	private void init(){
		if(!LogUtil.DEBUG)
			return;
		
		mPaintSrc = new Paint();
		mPaintSrc.setColor(Color.GREEN);
		mPaintSrc.setStrokeWidth(8);
		
		mPaintDst = new Paint();
		mPaintDst.setColor(Color.RED);
		mPaintDst.setStrokeWidth(3);
		
		mMatDisp = new Matrix();
	}
	
	public void setImageSize(int width, int height){
		if(!LogUtil.DEBUG)
			return;
		
		mImgWidth = width;
		mImgHeight = height;
		
		refreshDisplay();
	}
	
	/**
	 * Needs both mark sets and a laid-out view. The image rect is fitted and centred in the view,
	 * e.g. 480x640 in a 960x1280 view scales by 2 with no offset. Both arrays are then mapped as
	 * x,y pairs.
	 */
	private void refreshDisplay(){
		if(mMarksSrc == null || mMarksDst == null || getWidth() == 0)
			return;
		
		mMatDisp.reset();
		RectF src = new RectF(0,0,mImgWidth, mImgHeight);
		RectF dst = new RectF(0,0,getWidth(), getHeight());
		mMatDisp.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
		
		mMatDisp.mapPoints(mDispSrc, mMarksSrc);
		mMatDisp.mapPoints(mDispDst, mMarksDst);
	}
	
	public void setFacialMarksSrc(double[] marks){
		if(!LogUtil.DEBUG)
			return;
		
		// Marks are copied to floats because Matrix.mapPoints and drawPoints take float arrays.
		// The display array is sized to match before mapping.
		mMarksSrc = new float[marks.length];
		
		for(int i=0; i<marks.length; i++)
			mMarksSrc[i] = (float)marks[i];
		
		mDispSrc = new float[marks.length];
		refreshDisplay();
	}
	
	public void setFacialMarksDst(double[] marks){
		if(!LogUtil.DEBUG)
			return;
		
		mMarksDst = new float[marks.length];
		
		for(int i=0; i<marks.length; i++)
			mMarksDst[i] = (float)marks[i];
		
		mDispDst = new float[marks.length];
		refreshDisplay();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		if(!LogUtil.DEBUG)
			return;
		
		super.onSizeChanged(w, h, oldw, oldh);
		refreshDisplay();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if(!LogUtil.DEBUG)
			return;
		
		super.onDraw(canvas);
		if(mDispSrc != null)
			canvas.drawPoints(mDispSrc, mPaintSrc);
		if(mDispDst != null)
			canvas.drawPoints(mDispDst, mPaintDst);
	}
}
