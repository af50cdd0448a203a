package com.obrovex.util;

import android.app.Activity;

/**
 * Refresh-mode hook of one e-ink device family (device type 2). That device is not rebuilt: this
 * is a stand-in, and on a generic device, which has no e-ink panel, switching the mode does
 * nothing.
 */
public class N2EpdController {
	public static void setMode(int region, int mode, int wave, Activity activity) {
	}
}
