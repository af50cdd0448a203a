/*
 * Dims each child separately: after a child draws, a black fill with the current alpha is drawn
 * clipped to that child's bounds. setBright stores the level in a static field that
 * BrightButtonLayout also reads, then asks for a redraw.
 */
package com.obrovex.alr;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class BrightLayout extends LinearLayout {

	/**
	 * Static, so every instance of this class and of BrightButtonLayout shares one level. A value
	 * of 0 or less turns dimming off.
	 */
	public static int levelBright = 0;
	
	public BrightLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

    public BrightLayout(Context context) {
		super(context);
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		boolean ret = super.drawChild(canvas, child, drawingTime);
		
		if (!PrefManager.isEink0() || AlApp.isDevice0() == 0) {
			if (levelBright > 0) {
				// Clipping keeps the fill inside the child's rectangle. Restoring to the saved
				// count removes the clip before the next child or parent drawing.
				int saveCount = canvas.save();
				canvas.clipRect(child.getLeft(), child.getTop(), child.getRight(), child.getBottom());
				if (ProfileManager.isBrightnessSlide()) {
					canvas.drawColor(((int)(levelBright * 2.55)) << 24);
					canvas.restoreToCount(saveCount);
					return ret;
				} else {
					// Steps 1 to 7 map to increasingly opaque black. Any other positive value
					// draws no fill.
					switch (levelBright) {
					case 1:
						canvas.drawColor(0x0c000000);
						break;
					case 2:
						canvas.drawColor(0x19000000);
						break;
					case 3:
						canvas.drawColor(0x2b000000);
						break;
					case 4:
						canvas.drawColor(0x40000000);
						break;
					case 5:
						canvas.drawColor(0x59000000);
						break;
					case 6:
						canvas.drawColor(0x80000000);
						break;
					case 7:
						canvas.drawColor(0xa9000000);
						break;
					}
				}
				canvas.restoreToCount(saveCount);
			}
		}
		return ret;
	}
	
	
	public void setBright(int val) {
		levelBright = val;
		// Only this instance is invalidated. Other layouts reading the shared level pick up the
		// new value only when they next redraw.
		if (!PrefManager.isEink0() || AlApp.isDevice0() == 0) {
			invalidate();
		}
	}
}
