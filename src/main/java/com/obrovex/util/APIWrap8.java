package com.obrovex.util;

import android.view.WindowManager;

/**
 * Button backlight, which APIWrap uses from API 8 on. Set turns it off; clear leaves it to the
 * system.
 */
public class APIWrap8 {
	public static final void setBtnBright(WindowManager.LayoutParams lp, boolean val) {
		lp.buttonBrightness = val ? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_OFF
				: WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
	}
}
