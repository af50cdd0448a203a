package com.obrovex.alr;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * Thin reading-progress line of the status bar. In mode 0, used when no
 * status text is shown, it is drawn taller with a tick every tenth of the book and the battery
 * level as a short bar at the right end.
 */
public class AlProgressLine extends View {
	private final Paint paint = new Paint();
	private int pos = 0;
	private int all = 0;
	private int battery = -1;
	private boolean charging = false;
	private boolean mode0 = false;

	public AlProgressLine(Context context) {
		super(context);
	}

	public void setProgress(int pos, int all) {
		if (this.pos != pos || this.all != all) {
			this.pos = pos;
			this.all = all;
			invalidate();
		}
	}

	public void resetProgress() {
		pos = all = 0;
		invalidate();
	}

	public void setBattery(int level, boolean charging) {
		battery = level;
		this.charging = charging;
		if (mode0) invalidate();
	}

	public void setMode0(boolean mode) {
		if (mode0 != mode) {
			mode0 = mode;
			requestLayout();
			invalidate();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int h = (int) ((mode0 ? 4 : 2) * AlApp.main_metrics.density + 0.5f);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(h, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth(), h = getHeight();
		int color = ProfileManager.getColor(ProfileManager.COLOR_PROGRESSLINE, true);
		// The whole track at a quarter of the colour's alpha, the read part at full colour.
		paint.setColor(color);
		paint.setAlpha(Color.alpha(color) >> 2);
		canvas.drawRect(0, 0, w, h, paint);
		paint.setColor(color);
		if (all > 0)
			canvas.drawRect(0, 0, (float) w * pos / all, h, paint);
		if (mode0) {
			for (int i = 1; i < 10; i++)
				canvas.drawRect(w * i / 10, 0, w * i / 10 + 1, h, paint);
			if (battery >= 0) {
				// The battery bar grows from the right edge up to a tenth of the width, hollow
				// while charging.
				paint.setColor(ProfileManager.getColor(ProfileManager.COLOR_PROGRESSBATTERY, true));
				paint.setStyle(charging ? Paint.Style.STROKE : Paint.Style.FILL);
				canvas.drawRect(w - w * battery / 1000f, h >> 1, w, h, paint);
				paint.setStyle(Paint.Style.FILL);
			}
		}
	}
}
