package com.obrovex.util;

import android.content.Context;

/**
 * Library hook of one device vendor (device type 1). That device is not rebuilt: this is a
 * stand-in. A generic device has no vendor library, so no book is found there (id 0) and the
 * calls on an id do nothing.
 */
public class SonyBookSelector {
	public SonyBookSelector(Context context) {
	}

	public long getContentId(String path) {
		return 0L;
	}

	public void setReadingTime(long id) {
	}

	public void requestBookSelection(long id) {
	}
}
