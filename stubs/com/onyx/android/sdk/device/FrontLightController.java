package com.onyx.android.sdk.device;

import android.content.Context;

/**
 * Stand-in for the front-light controller of an e-ink device vendor's SDK, which no package
 * registry serves. A generic device has no front light: it is off, at 0, and the calls that
 * change it do nothing.
 */
public class FrontLightController {
	public static boolean isLightOn(Context context) {
		return false;
	}

	public static void turnOn(Context context) {
	}

	public static void turnOff(Context context) {
	}

	public static int getBrightness(Context context) {
		return 0;
	}

	public static void setBrightness(Context context, int value) {
	}
}
