package com.obrovex.util;

import android.app.Activity;
import android.view.View;
import android.view.ViewConfiguration;

import com.obrovex.alr.AlApp;

/**
 * Menu-key detection and the full screen of hardware-key devices, which APIWrap uses from API 14
 * on.
 */
public class APIWrap14 {
	public static final boolean isHasMenuKey() {
		return ViewConfiguration.get(AlApp.ourInstance).hasPermanentMenuKey();
	}

	public static final void setWrapFullScreenHardKey(Activity activity, boolean full) {
		activity.getWindow().getDecorView().setSystemUiVisibility(
				full ? View.SYSTEM_UI_FLAG_HIDE_NAVIGATION : View.SYSTEM_UI_FLAG_VISIBLE);
	}
}
