/*
 * Draws its own text and, once started, moves it one pixel left per frame, wrapping back to the
 * right edge. init must run before startScroll; until then paint is null and normal TextView
 * drawing is used.
 */
package com.talnero.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * 从右向左循环滚动文字的TextView
 */
public class AutoScrollTextView extends TextView {
	private float textLength = 0f;
	private float viewWidth = 0f;
	private float step = 0f;
	private float y = 0f;
	private boolean isStarting = false;
	private Paint paint;

	public AutoScrollTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void init(WindowManager windowManager) {
		paint = getPaint();
		textLength = paint.measureText(getText().toString());
		viewWidth = getWidth();
		if (viewWidth == 0 && windowManager != null) {
			viewWidth = windowManager.getDefaultDisplay().getWidth();
		}
		step = textLength;
		y = getTextSize() + getPaddingTop();
	}

	public void startScroll() {
		isStarting = true;
		invalidate();
	}

	@Override
	public void onDraw(Canvas canvas) {
		if (paint == null) {
			super.onDraw(canvas);
			return;
		}
		// x = viewWidth + textLength - step: with a 300 px view and 100 px text, step 100 puts the
		// text at x 300 and step 500 at x -100, fully off the left, where it resets.
		canvas.drawText(getText().toString(), viewWidth + textLength - step, y, paint);
		if (isStarting) {
			step += 1.0f;
			if (step > viewWidth + textLength * 2)
				step = textLength;
			invalidate();
		}
	}
}
