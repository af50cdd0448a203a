package com.obrovex.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * Opening a file of the app in a viewer, which APIWrap uses from API 24 on, where a file:// link
 * may not leave the app. The file goes out as a content:// link of the app's file provider
 * (authority: package name + ".fileprovider") with read permission granted.
 */
public class APIWrap24 {
	public static final Intent getOpenFileIntent(Activity activity, String filename) {
		Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider",
				new File(Uri.parse(filename).getPath()));
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, "image/*");
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		return intent;
	}
}
