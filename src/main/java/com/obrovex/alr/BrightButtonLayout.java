/*
 * Draws the layout and its children, then lays a translucent black fill over all of it to dim it,
 * using the static level in BrightLayout. No fill is drawn on e-ink unless the device type is 0.
 */
package com.obrovex.alr;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class BrightButtonLayout extends LinearLayout {
	
	public BrightButtonLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}	

    public BrightButtonLayout(Context context) {
		super(context);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		if (!PrefManager.isEink0() || AlApp.isDevice0() == 0) {
			if (BrightLayout.levelBright > 0) {
				if (ProfileManager.isBrightnessSlide()) {
					// In slide mode the level is scaled by 2.55 into the alpha byte. For example,
					// 50 gives 127, which is 0x7F000000, half-transparent black.
					canvas.drawColor(((int)(BrightLayout.levelBright * 2.55)) << 24);
					return;
				} else {
					switch (BrightLayout.levelBright) {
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
			}
		}
	}	

}
