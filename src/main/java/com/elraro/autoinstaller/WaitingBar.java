/*
 * Draws an endless progress strip: one bitmap is drawn as a still track and again, shifted
 * sideways, as a moving strip. setWaitingBitmap supplies the bitmap, wrap step and padding, and
 * onSizeChanged sizes the destination rectangles. startAnim and stopAnim switch a redraw loop that
 * onDraw keeps going with postInvalidateDelayed every 100 ms.
 */
package com.elraro.autoinstaller;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

public class WaitingBar extends View {
	
	int width,height;
	int rectWidth,rectHeight;
	private Bitmap waitingBm;
	private Bitmap waitingBmbg;


	/**
	 * Left edge of the source window in the bitmap; counts down from step by speed and wraps back
	 * to step.
	 */
	private int crtOffset;
	private boolean runningAnim = false;
	private int speed = DisplayScale.scaleWidth(4);
	public WaitingBar(Context context) {
		super(context);
	}
	
	private int step;
	
	Paint mPaint = new Paint();
	
	int paddingLeft;
	
	int paddingTop;
	
	int paddingRight;
	
	int paddingBottom;
	
	Rect destRect;
	
	Rect destRectbg;
	
	/**
	 * Width and height may still be zero if this runs before layout; onSizeChanged rebuilds the
	 * same rectangles once the view has its size.
	 */
	public void setWaitingBitmap(Bitmap bm, int step) {
		this.waitingBm = bm;
		this.waitingBmbg = bm;

		this.step = step;
		this.crtOffset = step;
		// The moving strip starts 8 scaled pixels to the right of the track's left padding.
		destRect = new Rect(paddingLeft+DisplayScale.scaleWidth(8),paddingTop,width - paddingRight,height - paddingBottom);
		destRectbg = new Rect(paddingLeft,paddingTop,width - paddingRight,height - paddingBottom);

		rectWidth = width - paddingLeft - paddingRight;
		rectHeight = height - paddingTop - paddingBottom;
	}
	
	/**
	 * Padding is stored first because the two-argument overload builds the rectangles from it.
	 */
	public void setWaitingBitmap(Bitmap bm, int step,int paddingLeft,int paddingTop,int paddingRight,int paddingBottom) {
		this.paddingLeft = paddingLeft;
		this.paddingTop = paddingTop;
		this.paddingRight = paddingRight;
		this.paddingBottom = paddingBottom;
		this.setWaitingBitmap(bm, step);
	}

	
	/**
	 * Only sets the flag; the loop begins at the view's next draw pass.
	 */
	public void startAnim() {
		runningAnim = true;
	}
	
	public void stopAnim() {
		runningAnim = false;
	}
	
	public void setSpeed(int v) {
		this.speed = v;
	}

	
	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		// With step 60 and speed 10, the offset runs 60, 50, 40, 30, 20, 10, 0, then wraps to 60.
		// Each frame reposts itself after 100 ms, so clearing runningAnim ends the loop at the
		// next frame.
		if(runningAnim && waitingBm != null) {
			canvas.drawBitmap(waitingBmbg, new Rect(0, 0, rectWidth, rectHeight), destRectbg, mPaint);
			canvas.drawBitmap(waitingBm, new Rect(crtOffset, 0, rectWidth + crtOffset, rectHeight), destRect, mPaint);
			if(crtOffset <= 0) {
				crtOffset = step;
			} else {
				crtOffset -= speed;
			}
			postInvalidateDelayed(100);
		}

		super.onDraw(canvas);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		width = w;
		height = h;
		destRect = new Rect(paddingLeft+DisplayScale.scaleWidth(8),paddingTop,width - paddingRight,height - paddingBottom);
		destRectbg = new Rect(paddingLeft,paddingTop,width - paddingRight,height - paddingBottom);

		rectWidth = width - paddingLeft - paddingRight;
		rectHeight = height - paddingTop - paddingBottom;
		
		super.onSizeChanged(w, h, oldw, oldh);
	}
}
