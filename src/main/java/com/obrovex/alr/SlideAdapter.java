/*
 * Backs a slide-out menu made of pages, each an OneOpt in arraySlide keyed by a state number;
 * activeState picks the page held in mainOpt. A tapped position goes to getCommand. Entries below
 * 8192 are commands handed to the activity, while entries at 8192 or above are page states that
 * switch the page and refresh the list. The base page also gets two info rows, time with battery
 * and page with book, whose text comes from the setters. getCount, getCommand and getView all call
 * isExitInActionBar, so they agree on where the actions end and the info rows begin.
 */
package com.obrovex.alr;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obrovex.util.APIWrap;
import com.reader.implement.R;

public class SlideAdapter extends BaseAdapter {
    /**
     * Dividing value: an action at or above this number is a page state, and one below it is a
     * command. activateState(0) also maps to this base page.
     */
    private final static int BASE_VISIBLE_STATE = 8192;
    public final static int OPEN_GOTO = 8194;
    public final static int OPEN_MENU = 8193;
    public final static int ACTION_MENU = 8195;
    public final static int OPEN_FILE = 8196;
    public final static int QUICK_ADJUST = 8198;
    // actions carrying this flag leave the menu open after execution
    private final static int NOCLOSE_MENU = 0x40000000;

    /**
     * The page currently shown. It is read without a null check by getCount, getView and getItem,
     * so every state passed to activateState must exist in arraySlide.
     */
    private OneOpt mainOpt;
    private int activeState = 0;
    /**
     * Text for the info rows of the base page; each is empty until its setter is called.
     */
    private String timeStr = "";
    private String battStr = "";
    private String bookStr = "";
    private String pageStr = "";

    private LayoutInflater mInflater;

    private AlReader3Activity act;

    private SlideAdapter() {

    }

    /**
     * Activating the base page here ensures mainOpt is set before the list first asks for a count
     * or a view.
     */
    public SlideAdapter(final AlReader3Activity act) {
        this.act = act;
        this.mInflater = (LayoutInflater)act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.activateState(0);
    }

    public void setTimeInfo(final String s) {
        timeStr = s;
    }

    public void setBookInfo(final String s) {
        bookStr = s;
    }

    public void setPageInfo(final String s) {
        pageStr = s;
    }

    public void setBatteryInfo(final String s) {
        battStr = s;
    }

    /**
     * Zero is mapped to the base page. The state is then looked up and the list is told to redraw.
     */
    public void activateState(final int s) {
        activeState = s==0?BASE_VISIBLE_STATE:s;
        applyState();
    }

    @Override
    public int getCount() {
        // On the base page the count is the number of actions plus two info rows, minus the quit
        // entry when an action button already holds it. With 7 actions this gives 9 rows when quit
        // is not on a button and 8 rows when it is.
        return activeState==BASE_VISIBLE_STATE?mainOpt.action.length + 2 - isExitInActionBar():mainOpt.action.length;
    }

    @Override
    public Object getItem(final int p) {
        // Always returns the current page, whatever the position.
        return mainOpt;
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    /**
     * Icon used for the back entry that closes each submenu.
     */
    private final static int RESID_PICTURE_SHUTDOWN = R.drawable.il005;

    /**
     * Each page lists its actions, icons and captions in matching order, because getView reads
     * caption and picture at the same position at which getCommand reads action. Quit (33) has to
     * stay last on the base page, since the hidden-quit logic cuts only the final action. The
     * isTTSPresent choices are evaluated once, when the class initialises this static array.
     * Submenus reach each other and return through state numbers such as 8200, 8203 and 8204.
     */
    public final static OneOpt[] arraySlide = {

        OneOpt.addOne(BASE_VISIBLE_STATE, new int[]{
                OPEN_MENU,
                QUICK_ADJUST,
                ACTION_MENU,
                OPEN_GOTO,
                OPEN_FILE,
                76,
                33
                }, new int[]{
                    R.drawable.tb001,
                    R.drawable.im020,
                    R.drawable.im004,
                    R.drawable.im002,
                    R.drawable.im006,
                    R.drawable.tb002,
                    R.drawable.tb033
                }, new int[]{
                        R.string.command_openfile,
                        R.string.command_looks,
                        R.string.mainmenu_actions,
                        R.string.mainmenu_goto,
                        R.string.mainmenu_files,
                        R.string.mainmenu_options,
                        R.string.mainmenu_action_quit,

                }
        ),

        OneOpt.addOne(ACTION_MENU, new int[]{
                3,
                4,
                46,
                54,
                AlApp.isTTSPresent()?91:65,
                64,
                60,
                74,
                62,
                BASE_VISIBLE_STATE}, new int[]{
                R.drawable.tb003,
                R.drawable.tb004,
                R.drawable.tb046,
                R.drawable.tb054,
                AlApp.isTTSPresent()?R.drawable.tb091:R.drawable.tb061,
                R.drawable.tb061,
                R.drawable.tb060,
                R.drawable.tb068,
                R.drawable.tb062,
                RESID_PICTURE_SHUTDOWN,

        }, new int[]{
                R.string.mainmenu_goto_find,
                R.string.mainmenu_action_select,
                R.string.mainmenu_dictionary,
                R.string.mainmenu_as,
                AlApp.isTTSPresent()?R.string.command_tts:R.string.command_addquickbookmark,
                R.string.textmenu_addbookmark,
                R.string.textmenu_addcite,
                R.string.propertymenu_favor,
                R.string.command_addshortcut,
                R.string.openfile_updir,
        }
        ),

        OneOpt.addOne(OPEN_MENU, new int[]{
                67,
                68,
                69,
                70,
                59,
                BASE_VISIBLE_STATE}, new int[]{
                R.drawable.tb067,
                R.drawable.tb068,
                R.drawable.tb069,
                R.drawable.tb070,
                R.drawable.tb059,
                RESID_PICTURE_SHUTDOWN
        }, new int[]{
                R.string.dialogopen_file,
                R.string.dialogopen_favor,
                R.string.dialogopen_library,
                R.string.dialogopen_odps,
                R.string.command_recentfiles,
                R.string.openfile_updir
        }
        ),

        OneOpt.addOne(QUICK_ADJUST, new int[]{
                7,
                5,
                NOCLOSE_MENU | 14,
                NOCLOSE_MENU | 15,
                NOCLOSE_MENU | 86,
                87,
                8203,
                8204,
                                                 BASE_VISIBLE_STATE}, new int[]{
                R.drawable.tb007,
                R.drawable.tb005,
                R.drawable.tb014,
                R.drawable.tb015,
                R.drawable.tb086,
                R.drawable.tb087,
                R.drawable.tb095,
                R.drawable.tb022,
                                    RESID_PICTURE_SHUTDOWN
        }, new int[]{
                R.string.mainmenu_action_fullscreen,
                R.string.command_next_profile,
                R.string.mainmenu_action_incfont,
                R.string.mainmenu_action_decfont,
                R.string.optfont_bold,
                R.string.command_select_fontface,
                R.string.filedsandinterline,
                R.string.mainmenu_action_rotate,
                R.string.openfile_updir,
        }
        ),

        OneOpt.addOne(8203, new int[]{
                NOCLOSE_MENU | 28,
                NOCLOSE_MENU | 29,
                NOCLOSE_MENU | 99,
                NOCLOSE_MENU | 100,
                NOCLOSE_MENU | 101,
                QUICK_ADJUST,
                                                 }, new int[]{
                R.drawable.il019,
                R.drawable.il020,
                R.drawable.tb095,
                R.drawable.tb095,
                R.drawable.tb095,
                     RESID_PICTURE_SHUTDOWN,
        }, new int[]{
                R.string.action_incinterline,
                R.string.action_decinterline,
                R.string.margin_small,
                R.string.margin_normal,
                R.string.margin_big,
                R.string.openfile_updir,
        }
        ),

        OneOpt.addOne(8204, new int[]{
                102,
                79,
                80,
                81,
                82,
                QUICK_ADJUST,
                        }, new int[]{
                R.drawable.tb022e,
                R.drawable.tb022a,
                R.drawable.tb022b,
                R.drawable.tb022c,
                R.drawable.tb022d,
                                RESID_PICTURE_SHUTDOWN,
        }, new int[]{
                R.string.command_rotate_system,
                R.string.command_rotate_0,
                R.string.command_rotate_90,
                R.string.command_rotate_180,
                R.string.command_rotate_270,
                R.string.openfile_updir,
        }
        ),

        OneOpt.addOne(OPEN_GOTO, new int[]{
                6,
                63,
                31,
                NOCLOSE_MENU | 27,
                NOCLOSE_MENU | 26,
                NOCLOSE_MENU | 9,
                NOCLOSE_MENU | 10,
                NOCLOSE_MENU | 12,
                NOCLOSE_MENU | 11,
                                            BASE_VISIBLE_STATE

        }, new int[]{
                R.drawable.tb006,
                R.drawable.tb063,
                R.drawable.tb031,
                R.drawable.tb027,
                R.drawable.tb026,
                R.drawable.tb019,
                R.drawable.tb017,
                R.drawable.tb012,
                R.drawable.tb011,
                     RESID_PICTURE_SHUTDOWN
        }, new int[]{
                R.string.mainmenu_goto_content,
                R.string.command_viewbookmark,
                R.string.action_gotopercent,
                R.string.action_prevposition,
                R.string.action_nextposition,
                R.string.mainmenu_goto_start,
                R.string.mainmenu_goto_end,
                R.string.mainmenu_goto_prevcontent,
                R.string.mainmenu_goto_nextcontent,
                R.string.openfile_updir,
        }
        ),

        OneOpt.addOne(OPEN_FILE, new int[]{
                97,
                77,
                32,
                8,
                103,
                8200,
                BASE_VISIBLE_STATE
        }, new int[]{
                R.drawable.il002,
                R.drawable.tb077,
                R.drawable.im009,
                R.drawable.tb008,
                R.drawable.tb096,
                R.drawable.im024,
                RESID_PICTURE_SHUTDOWN
        }, new int[]{
                R.string.action_help,
                R.string.openfilemenu_propertyfile,
                R.string.mainmenu_action_deletefile,
                R.string.info_about,
                R.string.command_viewtop,
                R.string.command_addonfile,
                R.string.openfile_updir
        }
        ),

        OneOpt.addOne(8200, new int[]{
                44,
                42,
                13,
                43,
                53,
                OPEN_FILE,
                        }, new int[]{
                R.drawable.tb044,
                R.drawable.im021,
                R.drawable.tb013,
                R.drawable.im021,
                R.drawable.tb053,
                RESID_PICTURE_SHUTDOWN,
        }, new int[]{
                R.string.command_edit,
                R.string.command_savetxt,
                R.string.command_srcview,
                R.string.command_savehtml,
                R.string.command_unpack,
                R.string.openfile_updir
        }
        )

    };

    /**
     * Returns 1 when any slide action button is assigned command 33, the base page's quit action,
     * and 0 otherwise. Buttons 5 and 6 count only while they are visible.
     */
    private int isExitInActionBar() {
        if (PrefManager.getReplaceCommandInt(R.string.keyslideaction_b1) == 33) return 1;
        if (PrefManager.getReplaceCommandInt(R.string.keyslideaction_b2) == 33) return 1;
        if (PrefManager.getReplaceCommandInt(R.string.keyslideaction_b3) == 33) return 1;
        if (PrefManager.getReplaceCommandInt(R.string.keyslideaction_b4) == 33) return 1;

        if (act.slide_btn5.getVisibility() == View.VISIBLE &&
                PrefManager.getReplaceCommandInt(R.string.keyslideaction_b5) == 33) return 1;

        return act.slide_btn6.getVisibility() == View.VISIBLE &&
                PrefManager.getReplaceCommandInt(R.string.keyslideaction_b6) == 33 ? 1 : 0;
    }

    /**
     * Returns true when the menu should close. A tap on either info row of the base page issues
     * command 77 and closes the menu.
     */
    public boolean getCommand(final long item) {
        boolean close = false;

        if (mainOpt != null) {
            if (activeState==BASE_VISIBLE_STATE && item >= mainOpt.action.length - isExitInActionBar()) {
                act.onCustomCommand(77, 0);
                return true;
            }
            int s = mainOpt.action[(int) item];

            // For example, NOCLOSE_MENU | 14 becomes command 14 sent as 14 | 0x00f00000, and the
            // menu stays open.
            close = (s & NOCLOSE_MENU) == 0;
            s &= 0x00ffffff;
            // Values from 8192 upward switch the page in place, so the menu never closes on a page
            // change.
            if (s < SlideAdapter.BASE_VISIBLE_STATE) act.onCustomCommand(s | (close ? 0 : 0x00f00000), 0);
            else {
                activateState(s);
                close = false;
            }
        }

        return close;
    }

    /**
     * Linear search by state; returns null when no page has that state.
     */
    private OneOpt getOpt() {
        for (int i = 0; i < arraySlide.length; i++)
            if (arraySlide[i].state == activeState) return arraySlide[i];

        return null;
    }

    private void applyState() {
        mainOpt = getOpt();
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View v, final ViewGroup parent) {
        MenuHolder holder;

        // Views are reused through the holder, so every branch below must set the text, the line
        // count and the separator again.
        if (v == null) {
            v = mInflater.inflate(R.layout.slide_item, null, true);

            holder = new MenuHolder();

            holder.text = v.findViewById(R.id.image_t1);
            holder.separator = v.findViewById(R.id.separator);

            v.setTag(holder);
        } else {
            holder = (MenuHolder)v.getTag();
        }

        // Pads the row by 2 dp rounded to pixels: density 1.5 gives 3.5 + 0.5 = 4, truncated to 4
        // px.
        if (AlApp.isDevice0() != 0) {
            int h = (int)(2f * AlApp.main_metrics.density + 0.5f);

            v.setPadding(h, h, h, h);
        }

        // Forces full alpha onto the stored colour.
        holder.text.setTextColor(0xff000000| PrefManager.getMenuTextColor());
        // Text size in dp is the stored preference, at least 1, plus 16; a preference of 0 gives
        // 17.
        int size1 = Math.max(PrefManager.getInt(R.string.keyoptuser_dialog_size1), 1) + 16;

        Drawable dr;

        // On the base page, rows from length minus isExitInActionBar onward are the two info rows
        // rather than actions.
        if (activeState==BASE_VISIBLE_STATE && position >= mainOpt.action.length - isExitInActionBar()) {
            holder.text.setTextColor(0xff000000| PrefManager.getMenuIconColor());
            holder.text.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

            dr = AlApp.main_resource.getDrawable(R.drawable.emt);
            if (position == mainOpt.action.length - isExitInActionBar()) {
                holder.text.setMaxLines(1);
                // The time row is 1.4 times larger: 17 becomes 23 after truncation.
                size1 = (int) (size1 * 1.4f);
                holder.separator.setVisibility(View.VISIBLE);
                holder.text.setText(timeStr + ", " + battStr);
            } else {
                holder.text.setMaxLines(6);
                holder.separator.setVisibility(View.GONE);
                holder.text.setText(pageStr + ", " + bookStr);
            }
            holder.separator.setVisibility(position == mainOpt.action.length - isExitInActionBar() ? View.VISIBLE : View.GONE);
        } else {
            holder.text.setMaxLines(1);
            holder.text.setText(AlApp.main_resource.getString(mainOpt.caption[position]));
            dr = AlApp.main_resource.getDrawable(mainOpt.picture[position]);
            holder.separator.setVisibility(View.GONE);
        }

        holder.text.setCompoundDrawablesWithIntrinsicBounds(dr, null, null, null);

        // Index 0 of getCompoundDrawables is the left drawable set just above.
        APIWrap.setFilterCustomMenu(holder.text.getCompoundDrawables()[0]);

        if (AlApp.isDevice0() != 0) {
            holder.text.setDrawingCacheBackgroundColor(0xffffffff);
            holder.text.setDrawingCacheEnabled(true);
        }

        holder.text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size1);

        return v;
    }

    /**
     * Caches the two child views so that recycled rows skip findViewById.
     */
    static class MenuHolder {
        public TextView text;

        public TextView separator;
    }

}
