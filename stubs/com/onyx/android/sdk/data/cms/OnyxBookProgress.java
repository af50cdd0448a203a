package com.onyx.android.sdk.data.cms;

/**
 * Stand-in for the reading-progress record of an e-ink device vendor's SDK, which no package
 * registry serves. A generic device has no vendor library to hand it to, so it keeps nothing.
 */
public class OnyxBookProgress {
	public OnyxBookProgress(int currentPage, int totalPages) {
	}
}
