package com.onyx.android.sdk.data.cms;

import android.content.Context;

/**
 * Stand-in for the reading-history access of an e-ink device vendor's SDK, which no package
 * registry serves. A generic device keeps no vendor history, so nothing is recorded.
 */
public class OnyxHistoryEntryHelper {
	public static void recordFinishReading(Context context, OnyxBookProgress progress) {
	}
}
