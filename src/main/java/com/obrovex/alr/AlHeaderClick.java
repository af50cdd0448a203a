/*
 * Makes the header area a tap target: a completed tap runs the command number stored in the
 * keytap_header preference. doit set to true means the next ACTION_UP is ignored. A down event
 * clears it unless AlApp.lock_touch is set, and a cancel sets it again. Returning true for every
 * event keeps the gesture's later events coming to this view.
 */
package com.obrovex.alr;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.reader.implement.R;

public class AlHeaderClick extends FrameLayout {

	private boolean doit = true;
	private AlReader3Activity parent;

	public AlHeaderClick(Context context, AttributeSet attrs) {
		super(context, attrs);
		parent = (AlReader3Activity) context;
	}

	public AlHeaderClick(Context context) {
		super(context);
		parent = (AlReader3Activity) context;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			doit = false;
			if (AlApp.lock_touch) {
				doit = true;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			doit = true;
			break;

		case MotionEvent.ACTION_UP:
			if (doit)
				break;
			else
				doit = true;

			// lock_touch is checked again at release, so a lock that starts mid-tap still blocks
			// the command.
			if (AlApp.lock_touch)
				return true;

			int action = PrefManager.getInt(R.string.keytap_header);

			parent.onCustomCommand(action, 0);
			break;

		default:
			break;
		}

		return true;
	}
}
