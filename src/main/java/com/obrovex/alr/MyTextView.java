package com.obrovex.alr;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.obteVo.TitleView;

/**
 * TitleView with an optional line under the text and an optional width fixed by a sample
 * string, e.g. "88888", so a status field keeps its width while its digits change.
 */
public class MyTextView extends TitleView {
	private boolean drawLine = false;
	private String pattern = null;

	public MyTextView(Context context) {
		super(context);
	}

	public MyTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setLine(boolean line) {
		if (drawLine != line) {
			drawLine = line;
			invalidate();
		}
	}

	public void setPattern(String s) {
		pattern = s;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (pattern != null && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY)
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(getPaddingLeft() + getPaddingRight() +
					(int) (getPaint().measureText(pattern) + 0.5f), MeasureSpec.EXACTLY);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (drawLine) {
			getPaint().setColor(getCurrentTextColor());
			canvas.drawLine(0, getHeight() - 1, getWidth(), getHeight() - 1, getPaint());
		}
	}
}
