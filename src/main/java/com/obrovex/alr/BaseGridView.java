/*
 * A GridView whose behaviour depends on the value of AlApp.isDevice0(): it can turn on fast
 * scrolling, send invalidate through an overload found by reflection, set an N2EpdController mode
 * before drawing, and map keys to paging. onKeyDown does the paging by moving the selection one
 * screenful of items, and onKeyUp swallows the matching releases so GridView never handles them.
 * getNumColumnsCompat reads the column count through APIWrap from API 11, and before that from
 * GridView's private field by reflection.
 */
package com.obrovex.alr;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.GridView;

import com.obrovex.util.APIWrap;
import com.obrovex.util.N2EpdController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class BaseGridView extends GridView {
    /**
     * All three constructors call this, so fast scrolling is set however the view is built; it
     * applies only when isDevice0() is 0, and the always-visible thumb only from API 11.
     */
    private void init() {
        if (AlApp.isDevice0() == 0) {
            setFastScrollEnabled(true);
            if (AlApp.IS_API >= 11) {
                APIWrap.setWrapFastScrollAlwaysVisible(this);
            }
        }
    }

    public BaseGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public BaseGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BaseGridView(Context context) {
        super(context);
        init();
    }

    /**
     * Below API 11 it returns 0 if the field cannot be read, because any exception is swallowed.
     */
    protected int getNumColumnsCompat() {

        if (AlApp.IS_API >= 11) {
            return APIWrap.getNumColumns(this);
        } else {
            int columns = 0;
            try {
                Field numColumns = GridView.class.getDeclaredField("mNumColumns");
                if (null != numColumns) {
                    numColumns.setAccessible(true);
                    columns = numColumns.getInt(this);
                    // Access is turned off again after the read, so the reflected field is left as
                    // it was found.
                    numColumns.setAccessible(false);
                }
            } catch (Exception e) {
            }
            return columns;
        }
    }

    /**
     * Moves one screenful forward: the new first item is the one just past the last visible. With
     * items 10..19 visible, shift is 9 and the selection goes to 20; with 15 items and 10..14
     * visible, 15 is clamped to 14.
     */
    private void scrollToNext() {
        int curpos = getFirstVisiblePosition();
        int shift = getLastVisiblePosition() - curpos;

        curpos = curpos + shift + 1;

        if (curpos >= getCount()) curpos = getCount() - 1;
        setSelection(curpos);
    }

    /**
     * Steps back by shift rather than shift+1: with 20..29 visible the selection goes to 11, which
     * keeps the old first item on screen; anything below 0 is clamped to 0.
     */
    private void scrollToPrevious() {
        int curpos = getFirstVisiblePosition();
        int shift = getLastVisiblePosition() - curpos;

        curpos = curpos - shift;

        if (curpos < 0) curpos = 0;
        setSelection(curpos);
    }

    /**
     * Looked up the first time invalidate runs on device 1 and then cached; if the lookup fails it
     * stays null and is tried again on each later call.
     */
    Method invalidateSonyMethod = null;
    @Override
    public void invalidate() {
        if (AlApp.isDevice0() == 1) {
            if (invalidateSonyMethod == null) {
                try {
                    invalidateSonyMethod = super.getClass().getMethod("invalidate", int.class);
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                }
            }
            if (invalidateSonyMethod != null) {
                try {
                    // If the call succeeds, the plain invalidate is skipped; if it throws, control
                    // falls through to super.invalidate().
                    invalidateSonyMethod.invoke(this, 0x03);
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        super.invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (AlApp.isDevice0() == 2) {
            // Runs before every draw on device 2, and the cast fails if the view's context is not
            // an Activity.
            N2EpdController.setMode(2, 1, 5, (Activity) getContext());
        }
        super.onDraw(canvas);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // hardware volume buttons
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) return true;
        // Volume releases are always swallowed, to match onKeyDown, which turns volume presses
        // into paging on every device.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) return true;

        boolean prev = false;
        boolean next = false;
        if (AlApp.isDevice0() == 2) { // no paging keys handled
        } else if (AlApp.isDevice0() == 1) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_UNKNOWN:
                    // On device 1 these keys arrive as KEYCODE_UNKNOWN and are told apart only by
                    // scan code.
                    switch (event.getScanCode()) {
                        case 105:
                            prev = true;
                            break;
                        case 106:
                            next = true;
                            break;
                    }
                    break;
            }
        } else if (AlApp.isDevice0() == 4) {
            switch (keyCode) {
                case 143:
                    prev = true;
                    break;
                case 144:
                    next = true;
                    break;
            }
        } else if (AlApp.isDevice0() == 3) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_PAGE_DOWN:
                    next = true;
                    break;
                case KeyEvent.KEYCODE_PAGE_UP:
                    prev = true;
                    break;
            }
        } else if (AlApp.isDevice0() == 8) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_PAGE_DOWN:
                    next = true;
                    break;
                case KeyEvent.KEYCODE_PAGE_UP:
                    prev = true;
                    break;
            }
        }

        // A release of a paging key is consumed with no action, because the scroll already
        // happened on the press.
        if (prev || next) {
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean prev = false;
        boolean next = false;
        // The volume checks come before the device branches, so they page even on device 2, which
        // maps no other keys.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            prev = true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            next = true;
        } else if (AlApp.isDevice0() == 2) { // no paging keys handled
        } else if (AlApp.isDevice0() == 1) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_UNKNOWN:
                    switch (event.getScanCode()) {
                        case 105:
                            prev = true;
                            break;
                        case 106:
                            next = true;
                            break;
                    }
                    break;
            }
        } else if (AlApp.isDevice0() == 4) {
            switch (keyCode) {
                case 143:
                    prev = true;
                    break;
                case 144:
                    next = true;
                    break;
            }
        } else if (AlApp.isDevice0() == 3) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_PAGE_DOWN:
                    next = true;
                    break;
                case KeyEvent.KEYCODE_PAGE_UP:
                    prev = true;
                    break;
            }
        } else if (AlApp.isDevice0() == 8) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_PAGE_DOWN:
                    next = true;
                    break;
                case KeyEvent.KEYCODE_PAGE_UP:
                    prev = true;
                    break;
            }
        }

        // Each key sets at most one flag; returning true stops GridView from also moving the
        // selection.
        if (prev) {
            scrollToPrevious();
            return true;
        }

        if (next) {
            scrollToNext();
            return true;
        }
        // Any key not mapped to paging gets GridView's normal handling.
        return super.onKeyDown(keyCode, event);
    }
}
