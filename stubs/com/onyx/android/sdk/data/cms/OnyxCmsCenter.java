package com.onyx.android.sdk.data.cms;

import android.content.Context;

/**
 * Stand-in for the content-provider access of an e-ink device vendor's SDK, which no package
 * registry serves. A generic device has no vendor library: nothing is found and nothing is
 * stored.
 */
public class OnyxCmsCenter {
	public static OnyxMetadata getMetadata(Context context, String path) {
		return null;
	}

	public static void updateMetadata(Context context, OnyxMetadata data) {
	}

	public static void insertMetadata(Context context, OnyxMetadata data) {
	}
}
