/*
 * Reuses SeekBar's horizontal logic by swapping width and height in measuring and layout and by
 * rotating the canvas before drawing; touches are mapped from y to progress directly instead of
 * going through SeekBar.
 */
package com.bravolix.instaswag;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar laid out, drawn and dragged vertically: the top is the maximum, the bottom 0.
 */
public class VerticalSeekBar extends SeekBar {
	public VerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The bar is laid out as a horizontal one of swapped width and height.
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Measures as a horizontal bar against swapped specs, then swaps the result back so the
		// view ends up tall.
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		canvas.rotate(-90);
		// A quarter turn anticlockwise followed by a shift by the height puts the horizontal bar's
		// start at the bottom.
		canvas.translate(-getHeight(), 0);
		super.onDraw(canvas);
	}

	public void setMaximum(int maximum) {
		setMax(maximum);
	}

	/** Sets the progress, which tells the listener, and moves the thumb to it. */
	public void setProgressAndThumb(int progress) {
		setProgress(progress);
		// SeekBar places the thumb along its width; laying it out again places it along the height.
		onSizeChanged(getWidth(), getHeight(), 0, 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			// With max 45 and height 320, a touch at y 80 gives 45 - (int) 11.25 = 34; y 0 gives
			// max, and y equal to the height gives 0.
			setProgressAndThumb(getMax() - (int) (getMax() * event.getY() / getHeight()));
			break;
		}
		return true;
	}
}
