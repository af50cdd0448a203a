package com.umeng.commonsdk;

import android.content.Context;

/**
 * Stand-in for the set-up class of an analytics SDK, which no package registry serves. Nothing
 * is configured and nothing is sent anywhere.
 */
public class UMConfigure {
	public static void init(Context context, int deviceType, String pushSecret) {
	}

	public static void setLogEnabled(boolean enabled) {
	}
}
