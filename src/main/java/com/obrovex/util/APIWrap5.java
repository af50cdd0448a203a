package com.obrovex.util;

import android.view.MotionEvent;

/**
 * Multi-touch calls, which APIWrap uses only above API 5.
 */
public class APIWrap5 {
	public static final int getPointerCount(MotionEvent ev) {
		return ev.getPointerCount();
	}

	public static final float getX(MotionEvent ev, int id) {
		return ev.getX(id);
	}

	public static final float getY(MotionEvent ev, int id) {
		return ev.getY(id);
	}
}
