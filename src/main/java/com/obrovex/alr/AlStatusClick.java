/*
 * A status-bar layout that turns a completed tap into the reader command configured under
 * keytap_status and sends it to the hosting AlReader3Activity. A press arms the tap unless
 * AlApp.lock_touch is set, the release fires it once, and a cancel disarms it. Every event is
 * consumed so that the release reaches this view.
 */
package com.obrovex.alr;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.reader.implement.R;

public class AlStatusClick extends LinearLayout {

	private AlReader3Activity parent;				
	/**
	 * When true, the next release is ignored.
	 */
	private boolean doit = true;
	
	public AlStatusClick(Context context, AttributeSet attrs) {
		super(context, attrs);
		parent = (AlReader3Activity)context;
	}

	public AlStatusClick(Context context) {
		super(context);
		parent = (AlReader3Activity)context;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()){
		case MotionEvent.ACTION_DOWN:
			doit = false;
			if (AlApp.lock_touch) doit = true;
			break;
		case MotionEvent.ACTION_UP:
			if (doit) break;
			doit = true;
			if (AlApp.lock_touch) return true;
			
			parent.onCustomCommand(PrefManager.getInt(R.string.keytap_status), 0);
			break;
		case MotionEvent.ACTION_CANCEL:
			doit = true;
			break;
		}
		return true;
	}
	
	
}
