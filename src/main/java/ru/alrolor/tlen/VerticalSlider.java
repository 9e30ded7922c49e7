/*
 * Lays a SeekBar on its side: measure specs and sizes are swapped before the superclass sees them,
 * the canvas is turned a quarter turn counter-clockwise for drawing, and touches map the vertical
 * position to progress.
 */
package ru.alrolor.tlen;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar turned upright: the bottom is 0 and the top is max. Progress and listener are
 * SeekBar's own.
 */
public class VerticalSlider extends SeekBar {

	public VerticalSlider(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected void onDraw(Canvas c) {
		c.rotate(-90);
		c.translate(-getHeight(), 0);
		super.onDraw(c);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) return false;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			// Progress grows upward: with max 100 and height 200, a touch at y 50 gives 100 -
			// round(25) = 75, and positions off the view are clamped by setProgress.
			setProgress(getMax() - Math.round(getMax() * event.getY() / getHeight()));
			// Re-runs the swapped size handling so the superclass places its thumb for the new
			// progress.
			onSizeChanged(getWidth(), getHeight(), 0, 0);
			break;
		}
		return true;
	}
}
