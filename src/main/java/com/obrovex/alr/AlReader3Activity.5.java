package com.obrovex.alr;

import static android.util.TypedValue.COMPLEX_UNIT_PX;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.Gravity;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import com.obrovex.util.APIWrap;
import com.reader.implement.R;

/**
 * Reader screen. It opens books passed in ACTION_VIEW intents and reapplies the profile's colours,
 * fonts and backgrounds to the header, status bar, toolbar and text view.
 */
public class AlReader3Activity extends Activity implements OnTaskCompleteListener, TextToSpeech.OnUtteranceCompletedListener {
    private AsyncTaskManager mAsyncTaskManager;
    private ImageView slide_btn1;
    private ImageView slide_btn2;
    private ImageView slide_btn3;
    private ImageView slide_btn4;
    public ImageView slide_btn5;
    public ImageView slide_btn6;
    private BrightLayout vis_all0;
    private LinearLayout vis_all1;
    private MyTextView vis_as;
    public ClockFrame vis_background;
    private MyTextView vis_battery;
    private ImageView vis_btn01;
    private ImageView vis_btn2;
    private ImageView vis_btn3;
    private ImageView vis_btn4;
    private ImageView vis_btn5;
    private ImageView vis_btn6;
    private ImageView vis_btn7;
    private ImageView vis_btn8;
    private ImageView vis_btn9;
    private LinearLayout vis_button;
    public AlHeaderClick vis_headerL;
    public MyTextView vis_headerT;
    private HorizontalScrollView vis_hsv;
    private MyTextView vis_page;
    private MyTextView vis_percent;
    private AlProgressLine vis_progress;
    public AlStatusClick vis_status;
    private MyTextView vis_statuschapter;
    AlView vis_text;
    private MyTextView vis_time;

    private boolean DEBUG = true;

    @Override
    protected void onNewIntent(Intent intent) {
        try {
            if (DEBUG && intent != null) {
                Log.w("newint - intent", intent.toString());
                Log.w("newint - intent action", intent.getAction() != null ? intent.getAction() : "null");
                Log.w("newint - intent flags", String.valueOf(intent.getFlags()));
                Log.w("newint - intent data", intent.getDataString() != null ? intent.getDataString() : "null");
            }

            // The literal "null" stands in for a missing intent or action, so the equals check
            // below never sees null and simply fails.
            String action = intent != null ? intent.getAction() != null ? intent.getAction() : "null" : "null";

            if (Intent.ACTION_VIEW.equals(action)) {
                Uri uri = intent.getData();

                if (uri != null) {
                    String data = null;
                    String mime = null;
                    if ("alreader".equals(uri.getScheme())) {
                        data = uri.getPath();
                    } else if (AlApp.IS_API >= 19 && "content".equals(uri.getScheme())) {
                        mime = intent.getType();
                        if (mime != null) {
                            Log.e("newint-intentData-mime", mime);
                        }
                        data = uri.toString();
                    } else if (uri.equals(Uri.parse("file:///"))) {
                    } else {
                        data = uri.getPath();
                    }

                    if (data != null) {
                        String encoded = uri.getEncodedPath();
                        Log.w("newint - intent data(0)", data);
                        Log.w("newint - intent data(1)", encoded);
                    }

                    if (data != null) {
                        String fileName = AlApp.ourInstance.getOpenFileName();
                        boolean shouldLoad = true;

                        // the same book (or an entry inside it) is already open
                        if (fileName != null && (fileName.equalsIgnoreCase(data) || (fileName.startsWith(data + ":/")))) {
                            // Example: with "/books/a.zip:/ch1.fb2" open, data "/books/a.zip"
                            // matches the prefix and skips the reload. Case is ignored in the
                            // full-name comparison only.
                            shouldLoad = false;
                        }

                        if (shouldLoad) {
                            // The book is marked as not opened before the load task is queued.
                            AlApp.main_book.setBookOpened(0);
                            mAsyncTaskManager.setupTask(new Task(1), data);
                        }
                    }
                }
                // Clearing the data stops the same URI from being loaded again when this intent is
                // seen later. onStart reads getIntent() every time the activity becomes visible.
                intent.setData(null);
            }
        } catch (Exception e) {
            Log.w("newint-intentDataExcept", "*");
            e.printStackTrace();
        }

        super.onNewIntent(intent);
    }

    @Override
    protected void onStop() {
        Log.d("onStop", "ok");

        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Zero for the permission key shows dialog 31. Any other value goes straight to the
        // permission check.
        if (PrefManager.getInt(R.string.keymain_permission) == 0) {
            showDialog(31);
        } else {
            APIWrap.verifyPermission(this);
        }

        try {
            Intent intent = getIntent();

            if (DEBUG && intent != null) {
                Log.w("start - intent", intent.toString());
                Log.w("start - intent action", intent.getAction() != null ? intent.getAction() : "null");
                Log.w("start - intent flags", String.valueOf(intent.getFlags()));
                Log.w("start - intent data", intent.getDataString() != null ? intent.getDataString() : "null");
            }

            String action = intent != null ? intent.getAction() != null ? intent.getAction() : "null" : "null";

            if (Intent.ACTION_VIEW.equals(action)) {
                Uri uri = intent.getData();

                if (uri != null) {
                    String data = null;
                    String mime = null;
                    if ("alreader".equals(uri.getScheme())) {
                        data = uri.getPath();
                    } else if (AlApp.IS_API >= 19 && "content".equals(uri.getScheme())) {
                        mime = intent.getType();
                        if (mime != null) {
                            Log.e("newint-intentData-mime", mime);
                        }

                        data = uri.toString();
                    } else if (uri.equals(Uri.parse("file:///"))) {
                    } else {
                        data = uri.getPath();
                    }

                    if (data != null) {
                        String encoded = uri.getEncodedPath();

                        Log.w("start - intent data (0)", data);
                        Log.w("start - intent data (1)", encoded);
                    }

                    // Unlike onNewIntent, this path does not compare against the open file. It
                    // relies on the data having been cleared after the first load.
                    if (data != null) {
                        Log.e("onstart", "load 1");
                        AlApp.main_book.setBookOpened(0);
                        Log.e("onstart", "load 2");
                        mAsyncTaskManager.setupTask(new Task(1), data);
                    }

                }

                // Without this, every return to the foreground would reload the book from the same
                // intent, because onStart runs on each start and does no already-open check.
                intent.setData(null);
            }
        } catch (Exception e) {
            Log.w("startint data exception", "*");
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        AlApp.unregisterActivity();
        // Open task dialogs are dismissed before the activity is torn down.
        mAsyncTaskManager.dismissAllDialog();

        super.onDestroy();
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // The running task is handed to the next instance across a configuration change.
        return mAsyncTaskManager.retainTask();
    }

    /**
     * Fonts are recreated first so that setStatusSize picks up the new typefaces. The text buffer
     * is reset before setRecalc so the recalculation works on fresh text.
     */
    public void onChangeProfile() {
        int ttt;

        AlFont.reCreateAll();

        int header_color = ProfileManager.getColor(7, true);

        vis_headerT.setTextColor(header_color);
        vis_page.setTextColor(header_color);
        vis_percent.setTextColor(header_color);
        vis_as.setTextColor(header_color);
        vis_battery.setTextColor(header_color);
        vis_time.setTextColor(header_color);
        vis_statuschapter.setTextColor(header_color);
        setStatusSize();

        int uuu = ProfileManager.getColor(1, false);

        // ORing in 0xff000000 forces full opacity. Example: 0x00336699 becomes 0xff336699.
        vis_hsv.setBackgroundColor(0xff000000 | PrefManager.getMenuBackColor());
        vis_button.setBackgroundColor(0xff000000 | PrefManager.getMenuBackColor());

        APIWrap.setFilterToolbar(vis_btn01);
        APIWrap.setFilterToolbar(vis_btn2);
        APIWrap.setFilterToolbar(vis_btn3);
        APIWrap.setFilterToolbar(vis_btn4);
        APIWrap.setFilterToolbar(vis_btn5);
        APIWrap.setFilterToolbar(vis_btn6);
        APIWrap.setFilterToolbar(vis_btn7);
        APIWrap.setFilterToolbar(vis_btn8);
        APIWrap.setFilterToolbar(vis_btn9);

        // Slide buttons get the toolbar filter only when the slide menu is in use.
        if (PrefManager.useSlideMenu()) {
            APIWrap.setFilterToolbar(slide_btn1);
            APIWrap.setFilterToolbar(slide_btn2);
            APIWrap.setFilterToolbar(slide_btn3);
            APIWrap.setFilterToolbar(slide_btn4);
            APIWrap.setFilterToolbar(slide_btn5);
            APIWrap.setFilterToolbar(slide_btn6);
        }

        vis_all0.setBackgroundColor(uuu);

        Drawable drawable;

        // low byte selects the background mode, the next byte holds extra flags
        switch ((ttt = ProfileManager.useBackgroundType0()) & 0xff) {
            // Plain colour mode: every picture is removed and only vis_all1 keeps a colour.
            case 0:
                vis_all1.setBackgroundDrawable(null);
                vis_text.setBackgroundDrawable(null);
                vis_headerL.setBackgroundDrawable(null);
                vis_status.setBackgroundDrawable(null);
                vis_headerL.setBackgroundColor(0);
                vis_status.setBackgroundColor(0);
                vis_background.setBackgroundColor(0);
                vis_all1.setBackgroundColor(uuu);
                break;
            // One picture covers vis_all1, and the other views are cleared so it shows through.
            case 4:
            case 5:
                vis_headerL.setBackgroundColor(0);
                vis_status.setBackgroundColor(0);
                vis_background.setBackgroundColor(0);

                vis_all1.setBackgroundColor(0);
                vis_all1.setBackgroundDrawable(ProfileManager.getBackgroundPicture());
                vis_text.setBackgroundDrawable(null);
                vis_headerL.setBackgroundDrawable(null);
                vis_status.setBackgroundDrawable(null);

                break;
            // The back picture goes on vis_all1, with separate optional pictures for the text
            // frame, header and status bar.
            case 6:
            case 7:
                vis_all1.setBackgroundDrawable(null);
                vis_all1.setBackgroundDrawable(ProfileManager.getBackgroundBackPicture());

                vis_headerL.setBackgroundColor(0);
                vis_status.setBackgroundColor(0);
                vis_background.setBackgroundColor(0);

                if (ProfileManager.getBackgroundPicture() != null) {
                    vis_background.setBackgroundDrawable(ProfileManager.getBackgroundPicture());
                }

                drawable = ProfileManager.getBackgroundHeaderPicture();
                if (drawable != null) {
                    vis_headerL.setBackgroundDrawable(drawable);
                }

                drawable = ProfileManager.getBackgroundStatusPicture();
                if (drawable != null) {
                    vis_status.setBackgroundDrawable(drawable);
                }

                vis_background.setPadding(0, 0, 0, 0);
                vis_status.setPadding(0, 0, 0, 0);
                vis_headerL.setPadding(0, 0, 0, 0);
                vis_button.setPadding(0, 0, 0, 0);

                break;
            default:
                // Example: 0x0102 has low byte 2, which lands in default, and its high byte is
                // 0x01, so it takes this branch. 0x0202 takes the else branch.
                if ((ttt & 0xff00) == 0x0100) {
                    vis_all1.setBackgroundDrawable(null);
                    vis_text.setBackgroundDrawable(null);
                    vis_headerL.setBackgroundDrawable(null);
                    vis_status.setBackgroundDrawable(null);

                    vis_headerL.setBackgroundColor(0);
                    vis_status.setBackgroundColor(0);
                    vis_background.setBackgroundColor(0);

                    vis_all1.setBackgroundColor(uuu);

                    // When a front picture exists, the back picture moves one layer down to
                    // vis_all0 so both stay visible.
                    if (ProfileManager.getBackgroundPicture() != null) {
                        vis_all1.setBackgroundDrawable(ProfileManager.getBackgroundPicture());

                        drawable = ProfileManager.getBackgroundBackPicture();
                        if (drawable != null) {
                            vis_all0.setBackgroundDrawable(drawable);
                        }
                    } else {
                        drawable = ProfileManager.getBackgroundBackPicture();
                        if (drawable != null) {
                            vis_all1.setBackgroundDrawable(drawable);
                        }
                    }
                } else {
                    // Records whether the back picture was applied. The plain colour uuu is used
                    // only when it was not.
                    boolean isBackground = false;

                    drawable = ProfileManager.getBackgroundBackPicture();
                    if (drawable != null) {
                        isBackground = true;
                        vis_all1.setBackgroundDrawable(drawable);
                    }

                    if (!isBackground) {
                        vis_all1.setBackgroundDrawable(null);
                    }

                    vis_headerL.setBackgroundColor(0);
                    vis_status.setBackgroundColor(0);
                    vis_background.setBackgroundColor(0);

                    if (!isBackground) {
                        vis_all1.setBackgroundColor(uuu);
                    }

                    if (ProfileManager.getBackgroundPicture() != null) {
                        vis_background.setBackgroundDrawable(ProfileManager.getBackgroundPicture());
                    }

                    drawable = ProfileManager.getBackgroundHeaderPicture();
                    if (drawable != null) {
                        vis_headerL.setBackgroundDrawable(drawable);
                    }

                    drawable = ProfileManager.getBackgroundStatusPicture();
                    if (drawable != null) {
                        vis_status.setBackgroundDrawable(drawable);
                    }

                    vis_background.setPadding(0, 0, 0, 0);
                    vis_status.setPadding(0, 0, 0, 0);
                    vis_headerL.setPadding(0, 0, 0, 0);
                    vis_button.setPadding(0, 0, 0, 0);
                }
                break;
        }

        System.gc();
        AlApp.ourInstance.resetTextBuffer();
        vis_background.invalidate();
        vis_progress.invalidate();
        vis_headerL.invalidate();

        vis_text.setRecalc(8, -1, 0);
    }

    /**
     * Only zero versus nonzero matters for top and bottom. A nonzero value is replaced by the
     * header text size. Example: top=5 with text size 24 gives a top padding of 24.
     */
    public void setHeaderMargins(int left, int top, int right, int bottom) {
        if (top != 0) {
            top = vis_headerT.getTextSize();
        }

        if (bottom != 0) {
            bottom = vis_headerT.getTextSize();
        }

        if (PrefManager.isNeedWhiteTheme()) {

            int osb_hd_l = vis_headerL.getPaddingLeft();
            int osb_hd_r = vis_headerL.getPaddingRight();
            int osb_hd_t = vis_headerL.getPaddingTop();
            int osb_hd_b = vis_headerL.getPaddingBottom();

            int osb_st_l = vis_status.getPaddingLeft();
            int osb_st_r = vis_status.getPaddingRight();
            int osb_st_t = vis_status.getPaddingTop();
            int osb_st_b = vis_status.getPaddingBottom();

            // In the white theme, padding is set only when it differs from the current value.
            if (osb_hd_l != left || osb_hd_t != top || osb_hd_r != right || osb_hd_b != bottom) {
                // With this screen flag, the header's vertical padding goes below it and the
                // status bar's goes above it.
                if (PrefManager.getScreenFlag(33554432)) {
                    vis_headerL.setPadding(left, 0, right, top);
                } else {
                    vis_headerL.setPadding(left, top, right, 0);
                }
            }

            if (osb_st_l != left || osb_st_t != 0 || osb_st_r != right || osb_st_b != bottom) {
                if (PrefManager.getScreenFlag(33554432)) {
                    vis_status.setPadding(left, bottom, right, 0);
                } else {
                    vis_status.setPadding(left, 0, right, bottom);
                }
            }
        } else {
            if (PrefManager.getScreenFlag(33554432)) {
                // The header gets 2 extra pixels on each side in this path. The status bar does
                // not.
                int magic = 2;
                vis_headerL.setPadding(left + magic, 0, right + magic, top);
                vis_status.setPadding(left, bottom, right, 0);
            } else {
                int magic = 2;

                vis_headerL.setPadding(left + magic, top, right + magic, 0);
                vis_status.setPadding(left, 0, right, bottom);
            }
        }
    }

    public void setStatusSize() {
        int status_size = ProfileManager.getFontSize(3);
        Typeface tpf = AlFont.getStatusTPF();

        // Bit 0x10 clear gives right-aligned header text, set gives centred.
        int aa = (PrefManager.getInt(R.string.keyoptuser_image) & 0x10) == 0 ?
                    Gravity.RIGHT : Gravity.CENTER;
        vis_headerT.setGravity(aa);

        vis_headerT.setTypeface(tpf);
        vis_page.setTypeface(tpf);
        vis_percent.setTypeface(tpf);
        vis_time.setTypeface(tpf);
        vis_battery.setTypeface(tpf);
        vis_statuschapter.setTypeface(tpf);

        // Sizes are in raw pixels, so no density or font scaling is applied.
        vis_headerT.setTextSize(COMPLEX_UNIT_PX, status_size);
        vis_page.setTextSize(COMPLEX_UNIT_PX, status_size);
        vis_percent.setTextSize(COMPLEX_UNIT_PX, status_size);
        vis_time.setTextSize(COMPLEX_UNIT_PX, status_size);
        vis_battery.setTextSize(COMPLEX_UNIT_PX, status_size);
        vis_statuschapter.setTextSize(COMPLEX_UNIT_PX, status_size);

        // The flag is set or cleared explicitly, so switching to a profile without ClearType
        // removes antialiasing that an earlier profile added.
        if (ProfileManager.isClearType()) {
            vis_headerT.setPaintFlags(vis_headerT.getPaintFlags() | Paint.ANTI_ALIAS_FLAG);
            vis_page.setPaintFlags(vis_page.getPaintFlags() | Paint.ANTI_ALIAS_FLAG);
            vis_percent.setPaintFlags(vis_percent.getPaintFlags() | Paint.ANTI_ALIAS_FLAG);
            vis_time.setPaintFlags(vis_time.getPaintFlags() | Paint.ANTI_ALIAS_FLAG);
            vis_battery.setPaintFlags(vis_battery.getPaintFlags() | Paint.ANTI_ALIAS_FLAG);
            vis_statuschapter.setPaintFlags(vis_statuschapter.getPaintFlags() | Paint.ANTI_ALIAS_FLAG);
        } else {
            vis_headerT.setPaintFlags(vis_headerT.getPaintFlags() &~ Paint.ANTI_ALIAS_FLAG);
            vis_page.setPaintFlags(vis_page.getPaintFlags() &~ Paint.ANTI_ALIAS_FLAG);
            vis_percent.setPaintFlags(vis_percent.getPaintFlags() &~ Paint.ANTI_ALIAS_FLAG);
            vis_time.setPaintFlags(vis_time.getPaintFlags() &~ Paint.ANTI_ALIAS_FLAG);
            vis_battery.setPaintFlags(vis_battery.getPaintFlags() &~ Paint.ANTI_ALIAS_FLAG);
            vis_statuschapter.setPaintFlags(vis_statuschapter.getPaintFlags() &~ Paint.ANTI_ALIAS_FLAG);
        }

        // Width is a percentage. Example: 100 gives scale 1.0 and 85 gives 0.85.
        float coeff = (float)ProfileManager.getFontWidth(3) / 100f;
        vis_headerT.setTextScaleX(coeff);
        vis_page.setTextScaleX(coeff);
        vis_percent.setTextScaleX(coeff);
        vis_time.setTextScaleX(coeff);
        vis_battery.setTextScaleX(coeff);
        vis_statuschapter.setTextScaleX(coeff);
    }

}
