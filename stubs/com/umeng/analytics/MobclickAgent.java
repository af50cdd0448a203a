package com.umeng.analytics;

import android.content.Context;

/**
 * Stand-in for the session reporter of an analytics SDK, which no package registry serves.
 * Nothing is recorded and nothing is sent anywhere.
 */
public class MobclickAgent {
	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
