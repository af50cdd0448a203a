/*
 * A ListView that pages by whole screens on the volume keys and on page keys specific to each
 * device type, and adjusts redrawing by the device type that AlApp.isDevice0() reports. Each
 * constructor runs init, which turns on fast scroll only for device type 0. onKeyDown turns a key
 * into a previous or next flag and scrolls one screen. onKeyUp consumes the release of those same
 * keys. invalidate and onDraw hand refresh work to device-specific calls for types 1 and 2.
 */
package com.obrovex.alr;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.ListView;

import com.obrovex.util.APIWrap;
import com.obrovex.util.N2EpdController;

import java.lang.reflect.Method;

public class BaseListView extends ListView {
	/**
	 * Called by each of the three constructors. The always-visible fast-scroll wrapper is called
	 * only at API level 11 or above.
	 */
	private void init() {
        // fast scroll only on devices without e-ink specific handling
        if (AlApp.isDevice0() == 0) {
	        setFastScrollEnabled(true);
	        if (AlApp.IS_API >= 11) APIWrap.setWrapFastScrollAlwaysVisible(this);
        }
	}
	
	public BaseListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	public BaseListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public BaseListView(Context context) {
		super(context);
		init();
	}	

	/**
	 * Moves the last visible row to the top, so the next screen starts with the row that was
	 * partly shown at the bottom. For example, if rows 0 to 7 are visible, row 7 becomes the first
	 * row.
	 */
	private void scrollToNext() {
    	int last = getLastVisiblePosition();
    	if (last < getCount()) setSelectionFromTop(last, 0);
	}

	/**
	 * Asks for the row after the first visible one with a top offset equal to the list height,
	 * which pulls the earlier rows into view above it. The index is clamped to the last row: with
	 * 5 rows and row 4 first, 5 becomes 4.
	 */
	private void scrollToPrevious() {
		int first = getFirstVisiblePosition() + 1;
    	setSelectionFromTop(first >= getCount() ? getCount() - 1 : first, getHeight());
	}	

    /**
     * Holds the result of the reflective lookup. If the lookup throws, the field stays null, so
     * the lookup is tried again on every invalidate call.
     */
    Method invalidateSonyMethod = null;
    
	@Override
	public void invalidate() {

        // on device type 1 try the device specific invalidate(int) with mode 3
        if (AlApp.isDevice0() == 1) {
            if (invalidateSonyMethod == null) {
                try {
                    invalidateSonyMethod = super.getClass().getMethod("invalidate", int.class);
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                }
            }
            if (invalidateSonyMethod != null)
                try {
                    // On success this returns early, so the plain invalidate is skipped. If the
                    // invoke throws, control falls through to super.invalidate().
                    invalidateSonyMethod.invoke(this, 3);
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }
        super.invalidate();
	}

    @Override
    protected void onDraw(Canvas canvas) {
        if (AlApp.isDevice0() == 2) {
            // The context is cast to Activity, so for device type 2 this view must be inflated
            // with an Activity context, or the cast throws.
            N2EpdController.setMode(2, 1, 5, (Activity) getContext());
        }
        
        super.onDraw(canvas);
    }	
	
	@Override
    public boolean onKeyUp(int ikey, KeyEvent event) {
		// Returns true for the release of each key that onKeyDown uses for paging, so the release
		// does not reach ListView's default handling. Volume keys are consumed on every device
		// type.
		boolean res = true;
		
        if (ikey == KeyEvent.KEYCODE_VOLUME_UP) return res;
        if (ikey == KeyEvent.KEYCODE_VOLUME_DOWN) return res;
        
        if (AlApp.isDevice0() == 1) {
            if (ikey == 0) {
            	switch (event.getScanCode()) {
            	case 105: 
            		return res;
            	case 106: 
            		return res;
            	default:
            		break;
            	}
            }
		} else  if (AlApp.isDevice0() == 3 || AlApp.isDevice0() == 8) {
            switch (ikey) {
            case KeyEvent.KEYCODE_PAGE_UP:
            	return res;
            case KeyEvent.KEYCODE_PAGE_DOWN:
            	return res;
            default:
            	break;
            }
		} else  if (AlApp.isDevice0() == 4) {
            switch (ikey) {
            case 143:
            	return res;
            case 144:
            	return res;
            default:
            	break;
            }
		}
		
        return super.onKeyUp(ikey, event);
    }

    @Override
    public boolean onKeyDown(int ikey, KeyEvent event) {
        boolean next = false;
        boolean prev = false;

        if (ikey == KeyEvent.KEYCODE_VOLUME_UP) prev= true;
        else if (ikey == KeyEvent.KEYCODE_VOLUME_DOWN) next = true;
        else {
	        if (AlApp.isDevice0() == 1) {
	            if (ikey == 0) {
	            	switch (event.getScanCode()) {
	            	case 105: // Page Up
	            		prev = true;
	            		break;
	            	case 106: // Page Down
	            		next = true;
	            		break;
	            	default:
	            		break;
	            	}
	            }
			} else if (AlApp.isDevice0() == 3 || AlApp.isDevice0() == 8) {
	            switch (ikey) {
	            case KeyEvent.KEYCODE_PAGE_UP:
	            	prev = true;
	            	break;
	            case KeyEvent.KEYCODE_PAGE_DOWN:
	            	next = true;
	            	break;
	            default:
	            	break;
	            }
			} else if (AlApp.isDevice0() == 4) {
	            switch (ikey) {
	            case 143:
	            	prev = true;
	            	break;
	            case 144:
	            	next = true;
	            	break;
	            default:
	            	break;
	            }
			}
        }
        
    	// Only a key that set a flag is consumed here. Any other key goes to ListView's default
    	// handling.
    	if (prev) {
    		scrollToPrevious();
       		return true;
       	} else if (next) {
       		scrollToNext();
       		return true;
       	}

    	return super.onKeyDown(ikey, event);
    }	
    
}
