package com.obrovex.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

/**
 * Run-time storage permission, which APIWrap uses from API 23 on. A request answers through
 * onRequestPermissionsResult with request code 1000.
 */
public class APIWrap23 {
	public static final boolean testPermission(Activity activity) {
		return activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
	}

	public static final boolean verifyPermission(Activity activity) {
		if (testPermission(activity))
			return true;
		activity.requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1000);
		return false;
	}
}
