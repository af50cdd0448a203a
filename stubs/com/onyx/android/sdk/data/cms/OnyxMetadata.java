package com.onyx.android.sdk.data.cms;

/**
 * Stand-in for the book metadata record of an e-ink device vendor's SDK, which no package
 * registry serves. A generic device has no vendor library, so no record is made from a file.
 */
public class OnyxMetadata {
	public static OnyxMetadata createFromFile(String path) {
		return null;
	}

	public void setProgress(OnyxBookProgress progress) {
	}
}
