package com.onyx.android.sdk.device;

import android.view.View;

/**
 * Stand-in for the e-ink refresh controller of an e-ink device vendor's SDK, which no package
 * registry serves. A generic device has no e-ink panel to refresh, so the calls do nothing.
 */
public class EpdController {
	public enum UpdateMode { GC }

	public static void invalidate(View view, UpdateMode mode) {
	}

	public static void refreshScreen(View view, UpdateMode mode) {
	}
}
