/*
 * Renders the current book page and translates touch input into reader commands, selection edits
 * and page moves. setRecalc is the central entry point: it asks main_calc to recompute the page,
 * may start a page-turn or auto-scroll animation in CustomAnimate, and then requests a redraw in a
 * way that depends on the device kind reported by AlApp.isDevice0(). onDraw either advances a
 * running animation and schedules its next frame, or draws the text through main_calc, and then
 * overlays a temporary setting value or the selection context icon. onTouchEvent records each
 * gesture in mousePoint and dispatches to onMyTap, onMyShiftX, onMyShiftY or onMyMulti, which call
 * parent.onCustomCommand or setRecalc. Much of the state is global in AlApp (SCREEN_MODE, fMark0,
 * linkPressed, lock_touch), so these methods depend on one another through it.
 */
package com.obrovex.alr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.obrovex.formats.AlMarker;
import com.obrovex.util.APIWrap;
import com.obrovex.util.N2EpdController;
import com.onyx.android.sdk.device.EpdController;
import com.reader.implement.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class AlView extends View {
    /**
     * Set when a selection gesture ends or setRecalc gets command 10 in mode 0. onDraw shows the
     * context icon only while this is true and SCREEN_MODE is 2. Touch-down and long-press
     * selection clear it again.
     */
    private boolean paintContextMenu = false;
    private Bitmap paintContextBitmap = null;
    /**
     * Time of the last invalidate() call. onDraw subtracts it from the current time to pace
     * auto-scroll frames.
     */
    private long lastCommandTime = 0;
    /**
     * Counts redraws on devices with special refresh handling. Once it passes
     * PrefManager.getEINKMax() while SCREEN_MODE is 0, the next redraw uses a different refresh
     * call and the counter goes back to 0.
     */
    private int eINKCounter = 0;

    Context mcontext;
    AlReader3Activity parent;

    private boolean paintTuneValue = false;
    private int paintTuneMode = 0;
    private long paintTuneValueStart = 0;
    /**
     * How long, in milliseconds, the value overlay stays visible after setPaintTuneValue.
     */
    private static final long PAINT_TUNEVALUE_TIME = 1500;

    private Paint.FontMetrics mFM = new Paint.FontMetrics();
    private RectF mRect = new RectF();
    private Paint mPaint = new Paint();
    private static final int MULTI_NONE = 0;
    private static final int MULTI_PRESENT = 1;
    private static final int MULTI_FONT = 2;
    private static final int MULTI_SLIDEX = 3;
    private static final int MULTI_SLIDEY = 4;

    /**
     * Posts mASW2Proc for the wave-style auto-scroll (types 2 and 3). ASW2Restart is true while a
     * post is pending, so enableASW2 never queues a second one.
     */
    private final Handler handlerASW2 = new Handler();
    private boolean ASW2Restart = false;
    Runnable mASW2Proc = new Runnable() {
        public void run() {
            ASW2Restart = false;
            AlView.this.postInvalidateDelayed(0);
        }
    };

    /**
     * Per-gesture touch state. It is reset on every ACTION_DOWN and shared by the touch handlers
     * and the long-press runnable.
     */
    private class MousePoint {
        /**
         * Index 0 holds the first pointer and index 1 the second. Index 1 is -1 until a second
         * pointer goes down. The shift handlers advance these start points by one step each time
         * they issue a command, so the remaining drag distance is measured from the last command.
         */
        int[] start_x = new int[]{0,0};
        int[] start_y = new int[]{0,0};
        /**
         * -1 means the up/down commands for this gesture are not chosen yet. The first shift or
         * multi-touch event resolves them from preferences. 0 disables that direction.
         */
        int shiftcomUp = -1;
        int shiftcomDn = -1;
        boolean ismovex = false;
        boolean ismovey = false;
        /**
         * True once the gesture has been fully handled. Later move and up events then do nothing,
         * so the same gesture cannot trigger a second tap or shift.
         */
        boolean doit = false;
        /**
         * Stays true while the finger has not moved more than half of moveValue. Only then can a
         * held finger become a long press.
         */
        boolean maybelong = true;
        int multi = MULTI_NONE;
        /**
         * In selection mode with option bit 0x800, chooses which end of fMark0 follows the finger:
         * true moves startPos, false moves stopPos.
         */
        boolean select_start = false;
        int last_x = 0;
        int last_y = 0;
        /**
         * Screen rectangle of the context icon as last drawn by onDraw. ACTION_DOWN tests it, with
         * a 15 px margin, to open dialog 14.
         */
        Rect contextRect = new Rect();
    }

    private MousePoint mousePoint = new MousePoint();

    /**
     * Movement threshold in pixels, 30 dp. At density 2 it is 60 px: a drag must pass 60 px before
     * it counts as a shift, and most steps are 60 or 120 px.
     */
    private int moveValue = (int) (30 * AlApp.main_metrics.density);
    /**
     * Hit tolerance of 10 dp passed to main_calc when looking for a link, image, word or text
     * under the finger.
     */
    private int linkAreal = (int) (10 * AlApp.main_metrics.density);

    public AlView(Context context)
    {
        super(context);
        mcontext = context;
        // The context must be an AlReader3Activity, because parent is used for commands, dialogs
        // and its child views. Any other context throws ClassCastException here.
        parent = (AlReader3Activity) context;
    }

    /**
     * Frame delay in milliseconds for animations. It is static, so every instance shares it.
     * setRecalc sets it to 10 for page-turn animation, or derives it from the auto-scroll speed.
     */
    private static long timeCadr = 25L;

    /**
     * Leaves selection mode and clears the selection mark before asking for a full recalculation
     * (command 1), so the highlight disappears on the next draw.
     */
    public void clearSelect () {
        AlApp.SCREEN_MODE = 0;
        AlMarker.clear(AlApp.fMark0);
        setRecalc(1, -1, 0);
    }

    /**
     * Runs a recalculation command in main_calc, starts any animation it calls for, and requests a
     * redraw. It returns false only when auto-scroll (command 2 in SCREEN_MODE 3) could not move
     * the page; onDraw uses that to stop scrolling. The arguments can be overridden before use:
     * arg2 carries the animation direction for commands 2 and 4.
     */
    public boolean setRecalc(int what, int arg1, int arg2)
    {
        // If the book position has moved away from the page start that main_calc holds, any
        // command becomes a full recalculation at the book position. This keeps the page from
        // being drawn at a stale position.
        if (AlApp.main_book.book_position != AlApp.main_calc.getStartPoint()) {
            Log.d("replace " + what + " " + arg1, "" + AlApp.main_book.book_position);
            arg1 = AlApp.main_book.book_position;
            what = 1;
        }

        // Any command except a plain recalculation ends a special screen mode. Modes 3 and 4 keep
        // their mode, and mode 4 also keeps its mark.
        if (AlApp.SCREEN_MODE != 0 && what != 1) {
            if (AlApp.SCREEN_MODE != 3 && AlApp.SCREEN_MODE != 4) {
                // The low byte of the background type decides whether the separate background view
                // must be redrawn. Types 0, 4 and 5 never need it. Type 3 needs it unless its
                // second byte equals 1 (0x100). Every other type always needs it.
                int background = ProfileManager.useBackgroundType0();
                switch (background & 0xff) {
                    case 0:
                    case 4:
                    case 5:
                        break;
                    case 3:
                        if ((background & 0xff00) == 256)
                            break;
                        // otherwise falls through to the background redraw
                    default:
                        // Runs on the UI thread because setRecalc can be reached from code that is
                        // not on it.
                        AlApp.main_activity.runOnUiThread(new Runnable() {
                            public void run() {
                                parent.vis_background.invalidate();
                            }
                        });
                        break;
                }

                if (AlApp.SCREEN_MODE != 4) AlApp.SCREEN_MODE = 0;
            }

            if (AlApp.SCREEN_MODE != 4) AlMarker.clear(AlApp.fMark0);
        }

        // Command 10 in normal mode sets paintContextMenu, so a selection started this way shows
        // the context icon.
        if (AlApp.SCREEN_MODE == 0 && what == 10) {
            paintContextMenu = true;
        }

        // Kept so the animation code below can tell whether the page start actually changed. No
        // page-turn or scroll animation starts for a command that left the page where it was.
        int old_start = AlApp.main_calc.getStartPoint();

        // Command 8 reports a new position even when main_calc.setRecalc returns false.
        if (AlApp.main_calc.setRecalc(this, what, arg1) || what == 8) {
            if (AlApp.main_activity != null) onNewPosition();
        }

        boolean draw = true;

        switch (what) {
            case 2:
                if (AlApp.SCREEN_MODE == 3) {
                    if (old_start != AlApp.main_calc.getStartPoint()) {
                        // Frame delay for auto-scroll: the low 24 bits of the speed preference
                        // divided by twice the page height, capped at 100 ms. For example, 240000
                        // with a height of 1500 gives 80 ms. The float result is truncated, so
                        // small values can reach 0.
                        timeCadr = (long) ((float) (PrefManager.getInt(R.string.keymain_as) & 0xffffff) /
                                (2.0f * AlApp.main_calc.getH()));
                        timeCadr = Math.min(timeCadr, 100);
                        CustomAnimate.start_as(AlApp.main_calc.getW(), AlApp.main_calc.getH());
                    } else {
                        // The page did not move, so auto-scroll ends: the mode returns to 0,
                        // main_calc draws its bitmap, and false tells the caller to stop.
                        AlApp.SCREEN_MODE = 0;
                        AlApp.main_calc.DrawNeedBitmap();
                        draw = false;
                    }
                    break;
                }
            // Command 2 outside SCREEN_MODE 3 falls through to here. A page-turn animation runs
            // only on device kind 0, without the white theme, and only when the page start really
            // changed.
            case 4: {
                if (AlApp.isDevice0() == 0) {
                    if (!PrefManager.isNeedWhiteTheme()) {
                        if (old_start != AlApp.main_calc.getStartPoint()) {
                            // The low nibble of the animator preference picks the effect. 0 turns
                            // animation off by zeroing arg2. 2 fills in a default direction code
                            // when the caller gave none, one value for command 2 and another for
                            // command 4. Other values keep the caller's arg2.
                            switch (PrefManager.getAnimator() & 0xf) {
                                case 0:
                                    arg2 = 0;
                                    break;
                                case 2:
                                    if (arg2 == 0) {
                                        if (what == 2) {
                                            arg2 = 0x01000000;
                                        } else {
                                            arg2 = 0x02000000;
                                        }
                                    }
                                    break;
                            }

                            if (arg2 != 0) {
                                // Vertical offset of the animated area: the height of the status
                                // bar or the left header, whichever the screen flag selects, when
                                // that view is visible. Otherwise 0.
                                int top_id = 0;

                                timeCadr = 10;

                                if (AlApp.main_activity != null) {
                                    if (PrefManager.getScreenFlag(0x02000000)) {
                                        if (AlApp.main_activity.vis_status.getVisibility() == View.VISIBLE) {
                                            top_id = AlApp.main_activity.vis_status.getHeight();
                                        }
                                    } else {
                                        if (AlApp.main_activity.vis_headerL.getVisibility() == View.VISIBLE)
                                            top_id = AlApp.main_activity.vis_headerL.getHeight();
                                    }
                                }

                                // When bits 4-7 of the animator preference equal 128, the
                                // direction code is always taken from the command number,
                                // replacing any caller value.
                                if ((PrefManager.getAnimator() & 0xf0) == 128) {
                                    if (what == 2) {
                                        arg2 = 0x01000000;
                                    } else {
                                        arg2 = 0x02000000;
                                    }
                                }

                                CustomAnimate.start(moveValue, AlApp.main_calc.getW(), AlApp.main_calc.getH(), arg2, top_id, parent.glsfv);
                            }
                        }
                    }
                }
            }
            break;
        }

        // The page is now redrawn in the way each device kind needs. Kinds 3 and 8 use
        // EpdController's GC update once the counter passes the maximum in normal mode, and a
        // normal invalidate otherwise.
        if (AlApp.isDevice0() == 3 || AlApp.isDevice0() == 8) {
            eINKCounter++;
            if (AlApp.SCREEN_MODE == 0 && eINKCounter > PrefManager.getEINKMax()) {
                EpdController.invalidate(this, EpdController.UpdateMode.GC);
                eINKCounter = 0;
            } else {
                invalidate();
            }
        } else if (AlApp.isDevice0() == 4 || AlApp.isDevice0() == 6 || AlApp.isDevice0() == 9) {
            // Kinds 4, 6 and 9 look up View.requestEpdMode(int) by reflection and cache it. They
            // call it with 1 only when the counter passes the maximum, and they always invalidate
            // afterwards. A missing method is logged and only the plain redraw happens.
            eINKCounter++;
            int flag = 0;
            if (AlApp.SCREEN_MODE == 0 && eINKCounter > PrefManager.getEINKMax()) {
                eINKCounter = 0;
                flag = 1;
            }
            try {
                if (invalidateMethod0 == null) {
                    invalidateMethod0 = View.class.getMethod("requestEpdMode", int.class);
                }
                if (invalidateMethod0 != null && flag != 0) {
                    invalidateMethod0.invoke(this, flag);
                }
            } catch (Exception e) {
                Log.e("texet update", "error");
            }
            invalidate();
        } else if (AlApp.isDevice0() == 7 || AlApp.isDevice0() == 10) {
            // Kinds 7 and 10 try postInvalidate(int) first and requestEpdMode(int) only if that
            // lookup failed, then cache whichever was found. When the counter passes the maximum
            // they call the found method instead of invalidate. Between those points, or when
            // neither method exists, they use a plain invalidate.
            eINKCounter++;
            if (AlApp.SCREEN_MODE == 0 && eINKCounter > PrefManager.getEINKMax()) {
                eINKCounter = 0;
                try {
                    if (invalidateMethod0 == null && invalidateMethod1 == null) {
                        try {
                            invalidateMethod0 = View.class.getMethod("postInvalidate", int.class);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e("texetpostInvalidate", "not found");
                        }
                        if (invalidateMethod0 == null) {
                            try {
                                invalidateMethod1 = View.class.getMethod("requestEpdMode", int.class);
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.e("texetrequestEpdMode", "not found");
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }


                if (invalidateMethod0 != null) {
                  try {
                    if (invalidateMethod0 != null) {
                        invalidateMethod0.invoke(this, 98);
                    } else {
                        invalidate();
                    }
                   } catch (Exception e) {
                     e.printStackTrace();
                     Log.e("texet update 0", "error");
                   }
                } else if (invalidateMethod1 != null) {
                  try {
                    if (invalidateMethod1 != null) {
                        invalidateMethod1.invoke(this, 1);
                    } else {
                        invalidate();
                    }
                   } catch (Exception e) {
                     e.printStackTrace();
                     Log.e("texet update 1", "error");
                   }
                } else {
                    invalidate();
                }
            } else {
                invalidate();
            }
        } else
            invalidate();

        return draw;
    }

    /**
     * Reflected device-specific redraw methods, looked up on first use and cached. They are shared
     * by setRecalc and invalidate().
     */
    Method invalidateMethod0 = null;
    Method invalidateMethod1 = null;
    @Override
    public void invalidate() {
        lastCommandTime = System.currentTimeMillis();

        // Kind 1 uses the reflected invalidate(int) with mode 3 for ordinary redraws. Once the
        // counter passes the maximum in normal mode it uses the plain invalidate and resets the
        // counter. Without the method it always falls back to the plain call.
        if (AlApp.isDevice0() == 1) {
            try {

                if (invalidateMethod0 == null) {
                    invalidateMethod0 = super.getClass().getMethod( "invalidate", new Class<?>[] { int.class } );
                }

            } catch (NoSuchMethodException e) {

                e.printStackTrace();
            }

            try {
                eINKCounter++;
                if (AlApp.SCREEN_MODE == 0 && eINKCounter > PrefManager.getEINKMax()) {
                    super.invalidate();
                    eINKCounter = 0;
                } else {
                    if (invalidateMethod0 != null) {
                        invalidateMethod0.invoke(this, 0x00000003);
                    } else {
                        super.invalidate();
                    }
                }

            } catch (IllegalArgumentException e) {

                e.printStackTrace();
            } catch (IllegalAccessException e) {

                e.printStackTrace();
            } catch (InvocationTargetException e) {

                e.printStackTrace();
            }
        } else if (AlApp.isDevice0() == 11) {
            try {

                if (invalidateMethod0 == null) {
                    invalidateMethod0 = super.getClass().getMethod( "invalidate", new Class<?>[] { int.class } );
                }
            } catch (NoSuchMethodException e) {

                e.printStackTrace();
            }

            try {
                eINKCounter++;
                if (AlApp.SCREEN_MODE == 0 && eINKCounter > PrefManager.getEINKMax()) {
                    if (invalidateMethod0 != null) {
                        invalidateMethod0.invoke(this, 0x20000005);
                    }
                    else
                        super.invalidate();

                    eINKCounter = 0;
                } else {
                    if (invalidateMethod0 != null) {
                        invalidateMethod0.invoke(this, 0x10000904);
                    } else {
                        super.invalidate();
                    }
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();

            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        } else if (AlApp.isDevice0() == 5) {
            try {

                if (invalidateMethod0 == null) {
                    invalidateMethod0 = super.getClass().getMethod( "postInvalidate", new Class<?>[] { int.class } );
                }
            } catch (NoSuchMethodException e) {

                e.printStackTrace();
            }

            try {
                eINKCounter++;
                if (AlApp.SCREEN_MODE == 0 && eINKCounter > PrefManager.getEINKMax()) {
                    if (invalidateMethod0 != null) {
                        invalidateMethod0.invoke(this, 0x22);
                    }
                    else
                        super.invalidate();

                    eINKCounter = 0;
                } else {
                    super.invalidate();
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();

            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        } else {
            super.invalidate();
        }
    }

    /**
     * Pushes the counter far past the limit, so the next counted redraw in normal mode takes the
     * periodic branch whenever getEINKMax() is below 1000.
     */
    public void updateEink() {
        eINKCounter = 1000;
    }

    /**
     * Restarts the count one step lower than a reset to 0 does, so the next periodic redraw comes
     * one redraw later.
     */
    public void noUpdateEink() {
        eINKCounter = -1;
    }

    /**
     * Shows the name and value of a changed setting for PAINT_TUNEVALUE_TIME. Flag 1 is shown only
     * on device kind 0. Nothing is shown while the slide menu drawer is open. The redraw is
     * scheduled here unless an auto-scroll of a type other than 2 is running, because that scroll
     * already redraws continuously.
     */
    public void setPaintTuneValue(int flag) {
        if ((AlApp.isDevice0() == 0 || flag != 1) &&
                (!PrefManager.useSlideMenu() || !parent.slide_menu.isDrawerOpen(parent.slide_list0))) {
            paintTuneValueStart = System.currentTimeMillis();
            paintTuneValue = true;
            paintTuneMode = flag;

            if (!CustomAnimate.isWorkAS || CustomAnimate.getTypeAS() == 2)
                postInvalidateDelayed(100);
        }
    }

    /**
     * Draws the overlay box: the name at menu font size on the left, and the value 2.3 times
     * larger on the right. The box is centred horizontally with 15 px of extra padding on each
     * side.
     */
    private void realPaintTuneValue(Canvas canvas, int flag) {
        String names = ProfileManager.getPaintValueName(flag);
        String values = ProfileManager.getPaintValueString(flag);

        if (names != null && values != null) {
            int y_pos = 10;
            int width = getWidth();
            int shiftx = 15;

            mPaint.setAntiAlias(ProfileManager.isClearType());
            mPaint.setTextSize(ProfileManager.getFontSize(3));
            mPaint.getFontMetrics(mFM);
            int names_len = (int) mPaint.measureText(names);
            // The font metrics are read again at the larger size, so the box height h and the
            // baseline offset come from the value font. That keeps the tall value text inside the
            // box.
            mPaint.setTextSize((float) (ProfileManager.getFontSize(3) * 2.3));
            mPaint.getFontMetrics(mFM);
            int values_len = (int) mPaint.measureText(values);

            int h = (int) ((mFM.bottom - mFM.top) + mFM.leading + 0.5f);
            int base = (int) mFM.bottom;

            mRect.top = y_pos;
            mRect.left = (width - names_len - values_len) >> 1;
            mRect.left -= shiftx;
            mRect.right = width - mRect.left;

            // When the custom menu is open at the top, the box moves out of its way. In portrait
            // it drops to the bottom edge. In landscape it slides left so its left edge sits at
            // shiftx while its width stays the same.
            if (parent.customMenu != null && parent.customMenu.isShowMenu() && parent.customMenu.isMenuUp()) {
                if (AlApp.main_metrics.heightPixels > AlApp.main_metrics.widthPixels) {
                    mRect.top = getHeight() - y_pos - h;
                } else {
                    // move the box to the left edge
                    int shift = (int) (mRect.left - shiftx);
                    mRect.left -= shift;
                    mRect.right -= shift;
                }
            }

            mRect.bottom = mRect.top + h;
            // The rectangle is first grown by 1 px and filled in the border colour, then shrunk
            // back and filled in the background colour. This leaves a 1 px rounded outline. The
            // high byte is forced to 0xff so the preference colours are fully opaque; devices
            // other than kind 0 get black on white.
            mRect.top -= 1;
            mRect.left -= 1;
            mRect.right += 1;
            mRect.bottom += 1;

            mPaint.setColor((AlApp.isDevice0() == 0) ? PrefManager.getMenuIconColor() | 0xff000000 : Color.BLACK);
            canvas.drawRoundRect(mRect, 5, 5, mPaint);
            mRect.top += 1;
            mRect.left += 1;
            mRect.right -= 1;
            mRect.bottom -= 1;
            mPaint.setColor((AlApp.isDevice0() == 0) ? PrefManager.getMenuBackColor() | 0xff000000 : Color.WHITE);
            canvas.drawRoundRect(mRect, 5, 5, mPaint);

            mPaint.setColor((AlApp.isDevice0() == 0) ? PrefManager.getMenuIconColor() | 0xff000000 : Color.BLACK);
            // Both strings share the bottom baseline of the value font. The value is right-aligned
            // 10 px from the right edge and the name starts 10 px from the left edge.
            canvas.drawText(values, mRect.right - values_len - 10, mRect.bottom - base, mPaint);
            mPaint.setTextSize(ProfileManager.getFontSize(3));
            canvas.drawText(names, mRect.left + 10, mRect.bottom - base, mPaint);
        }
    }

    /**
     * Moves the wave auto-scroll to its next item and schedules one redraw after its wave time.
     * The ASW2Restart guard means repeated onDraw calls before the post fires add nothing.
     */
    private void enableASW2() {
        if (ASW2Restart) return;
        ASW2Restart = true;
        CustomAnimate.wave2NextItem();
        handlerASW2.postDelayed(mASW2Proc, CustomAnimate.getWave2Time());
    }

    protected void onDraw(Canvas canvas)
    {
        // Device kind 2 sets its refresh mode before each draw. It uses a distinct mode once the
        // counter passes the maximum, and otherwise picks between two modes by bit 0x4000 of the
        // image options.
        if (AlApp.isDevice0() == 2) {
            eINKCounter++;
            if (AlApp.SCREEN_MODE == 0 && eINKCounter > PrefManager.getEINKMax()) {
                N2EpdController.setMode(2, 0, 5, parent);
                eINKCounter = 0;
            } else
            if ((PrefManager.getInt(R.string.keyoptuser_image) & 0x4000) != 0) {
                N2EpdController.setMode(2, 1, 5, parent);
            } else {
                N2EpdController.setMode(2, 5, 2, parent);
            }
        }

        // Releases the GL page provider once no animation is running, so it does not keep pages
        // while only static text is shown.
        if (parent.glsfv != null) {
            if (CustomAnimate.isWorkList == 0 && !CustomAnimate.isWorkAS && parent.glsfv.isPageProvider()) {
                parent.glsfv.setPageProvider0(null);
            }
        }

        // Auto-scroll draws a frame blended from the inactive and the active page bitmaps. While
        // process_as reports more to do, the next frame is scheduled. When it finishes, command 2
        // advances the page; if that fails, a full recalculation is done and a redraw follows
        // after 200 ms.
        if (CustomAnimate.isWorkAS) {
            if (CustomAnimate.process_as(canvas, AlApp.main_calc.btm[1 - AlApp.main_calc.btm_active],
                    AlApp.main_calc.btm[AlApp.main_calc.btm_active])) {
                // Time since the last redraw request. The next frame is delayed by whatever is
                // left of timeCadr, with at least 1 ms. For example, with timeCadr 25 and 10 ms
                // gone it waits 15 ms; with 30 ms gone it waits 1 ms.
                long mines = System.currentTimeMillis() - lastCommandTime;

                if (CustomAnimate.getTypeAS() == 2) {
                    enableASW2();
                } else
                    if (PrefManager.isNeedWhiteTheme() && CustomAnimate.getTypeAS() == 3) {
                        enableASW2();
                    } else {
                        postInvalidateDelayed( (mines > timeCadr) ? 1 : (timeCadr - mines));
                    }
            } else {
                if (!setRecalc(2, -1, 0)) {
                    setRecalc(1, -1, 0);
                    postInvalidateDelayed(200);
                }
            }
        } else
            if (CustomAnimate.isWorkList != 0) {
                // The page-turn animation returns a code telling how to continue. 0: redraw after
                // 10 ms only while the GL page provider is still attached. 1: redraw after one
                // frame delay. 2: redraw after 100 ms. Any other code schedules nothing here.
                int stamp = CustomAnimate.process(canvas, AlApp.main_calc.btm[1 - AlApp.main_calc.btm_active],
                        AlApp.main_calc.btm[AlApp.main_calc.btm_active]);

                switch(stamp) {
                    case 0:
                        if (parent.glsfv != null) {
                            if (parent.glsfv.isPageProvider()) postInvalidateDelayed(10);
                        }
                        break;
                    case 1:
                        postInvalidateDelayed(timeCadr);
                        break;
                    case 2:
                        postInvalidateDelayed(100);
                        break;
                }
            }

        // Normal page text is drawn only when neither kind of animation is running, because the
        // animation has already painted the whole canvas from the page bitmaps.
        if (CustomAnimate.isWorkList == 0 && !CustomAnimate.isWorkAS) {
            AlApp.main_calc.drawText(this, canvas);
        }

        // The overlay keeps scheduling redraws until its time runs out. The first draw after that
        // clears the flag, so the overlay disappears without another call.
        if (paintTuneValue) {
            if (System.currentTimeMillis() - paintTuneValueStart < PAINT_TUNEVALUE_TIME) {
                realPaintTuneValue(canvas, paintTuneMode);
                if (!CustomAnimate.isWorkAS || CustomAnimate.getTypeAS() == 2)
                    postInvalidateDelayed((AlApp.isDevice0() != 0) ? 300 : 100);
            } else
                paintTuneValue = false;
        } else
            if (AlApp.SCREEN_MODE == 2 && paintContextMenu && AlApp.is_touch) {
                // The icon bitmap is decoded once and reused. It is placed 5 dp in from the
                // bottom-right corner, and its rectangle is stored for the hit test on touch-down.
                if (paintContextBitmap == null) {
                    paintContextBitmap = BitmapFactory.decodeResource(AlApp.main_resource, R.drawable.im012);
                }

                if (paintContextBitmap != null) {
                    mousePoint.contextRect.right = (int) (getWidth() - AlApp.main_metrics.density * 5);
                    mousePoint.contextRect.left = mousePoint.contextRect.right - paintContextBitmap.getWidth();

                    mousePoint.contextRect.bottom = (int) (getHeight() - AlApp.main_metrics.density * 5);
                    mousePoint.contextRect.top = mousePoint.contextRect.bottom - paintContextBitmap.getHeight();

                    canvas.drawBitmap(paintContextBitmap, null, mousePoint.contextRect, null);
                }
            }
    }

    /**
     * Only stores a new book position through the shared app instance. setRecalc calls it when
     * main_calc reports a move.
     */
    public void onNewPosition()
    {
        AlApp.ourInstance.setBookPosition(0);
    }
	
	/**
	 * Marks the current gesture as handled, so the remaining move and up events of this touch do
	 * not shift or tap.
	 */
	public void disableNextShift()
	{
		mousePoint.doit = true;
	}

    /**
     * Acts on the kind of link found by main_calc. Kind 2 jumps inside the book with command 6.
     * Kinds 3, 7 and 9 open externally when option bit 0x8000 is set, and otherwise open a dialog.
     * removeDialog before showDialog makes the Activity build the dialog again, so it shows the
     * link just pressed and not a cached one. Kind 8 opens the link table. Other kinds are
     * ignored.
     */
    public void linkPress(AlLinkPressed linkPressed) {
        switch (linkPressed.res) {
            case 2:
                setRecalc(6, linkPressed.pos, 0);
                break;
            case 3:
                if ((PrefManager.getInt(R.string.keyoptuser_image) & 0x8000) != 0) {
                    parent.openLinkOnBrowser();
                } else {
                    parent.removeDialog(1);
                    parent.showDialog(1);
                }
                break;
            case 8:
                parent.openLinkTable();
                break;
            case 7:
                if ((PrefManager.getInt(R.string.keyoptuser_image) & 0x8000) != 0) {
                    parent.openMailExternal();
                } else {
                    parent.removeDialog(17);
                    parent.showDialog(17);
                }
                break;
            case 9:
                if ((PrefManager.getInt(R.string.keyoptuser_image) & 0x8000) != 0) {
                    parent.openFileAsBook();
                } else {
                    parent.removeDialog(26);
                    parent.showDialog(26);
                }
                break;
        }
    }

    /**
     * Handles a completed tap using the gesture start point, not x and y, except when selecting
     * text in tap mode 2. Links, images and the tap mode preference are checked first. If none of
     * them takes the tap, it becomes a zone command 1-9 from a three-by-three grid. The second
     * argument to onCustomCommand is 4 for a long tap and 3 for a short one.
     */
    protected void onMyTap(boolean longPress, int x, int y, int width, int height)
    {
        if (longPress) {
            // Bits 18-19 of the custom options choose the gesture that follows links: 1 means long
            // press and 0 means short tap, so only one of the two branches can fire for a link.
            if (AlApp.SCREEN_MODE == 0 && (PrefManager.getInt(R.string.keyoptuser_custom) >> 18 & 3) == 1 && AlApp.main_calc.getIsLink(AlApp.linkPressed, mousePoint.start_x[0], mousePoint.start_y[0], linkAreal)) {
                linkPress(AlApp.linkPressed);
                mousePoint.doit = true;
                return;
            }

            // On a long press, any image hit consumes the tap. Only result kind 4 opens it, in an
            // external viewer when option bit 0x10000 is set, and otherwise in dialog 2.
            if (AlApp.SCREEN_MODE == 0 && AlApp.main_calc.getIsImage(AlApp.linkPressed, mousePoint.start_x[0], mousePoint.start_y[0], linkAreal)) {
                if (AlApp.linkPressed.res == 4) {
                    if ((PrefManager.getInt(R.string.keyoptuser_image) & 0x10000) != 0) {
                        parent.openImageOnViewer();
                    } else
                        parent.showDialog(2);
                }
                mousePoint.doit = true;
                return;
            }

            switch (PrefManager.getTapMode(false)) {
                case 1:
                    if (AlApp.main_calc.getIsWord(AlApp.linkPressed, mousePoint.start_x[0], mousePoint.start_y[0], linkAreal) && AlApp.linkPressed.res == 5) {
                        parent.onCustomCommand(45, 0);
                    }
                    mousePoint.doit = true;
                    return;
                case 2:
                    // Long-press tap mode 2 starts a selection. setRecalc with 10 enters selection
                    // and raises paintContextMenu. That flag is captured and cleared at once, so
                    // the icon appears only after the finger lifts. doit stays false so later move
                    // events can extend the selection.
                    if (AlApp.SCREEN_MODE == 0) {
                        setRecalc(AlApp.SCREEN_MODE == 2 ? 11 : 10, -1, 0);

                        boolean upd_select = paintContextMenu;
                        paintContextMenu = false;

                        if (AlApp.main_calc.getIsText(AlApp.linkPressed, x, y, linkAreal)) {
                            if ((PrefManager.getInt(R.string.keyoptuser_custom) & 0x800) != 0) {
                                // With option bit 0x800, the end of the existing mark nearest to
                                // the touched word is moved. For example, with a mark of 100-200
                                // and a word at 210-215, stopPos is below the word start, so the
                                // end moves to 215. For a word at 40-45, startPos is past the word
                                // end, so the start moves to 40.
                                mousePoint.select_start = Math.abs(AlApp.fMark0.startPos - AlApp.linkPressed.word_start0) <= Math.abs(AlApp.fMark0.stopPos - AlApp.linkPressed.word_end0);
                                if (AlApp.fMark0.stopPos < AlApp.linkPressed.word_start0) mousePoint.select_start = false;
                                if (AlApp.fMark0.startPos > AlApp.linkPressed.word_end0) mousePoint.select_start = true;

                                if (mousePoint.select_start) {
                                    // The start moves only while it stays at or before the current
                                    // stop, and the stop only while it stays at or after the
                                    // start, so the mark never inverts here.
                                    if (AlApp.linkPressed.word_start0 <= AlApp.fMark0.stopPos && AlApp.fMark0.startPos != AlApp.linkPressed.word_start0) {
                                        AlApp.fMark0.startPos = AlApp.linkPressed.word_start0;
                                        upd_select = true;
                                    }
                                } else {
                                    if (AlApp.linkPressed.word_end0 >= AlApp.fMark0.startPos && AlApp.fMark0.stopPos != AlApp.linkPressed.word_end0) {
                                        AlApp.fMark0.stopPos = AlApp.linkPressed.word_end0;
                                        upd_select = true;
                                    }
                                }
                            } else {
                                AlApp.fMark0.startPos = AlApp.linkPressed.word_start0;
                                AlApp.fMark0.stopPos = AlApp.linkPressed.word_end0;
                                upd_select = true;
                            }
                        }

                        if (upd_select) {
                            setRecalc(1, -1, 0);
                        }

                        mousePoint.doit = false;

                        return;
                    }
                    break;
                case 3:
                    mousePoint.doit = true;
                    return;
            }
        } else {
            if (AlApp.SCREEN_MODE == 0 && (PrefManager.getInt(R.string.keyoptuser_custom) >> 18 & 3) == 0 && AlApp.main_calc.getIsLink(AlApp.linkPressed, mousePoint.start_x[0], mousePoint.start_y[0], linkAreal)) {
                linkPress(AlApp.linkPressed);
                mousePoint.doit = true;
                return;
            }

            switch (PrefManager.getTapMode(true)) {
                case 1:
                    if (AlApp.main_calc.getIsWord(AlApp.linkPressed, mousePoint.start_x[0], mousePoint.start_y[0], linkAreal) && AlApp.linkPressed.res == 5) {
                        parent.onCustomCommand(45, 0);
                    }
                    mousePoint.doit = true;
                    return;
                case 2:
                    return;
            }
        }

        // tap zone 1..9: columns left to right, rows top to bottom
        int command = 2;

        if (mousePoint.start_x[0] >= (width * 2 / 3)) {
            command = 3;
        } else if (mousePoint.start_x[0] < (width * 1 / 3)) {
            command = 1;
        }

        if (mousePoint.start_y[0] >= (height * 2 / 3)) {
            command += 6;
        } else if (mousePoint.start_y[0] >= (height * 1 / 3)) {
            command += 3;
        }

        parent.onCustomCommand(command, longPress ? 4 : 3);

        mousePoint.doit = true;
    }

    /**
     * Turns a horizontal drag into repeated commands, one per moveValue of travel. A drag that
     * starts and stays within 2 * moveValue of the top edge always uses command 23. Any other drag
     * uses the up/down preferences. A preference outside ActionCommand.allAction ends the gesture
     * without a command.
     */
    protected void onMyShiftX(int x, int y)
    {
		disableHLP();

        if (mousePoint.shiftcomUp == -1) {
            if (mousePoint.start_y[0] < moveValue * 2 && y < moveValue * 2) {
				mousePoint.shiftcomUp = 23;
				mousePoint.shiftcomDn = 23;
            } else {
                mousePoint.shiftcomUp = PrefManager.getInt(R.string.keykey_shiftxup);
				mousePoint.shiftcomDn = PrefManager.getInt(R.string.keykey_shiftxdn);
            }

            if (mousePoint.shiftcomUp < 0 ||
                mousePoint.shiftcomDn < 0  ||
                mousePoint.shiftcomUp >= ActionCommand.allAction.length ||
                mousePoint.shiftcomDn >= ActionCommand.allAction.length)
            {
                mousePoint.doit = true;
                return;
            }
        }

        int step = moveValue;

        // Each pass issues one command and moves the start point by one step. The loop repeats
        // only for commands with flag 4096. Other commands fire once per move event and then mark
        // the gesture handled. For example, with a step of 60 and a 150 px drag, a repeatable
        // command fires twice, with 30 px left over.
        if (x > mousePoint.start_x[0]) {
            if (mousePoint.shiftcomUp != 0) {
                do {
                    if (x - mousePoint.start_x[0] > step) {
                        mousePoint.start_x[0] += step;
                        parent.onCustomCommand(0x02000000 | mousePoint.shiftcomUp, 0);
                    } else return;
                } while (ActionCommand.getCommandFlag(mousePoint.shiftcomUp, 4096));
                mousePoint.doit = true;
            }
        } else {
            if (mousePoint.shiftcomDn != 0) {
                do {
                    if (mousePoint.start_x[0] - x > step) {
                        mousePoint.start_x[0] -= step;
                        parent.onCustomCommand(0x01000000 | mousePoint.shiftcomDn, 0);
                    } else return;
                } while (ActionCommand.getCommandFlag(mousePoint.shiftcomDn, 4096));
                mousePoint.doit = true;
            }
        }
    }

    /**
     * Turns a vertical drag into commands. A drag that starts in the top 10 dp is ignored in
     * full-screen mode on API 19 and later.
     */
    protected void onMyShiftY(int x, int y)
    {
        disableHLP();

        if (AlApp.in_fullscreen == 1 && AlApp.IS_API >= 19 && mousePoint.start_y[0] < 10 * AlApp.main_metrics.density) {
            mousePoint.doit = true;
            return;
        }

        if (mousePoint.shiftcomUp == -1) {
            // A drag running along the left or right edge, within 2 * moveValue, uses the edge
            // preference. Some preference values map to fixed up/down command pairs; any other
            // value falls back to the normal vertical preferences.
            if (((mousePoint.start_x[0] < moveValue * 2) && (x < moveValue * 2)) ||
                    ((mousePoint.start_x[0] > (AlApp.main_metrics.widthPixels - moveValue * 2)) &&
                            (x > (AlApp.main_metrics.widthPixels - moveValue * 2)))) {
                // vertical slide along the left or right edge
                mousePoint.shiftcomUp = PrefManager.getInt(x < moveValue * 2 ? R.string.keykey_shiftleft : R.string.keykey_shiftright);
                switch (mousePoint.shiftcomUp) {
                    case 34:
                        mousePoint.shiftcomUp = 20;
                        mousePoint.shiftcomDn = 21;
                        break;
                    case 35:
                        mousePoint.shiftcomUp = 14;
                        mousePoint.shiftcomDn = 15;
                        break;
                    case 36:
                        mousePoint.shiftcomUp = 28;
                        mousePoint.shiftcomDn = 29;
                        break;
                    case 47:
                        mousePoint.shiftcomUp = 49;
                        mousePoint.shiftcomDn = 50;
                        break;
                    case 48:
                        mousePoint.shiftcomUp = 51;
                        mousePoint.shiftcomDn = 52;
                        break;
                    case 58:
                        mousePoint.shiftcomUp = 56;
                        mousePoint.shiftcomDn = 57;
                        break;
                    default:
                        mousePoint.shiftcomUp = PrefManager.getInt(R.string.keykey_shiftyup);
                        mousePoint.shiftcomDn = PrefManager.getInt(R.string.keykey_shiftydn);
                        break;
                }
            } else {
                mousePoint.shiftcomUp = PrefManager.getInt(R.string.keykey_shiftyup);
                mousePoint.shiftcomDn = PrefManager.getInt(R.string.keykey_shiftydn);
            }

            if (mousePoint.shiftcomUp < 0 ||
                    mousePoint.shiftcomDn < 0  ||
                    mousePoint.shiftcomUp >= ActionCommand.allAction.length ||
                    mousePoint.shiftcomDn >= ActionCommand.allAction.length)
            {
                mousePoint.doit = true;
                return;
            }
        }



        int step;

        if (y > mousePoint.start_y[0]) {
            if (mousePoint.shiftcomDn != 0) {

                // Commands with flag 32768 step by one standard item height. Others step by 2 *
                // moveValue. The step is at least 1, so the division and loop below cannot hang or
                // divide by zero.
                if (ActionCommand.getCommandFlag(mousePoint.shiftcomDn, 32768)) {
                    step = AlApp.main_calc.getStandartItemHeight();
                } else
                    step = moveValue * 2;

                if (step < 1) step = 1;

                // Outside modes 3 and 4, command 18 (down) or 16 (up) bypasses onCustomCommand and
                // moves by whole steps through setRecalc. For example, with a step of 120 and a
                // 250 px drag, delta is 2, the start point advances 240 px and setRecalc(5, 2, 0)
                // is called.
                if (AlApp.SCREEN_MODE == 3 || AlApp.SCREEN_MODE == 4 || mousePoint.shiftcomDn != 18) {
                    // The pair 20/21 uses half the step, so it responds twice as often per
                    // distance dragged.
                    if (mousePoint.shiftcomUp == 20 && mousePoint.shiftcomDn == 21) {
                        step = step >> 1;
                    }
                    do {
                        if (y - mousePoint.start_y[0] > step) {
                            mousePoint.start_y[0] += step;
                            parent.onCustomCommand(0x08000000 | mousePoint.shiftcomDn, 0);
                        } else return;
                    } while (ActionCommand.getCommandFlag(mousePoint.shiftcomDn, 4096));

                    mousePoint.doit = true;
                } else {
                    int delta = (y - mousePoint.start_y[0]) / step;
                    if (delta >= 1) {
                        mousePoint.start_y[0] += step * delta;
                        setRecalc(5, delta, 0);
                    }
                }
            }
        } else {
            if (mousePoint.shiftcomUp != 0) {
                if (ActionCommand.getCommandFlag(mousePoint.shiftcomUp, 32768)) {
                    step = AlApp.main_calc.getStandartItemHeight();
                } else
                    step = moveValue * 2;

                if (step < 1) step = 1;

                if (AlApp.SCREEN_MODE == 3 || AlApp.SCREEN_MODE == 4 || mousePoint.shiftcomUp != 16) {
                    if (mousePoint.shiftcomUp == 20 && mousePoint.shiftcomDn == 21) {
                        step = step >> 1;
                    }
                    do {
                        if (mousePoint.start_y[0] - y > step) {
                            mousePoint.start_y[0] -= step;
                            parent.onCustomCommand(0x04000000 | mousePoint.shiftcomUp, 0);
                        } else return;
                    } while (ActionCommand.getCommandFlag(mousePoint.shiftcomUp, 4096));

                    mousePoint.doit = true;
                } else {
                    int delta = (mousePoint.start_y[0] - y) / step;
                    if (delta >= 1) {
                        mousePoint.start_y[0] -= step * delta;
                        setRecalc(3, delta, 0);
                    }
                }
            }
        }
    }

    /**
     * Interprets two-finger movement against the start points of both pointers. The first gesture
     * kind recognised (vertical slide, pinch or horizontal slide) is stored in multi, and from
     * then on only that kind can fire until the next touch-down. Slides need both fingers to stay
     * within moveValue across and travel more than 2 * moveValue along the slide.
     */
    protected void onMyMulti(MotionEvent event)
    {
        int x0 = (int) APIWrap.getX(event, 0);
        int y0 = (int) APIWrap.getY(event, 0);
        int x1 = (int) APIWrap.getX(event, 1);
        int y1 = (int) APIWrap.getY(event, 1);

        // Finger distance at the start (dist1) and now (dist2). For example, with a start distance
        // of 300, a current distance of 380 and a moveValue of 60, the change is 80, which is more
        // than 60, so this is a spreading pinch.
        int dist1 = (int)Math.sqrt((mousePoint.start_x[0] - mousePoint.start_x[1]) * (mousePoint.start_x[0] - mousePoint.start_x[1]) +
                (mousePoint.start_y[0] - mousePoint.start_y[1]) * (mousePoint.start_y[0] - mousePoint.start_y[1]));

        int dist2 = (int) Math.sqrt((x0 - x1) * (x0 - x1) + (y0 - y1) * (y0 - y1));

        int ddx0 = x0 - mousePoint.start_x[0];
        int ddy0 = y0 - mousePoint.start_y[0];

        int ddx1 = x1 - mousePoint.start_x[1];
        int ddy1 = y1 - mousePoint.start_y[1];

        l1:
        {
            if ((mousePoint.multi == MULTI_PRESENT || mousePoint.multi == MULTI_SLIDEY) &&
                    Math.abs(ddx0) < moveValue && Math.abs(ddx1) < moveValue && ddy0 > 2 * moveValue && ddy1 > 2 * moveValue) {
                //two fingers down

                if (mousePoint.shiftcomUp == -1) {
                    mousePoint.shiftcomUp = PrefManager.getInt(R.string.keykey_multi_shiftyup);
                    mousePoint.shiftcomDn = PrefManager.getInt(R.string.keykey_multi_shiftydn);
                }

                mousePoint.multi = MULTI_SLIDEY;
                // While touch is locked, a downward two-finger slide sends command 39 instead of
                // the slide command and ends the gesture.
                if (AlApp.lock_touch) {
                    parent.onCustomCommand(39, 0);
                    mousePoint.doit = true;
                    return;
                }

                int height;
                // Both start points move by each step, so the next comparison measures only the
                // distance not yet used.
                if (ActionCommand.getCommandFlag(mousePoint.shiftcomDn, 32768)) {
                    height = AlApp.main_calc.getStandartItemHeight();
                } else
                    height = 2 * moveValue;

                do {
                    if (y0 - mousePoint.start_y[0]> height) {
                        mousePoint.start_y[0] += height;
                        mousePoint.start_y[1] += height;
                        parent.onCustomCommand(mousePoint.shiftcomDn, 0);
                    } else break l1;
                } while (ActionCommand.getCommandFlag(mousePoint.shiftcomDn, 4096));

                mousePoint.doit = true;
            }
        }

        if ((mousePoint.multi == MULTI_PRESENT || mousePoint.multi == MULTI_FONT) && Math.abs(dist2 - dist1) > moveValue) {
            //two fingers pinch
            mousePoint.multi = MULTI_FONT;
            if (AlApp.lock_touch) return;

            // Pinch commands are sent only when image option bit 4 is set; otherwise the pinch
            // just ends the gesture. Command 14 is sent when the fingers spread and 15 when they
            // close. The start points are reset to the current ones, so each further change of
            // more than moveValue sends another command.
            if ((PrefManager.getInt(R.string.keyoptuser_image) & 4) == 0) {
                mousePoint.doit = true;
            } else {
                parent.onCustomCommand((dist2 > dist1) ? 14 : 15, 0);
                mousePoint.start_x[0] = x0;
                mousePoint.start_y[0] = y0;
                mousePoint.start_x[1] = x1;
                mousePoint.start_y[1] = y1;
            }
        }

        l3:
        {
            // Upward two-finger slide. Under a touch lock the mode is still recorded, but nothing
            // is sent.
            if ((mousePoint.multi == MULTI_PRESENT || mousePoint.multi == MULTI_SLIDEY) && Math.abs(ddx0) < moveValue && Math.abs(ddx1) < moveValue && ddy0 < -2 * moveValue && ddy1 < -2 * moveValue) {
                //two fingers up

                if (mousePoint.shiftcomUp == -1) {
                    mousePoint.shiftcomUp = PrefManager.getInt(R.string.keykey_multi_shiftyup);
                    mousePoint.shiftcomDn = PrefManager.getInt(R.string.keykey_multi_shiftydn);
                }

                int height;
                if (ActionCommand.getCommandFlag(mousePoint.shiftcomUp, 32768)) {
                    height = AlApp.main_calc.getStandartItemHeight();
                } else
                    height = 2 * moveValue;

                mousePoint.multi = MULTI_SLIDEY;
                if (AlApp.lock_touch) return;
                do {
                    if (mousePoint.start_y[0] - y0 > height) {
                        mousePoint.start_y[0] -= height;
                        mousePoint.start_y[1] -= height;
                        parent.onCustomCommand(mousePoint.shiftcomUp, 0);
                    } else break l3;
                } while (ActionCommand.getCommandFlag(mousePoint.shiftcomUp, 4096));

                mousePoint.doit = true;
            }
        }

        l4: {
            // Rightward two-finger slide, using the horizontal multi-touch preferences. The step
            // is taken from the up command's flags.
            if ((mousePoint.multi == MULTI_PRESENT || mousePoint.multi == MULTI_SLIDEX) && Math.abs(ddy0) < moveValue && Math.abs(ddy1) < moveValue && ddx0 > 2 * moveValue && ddx1 > 2 * moveValue) {
                //two fingers right
                int width;

                if (mousePoint.shiftcomUp == -1) {
                    mousePoint.shiftcomUp = PrefManager.getInt(R.string.keykey_multi_shiftxup);
                    mousePoint.shiftcomDn = PrefManager.getInt(R.string.keykey_multi_shiftxdn);
                }

                if (ActionCommand.getCommandFlag(mousePoint.shiftcomUp, 32768)) {
                    width = AlApp.main_calc.getStandartItemHeight();
                } else
                    width = 2 * moveValue;

                mousePoint.multi = MULTI_SLIDEX;
                if (AlApp.lock_touch) return;
                do {
                    if (x0 - mousePoint.start_x[0] > width) {
                        mousePoint.start_x[0] += width;
                        mousePoint.start_x[1] += width;
                        parent.onCustomCommand(mousePoint.shiftcomUp, 0);
                    } else break l4;
                } while (ActionCommand.getCommandFlag(mousePoint.shiftcomUp, 4096));

                mousePoint.doit = true;
            }
        }

        // Leftward two-finger slide. The step is taken from the down command's flags.
        if ((mousePoint.multi == MULTI_PRESENT || mousePoint.multi == MULTI_SLIDEX) && Math.abs(ddy0) < moveValue && Math.abs(ddy1) < moveValue && ddx0 < -2 * moveValue && ddx1 < -2 * moveValue) {
            //two fingers left

            if (mousePoint.shiftcomUp == -1) {
                mousePoint.shiftcomUp = PrefManager.getInt(R.string.keykey_multi_shiftxup);
                mousePoint.shiftcomDn = PrefManager.getInt(R.string.keykey_multi_shiftxdn);
            }

            int width;
            if (ActionCommand.getCommandFlag(mousePoint.shiftcomDn, 32768)) {
                width = AlApp.main_calc.getStandartItemHeight();
            } else
                width = 2 * moveValue;

            mousePoint.multi = MULTI_SLIDEX;
            if (AlApp.lock_touch) return;
            do {
                if (mousePoint.start_x[0] - x0 > width) {
                    mousePoint.start_x[0] -= width;
                    mousePoint.start_x[1] -= width;
                    parent.onCustomCommand(mousePoint.shiftcomDn, 0);
                } else return;
            } while (ActionCommand.getCommandFlag(mousePoint.shiftcomDn, 4096));

            mousePoint.doit = true;
        }
    }

    /**
     * Cancels a pending long-press callback. Any shift, extra finger, lift or cancel calls this so
     * a moving or finished touch cannot fire a late long tap.
     */
    private void disableHLP() {
        handlerLP.removeCallbacks(mLongPressed);
    }

    private final Handler handlerLP = new Handler();

    /**
     * Fires 800 ms after a touch-down in normal mode. It taps at the last single-finger position
     * unless touch is locked or the gesture was already handled. It then marks the gesture
     * handled, except when long-press tap mode 2 has entered selection mode (SCREEN_MODE 2); there
     * the gesture stays open so moves can extend the selection.
     */
    Runnable mLongPressed = new Runnable() {
        public void run() {
            if (!AlApp.lock_touch && !mousePoint.doit)
                onMyTap(true, mousePoint.last_x, mousePoint.last_y, getWidth(), getHeight());
            mousePoint.doit = PrefManager.getTapMode(false) != 2 || AlApp.SCREEN_MODE != 2;
        }
    };

    /**
     * Routes every touch event and always returns true, so this view receives the whole gesture.
     * Pointer count is checked first: two fingers switch to multi-touch handling, more than two
     * end the gesture, and one finger updates the position used by the long-press runnable.
     */
    public boolean onTouchEvent(MotionEvent event)
    {
        int eventaction = event.getAction();
        int x = (int)event.getX();
		int y = (int)event.getY();

        int width = getWidth();
        int height = getHeight();

        int pointerCount = APIWrap.getPointerCount(event);
        if (pointerCount == 2) {
            disableHLP();

            if (!mousePoint.doit && mousePoint.multi == MULTI_NONE) {
                mousePoint.multi = MULTI_PRESENT;
            }
        } else if (pointerCount > 2) {
            disableHLP();
            mousePoint.doit = true;
            return true;
        } else {
            mousePoint.last_x = x;
            mousePoint.last_y = y;
        }

        switch (eventaction ) {
            case MotionEvent.ACTION_DOWN:

                // Touch-down resets all gesture state. It also clears the word bounds in
                // linkPressed, so a word found during an earlier gesture is not mistaken for the
                // current one.
                mousePoint.doit = false;
                mousePoint.ismovex = false;
                mousePoint.ismovey = false;
                mousePoint.maybelong = true;
                mousePoint.shiftcomUp = -1;
				mousePoint.shiftcomDn = -1;
				mousePoint.start_x[0] = x;
                mousePoint.start_y[0] = y;
                mousePoint.start_x[1] = -1;
                mousePoint.start_y[1] = -1;
                mousePoint.multi = MULTI_NONE;

                AlApp.linkPressed.word_start0 = AlApp.linkPressed.word_end0 = -1;
                AlApp.linkPressed.word_start1 = AlApp.linkPressed.word_end1 = -1;

                // In selection mode, a touch-down either hits the context icon or moves one end of
                // the selection to the touched text. It never posts a long press.
                if (AlApp.SCREEN_MODE == 2) {
                    if (paintContextBitmap != null && x >= mousePoint.contextRect.left - 15 &&
                            x <= mousePoint.contextRect.right + 15 && y >= mousePoint.contextRect.top - 15 &&
                            y <= mousePoint.contextRect.bottom + 15) {
                        mousePoint.doit = true;
                        parent.showDialog(14);
                        return true;
                    }

                    boolean upd_select = paintContextMenu;
                    paintContextMenu = false;

                    if (AlApp.main_calc.getIsText(AlApp.linkPressed, x, y, linkAreal)) {
                        if ((PrefManager.getInt(R.string.keyoptuser_custom) & 0x800) != 0) {
                            mousePoint.select_start = Math.abs(AlApp.fMark0.startPos - AlApp.linkPressed.word_start0) <= Math.abs(AlApp.fMark0.stopPos - AlApp.linkPressed.word_end0);

                            if (AlApp.fMark0.stopPos < AlApp.linkPressed.word_start0) mousePoint.select_start = false;
                            if (AlApp.fMark0.startPos > AlApp.linkPressed.word_end0) mousePoint.select_start = true;

                            if (mousePoint.select_start) {
                                if (AlApp.linkPressed.word_start0 <= AlApp.fMark0.stopPos && AlApp.fMark0.startPos != AlApp.linkPressed.word_start0) {
                                    AlApp.fMark0.startPos = AlApp.linkPressed.word_start0;
                                    upd_select = true;
                                }
                            } else {
                                if (AlApp.linkPressed.word_end0 >= AlApp.fMark0.startPos && AlApp.fMark0.stopPos != AlApp.linkPressed.word_end0) {
                                    AlApp.fMark0.stopPos = AlApp.linkPressed.word_end0;
                                    upd_select = true;
                                }
                            }
                        } else {
                            AlApp.fMark0.startPos = AlApp.linkPressed.word_start0;
                            AlApp.fMark0.stopPos = AlApp.linkPressed.word_end0;

                            upd_select = true;
                        }
                    }

                    if (upd_select) {
                        setRecalc(1, -1, 0);
                    }
                } else
                    if (AlApp.SCREEN_MODE == 1) {
                        // In mode 1, a touch-down marks the word under the finger when it differs
                        // from the word recorded in the second bounds.
                        AlLinkPressed.clearLinkFull(AlApp.linkPressed);

                        if (AlApp.main_calc.getIsWord(AlApp.linkPressed, x, y, linkAreal) && AlApp.linkPressed.res == 5 &&
                                (AlApp.linkPressed.word_start1 != AlApp.linkPressed.word_start0 || AlApp.linkPressed.word_end1 != AlApp.linkPressed.word_end0)) {

                            AlApp.fMark0.startPos = AlApp.linkPressed.word_start0;
                            AlApp.fMark0.stopPos 	= AlApp.linkPressed.word_end0;
                            setRecalc(1, -1, 0);
                        }
                    } else
                        if (!AlApp.lock_touch) {
                            // Only normal mode posts the long-press timer. It is cancelled by any
                            // shift, extra pointer, lift or cancel.
                            handlerLP.postDelayed(mLongPressed, 800);
                        }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mousePoint.doit && AlApp.SCREEN_MODE == 2) {
                    if (AlApp.main_calc.getIsText(AlApp.linkPressed, x, y, linkAreal)) {
                        boolean upd_select = false;

                        if ((PrefManager.getInt(R.string.keyoptuser_custom) & 0x800) != 0) {
                            if (mousePoint.select_start) {
                                if (AlApp.linkPressed.word_start0 <= AlApp.fMark0.stopPos && AlApp.fMark0.startPos != AlApp.linkPressed.word_start0) {
                                    AlApp.fMark0.startPos = AlApp.linkPressed.word_start0;
                                    upd_select = true;
                                }
                            } else {
                                if (AlApp.linkPressed.word_end0 >= AlApp.fMark0.startPos && AlApp.fMark0.stopPos != AlApp.linkPressed.word_end0) {
                                    AlApp.fMark0.stopPos = AlApp.linkPressed.word_end0;
                                    upd_select = true;
                                }
                            }
                        } else {
                            // Without option bit 0x800, dragging can only move the start earlier,
                            // while the stop always follows the end of the word under the finger.
                            if (AlApp.linkPressed.word_start0 < AlApp.fMark0.startPos) {
                                AlApp.fMark0.startPos = AlApp.linkPressed.word_start0;
                                upd_select = true;
                            }

                            if (AlApp.fMark0.stopPos != AlApp.linkPressed.word_end0) {
                                AlApp.fMark0.stopPos = AlApp.linkPressed.word_end0;
                                upd_select = true;
                            }
                        }
                        if (upd_select) setRecalc(1, -1, 0);
                    }
                } else
                    if (!mousePoint.doit && AlApp.SCREEN_MODE == 1) {
                        // The word under the finger is copied into the second bounds, so the mark
                        // is rebuilt only when the finger reaches a different word.
                        if (AlApp.main_calc.getIsWord(AlApp.linkPressed, x, y, linkAreal) && AlApp.linkPressed.res == 5 && (AlApp.linkPressed.word_start1 != AlApp.linkPressed.word_start0 ||
                                AlApp.linkPressed.word_end1 != AlApp.linkPressed.word_end0)) {

                            AlApp.linkPressed.word_start1 = AlApp.linkPressed.word_start0;
                            AlApp.linkPressed.word_end1 = AlApp.linkPressed.word_end0;

                            AlApp.fMark0.startPos = AlApp.linkPressed.word_start1;
                            AlApp.fMark0.stopPos 	= AlApp.linkPressed.word_end1;

                            setRecalc(1, -1, 0);
                        }
                    } else {
                        if (mousePoint.doit) return true;

                        if (mousePoint.multi != MULTI_NONE) {
                            onMyMulti(event);
                            return true;
                        }

                        if (AlApp.lock_touch) {
                            return true;
                        }

                        // Moving more than half of moveValue rules out a long press. A finger that
                        // stays still for more than 1200 ms triggers one from the move events,
                        // even if the timer is not running.
                        if (mousePoint.maybelong && (Math.abs(y - mousePoint.start_y[0]) > moveValue/2 || Math.abs(x - mousePoint.start_x[0]) > moveValue/2))
                            mousePoint.maybelong = false;

                        if (mousePoint.maybelong) {
                            if (event.getEventTime() - event.getDownTime() > 1200) {
                                onMyTap(true, x, y, width, height);
                                return true;
                            }
                        }

                        // The direction is chosen once per gesture. A diagonal move with more than
                        // 0.8 * moveValue across and more than moveValue down counts as
                        // horizontal. For example, with moveValue 60, a move of (50, 65) is
                        // horizontal and a move of (40, 65) is vertical.
                        if (!mousePoint.ismovex && !mousePoint.ismovey) {
                            if (Math.abs(x - mousePoint.start_x[0]) > moveValue * 0.8f && Math.abs(y - mousePoint.start_y[0]) > moveValue) {
                                mousePoint.ismovex = true;
                            } else if (Math.abs(x - mousePoint.start_x[0]) > moveValue) {
                                mousePoint.ismovex = true;
                            } else if (Math.abs(y - mousePoint.start_y[0]) > moveValue) {
                                mousePoint.ismovey = true;
                            }
                        }

                        if (mousePoint.ismovey) {
                            onMyShiftY(x, y);
                            break;
                        }

                        if (mousePoint.ismovex) {
                            onMyShiftX(x, y);
                            break;
                        }
                    }

                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case 0x106: // second pointer up
                disableHLP();

                // Lifting the finger in selection mode ends the gesture. It raises
                // paintContextMenu and redraws, so the context icon appears next to the finished
                // selection.
                if (!mousePoint.doit && AlApp.SCREEN_MODE == 2) {
                    paintContextMenu = true;
                    setRecalc(1, -1, 0);
                    mousePoint.doit = true;
                } else
                    if (!mousePoint.doit && AlApp.SCREEN_MODE == 1) {
                        // In mode 1, lifting returns to normal mode. A word under the finger sends
                        // command 45; no word just redraws the background.
                        AlApp.SCREEN_MODE = 0;

                        if (AlApp.main_calc.getIsWord(AlApp.linkPressed, x, y, linkAreal)) {
                            if (AlApp.linkPressed.res == 5) {
                                parent.onCustomCommand(45, 0);
                            }
                        } else
                            parent.vis_background.invalidate();

                        mousePoint.doit = true;
                    } else {

                         if (mousePoint.multi != MULTI_NONE) mousePoint.doit = true;
                         if (AlApp.lock_touch) mousePoint.doit = true;
                         // A touch longer than 700 ms is a long tap only if the finger did not
                         // move. A held touch that drifted more than half of moveValue produces no
                         // tap at all.
                         boolean isLong = (event.getEventTime() - event.getDownTime()) > 700;

                         if (!mousePoint.doit && !mousePoint.ismovey && !mousePoint.ismovex &&
                                 (!isLong || mousePoint.maybelong)) {
                             onMyTap(isLong, x, y, width, height);
                         }
                     }
                return true;
            case MotionEvent.ACTION_CANCEL:
                disableHLP();
                mousePoint.doit = true;
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
            case 0x105: // second pointer down
                // Records the second finger's start point only while the gesture is still open, so
                // onMyMulti measures from where that finger first touched.
                if (!mousePoint.doit) {
                    mousePoint.start_x[1] = (int) APIWrap.getX(event, 1);
                    mousePoint.start_y[1] = (int) APIWrap.getY(event, 1);
                }
                break;
        }

        return true;
    }

}
