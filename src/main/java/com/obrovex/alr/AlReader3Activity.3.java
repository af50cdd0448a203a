package com.obrovex.alr;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.speech.tts.TextToSpeech;
import android.text.format.Time;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;
import com.obrovex.util.APIWrap;
import com.onyx.android.sdk.device.DeviceInfo;
import com.reader.implement.R;
import com.umeng.analytics.MobclickAgent;

import fi.harism.curl.CurlView;

public class AlReader3Activity extends Activity
        implements OnTaskCompleteListener, TextToSpeech.OnUtteranceCompletedListener {

    /**
     * Battery state is shared statically. The level starts at 100 so keeping the backlight is
     * allowed until the first report.
     */
    public static boolean batteryCharge;
    public static int batteryLevel = 100;

    private SlideAdapter slide_adapter;
    private BrightLayout vis_all0;
    private LinearLayout vis_button;
    public MyTextView vis_headerT;
    private MyTextView vis_page;
    private MyTextView vis_percent;
    private AlProgressLine vis_progress;
    private MyTextView vis_statuschapter;
    private MyTextView vis_time;
    public CurlView glsfv = null;
    /**
     * -1 never matches a real position, so the first onNewPosition always draws.
     */
    private int old_info_pos = -1;
    private int old_info_all = -1;
    private boolean newUpdatePosition = true;
    private Time statusTime = new Time(Time.getCurrentTimezone());
    private boolean stateWakeLock = false;
    /**
     * 0 means the keep-backlight window has already expired before the first interaction.
     */
    private long lastUserTapTime = 0L;
    private Menu myMenu = null;
    public AlCustomMenu2 customMenu = null;

    /**
     * orient -1 steps to the next stored orientation. Stored 0 or 1 is treated as 4. The steps
     * cycle 2→3→2 and 4→5→6→7→4. E.g. stored 7 becomes 4. Any other orient is applied as given and
     * always saved, even one with no case. Always returns true, and failures are only logged.
     */
    private boolean setRotateScreen(int orient) {
        try {
            int tmp = orient;
            if (tmp == -1) {
                tmp = PrefManager.getInt(R.string.keymain_rotate);
                if (tmp < 2) tmp = 4;
                if (tmp < 0 || tmp > 7) return true;

                tmp++;
                if (tmp == 4) tmp = 2;
                if (tmp == 8) tmp = 4;
            }
            switch (tmp) {
                case 0:
                    APIWrap.setRealRotate(this, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    break;
                case 1:
                    // From API 9 on, sensor-aware orientation constants are used; older levels
                    // fall back to the plain ones.
                    APIWrap.setRealRotate(this, AlApp.IS_API >= 9 ? ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR : ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    break;
                case 2:
                    APIWrap.setRealRotate(this, AlApp.IS_API < 9 ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    break;
                case 3:
                    APIWrap.setRealRotate(this, AlApp.IS_API >= 9 ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;
                case 4:
                    APIWrap.setRealRotate(this, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
                case 5:
                    APIWrap.setRealRotate(this, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;
                case 6:
                    APIWrap.setRealRotate(this, AlApp.IS_API < 9 ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    break;
                case 7:
                    APIWrap.setRealRotate(this, AlApp.IS_API < 9 ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    break;
            }

            PrefManager.setInt(R.string.keymain_rotate, tmp);
        } catch (Exception e) {
            Log.e("rotate", "not set");
        }
        return true;
    }

    /**
     * Only on device 0. It toggles the user-brightness flag and keeps the stored level in the low
     * 16 bits.
     */
    private final void backlightONOFF() {
        if (AlApp.isDevice0() != 0)
            return;


        try {


            int tmp = ProfileManager.getBrigthness();

            String ti;

            // the high bit marks a user-defined brightness, the low 16 bits hold its level
            if ((tmp & 0x80000000) == 0) {

                tmp &= 0x0000ffff;

                tmp |= 0x80000000;
                ProfileManager.setBrigthness(tmp);
                ti = AlApp.main_resource.getString(R.string.command_backlight_message_on);
                // Type 0 re-applies the level that was just flagged.
                setBrightnessLevel(0);
            } else {
                // This runs before the flag is cleared, so setBrightnessLevel still takes its type
                // 4 path and resets shading and window brightness.
                setBrightnessLevel(4);
                tmp &= 0x0000ffff;
                ProfileManager.setBrigthness(tmp);
                ti = AlApp.main_resource.getString(R.string.command_backlight_message_off);
            }

            Toast toast = Toast.makeText(this, ti, Toast.LENGTH_SHORT);
            toast.show();


        } catch (Exception e) {
            Log.e("brightness on-off", "not set");
        }
    }

    /**
     * Applies the stored brightness for the given type: 2 brighter, 3 dimmer, 4 back to the system
     * brightness, any other value re-applies the stored level. Devices 6, 7, 10 and backlit 3 or 8
     * only switch the hardware backlight. Devices other than 0 do nothing. Returns false only when
     * no user brightness is set and a step was asked for.
     */
    private boolean setBrightnessLevel(int type) {
        if (AlApp.isDevice0() == 6 || AlApp.isDevice0() == 7 || AlApp.isDevice0() == 10) {

            if (type == 2 || type == 3) {
                APIWrap.setTexetBacklight(this, type == 2);
            }

            return true;
        }

        if ((AlApp.isDevice0() == 3 || AlApp.isDevice0() == 8) && AlApp.is_backlight) {

            if (type == 2 || type == 3) {
                APIWrap.setOnyxBacklight(this, type == 2);
            }

            return true;
        }

        switch (AlApp.isDevice0()) {
            case 0: {
                try {
                    WindowManager.LayoutParams lp = getWindow().getAttributes();
                    if (AlApp.IS_API >= 8 && AlApp.isDevice0() == 0) {
                        APIWrap.setBtnBright(lp, PrefManager.getMainFlag(4));
                    }
                    int tmp = ProfileManager.getBrigthness();
                    boolean isL0 = (PrefManager.getInt(R.string.keyoptuser_custom2) & 0x200000) == 0;

                    if ((tmp & 0x80000000) == 0) {
                        if (type == 2 || type == 3) {
                            return false;
                        }
                        lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
                        getWindow().setAttributes(lp);

                        vis_all0.setBright(0);
                        if (glsfv != null) glsfv.setProgrammShadow(0);

                        return true;
                    }

                    boolean isPercentBright = ProfileManager.isBrightnessSlide();
                    // Slider mode keeps the level in bits 8..15 (0..200, 100 is the middle). Step
                    // mode keeps an index 0..7 in bits 0..2.
                    int val0 = isPercentBright ? (tmp >> 8) & 0xff : (tmp & 0x07);

                    // An out-of-range slider value below 30 falls back to 150, not to 30.
                    if (isPercentBright && val0 < 30) val0 = 150;
                    if (isPercentBright && val0 > 200) val0 = 200;

                    int oldVal0 = val0;
                    int shadeScreen = 0;

                    switch (type) {
                        case 2:
                            if (!isPercentBright) {
                                int newval = val0;
                                // Walks to the next index whose real value differs, so equal table
                                // entries are skipped. At index 7 nothing changes.
                                for (int i = val0; i < 7; i++) {
                                    if (PrefManager.getRealBright(val0) != PrefManager.getRealBright(i + 1)) {
                                        newval = i + 1;
                                        break;
                                    }
                                }
                                if (PrefManager.getRealBright(val0) != PrefManager.getRealBright(newval))
                                    val0 = newval;
                            } else {
                                val0 = ProfileManager.getValidNextBackLight(val0, isL0);
                            }
                            break;
                        case 3:
                            if (!isPercentBright) {
                                int newval = val0;
                                for (int i = val0; i > 0; i--) {
                                    if (PrefManager.getRealBright(val0) != PrefManager.getRealBright(i - 1)) {
                                        newval = i - 1;
                                        break;
                                    }
                                }
                                if (PrefManager.getRealBright(val0) != PrefManager.getRealBright(newval))
                                    val0 = newval;
                            } else {
                                val0 = ProfileManager.getValidPrevBackLight(val0, isL0);
                            }
                    }
                    if (val0 != oldVal0) {
                        // Saving keeps only the active mode's field and sets the user-brightness
                        // flag again.
                        tmp = (isPercentBright ? val0 << 8 : val0) | 0x80000000;
                        ProfileManager.setBrigthness(tmp);
                    }

                    val0 = isPercentBright ? val0 : PrefManager.getRealBright(val0);
                    int valRest0;

                    int res;
                    if (isPercentBright) {
                        // Below 100 the level shades the view instead of dimming further. E.g. 80
                        // gives shade 20. The shade is computed before the minimum clamp below.
                        res = isL0 && val0 < 100 ? 100 - val0 : 0;
                        val0 = val0 > 200 ? 200 : val0;
                        val0 = val0 < ProfileManager.getMinSlideBacklight() ? ProfileManager.getMinSlideBacklight()
                                : val0;
                        // E.g. slider 150 gives screenBrightness 0.5, and 200 gives 1.0.
                        lp.screenBrightness = (float) (val0 - 100) / (float) 100;
                    } else {
                        // bits 5..7 hold the screen shade, bits 0..4 the backlight level
                        valRest0 = (val0 >> 5) & 0x07;
                        val0 &= 0x1f;
                        // 29 is a special level. Everything else is clamped to 1..28.
                        if (val0 != 29) {
                            if (val0 > 28) val0 = 28;
                            if (val0 == 0) val0 = 1;
                        }

                        // E.g. 5 gives 0.05, 29 gives 0.12, 11 gives 0.15 and 28 gives 1.0.
                        if (val0 <= 10)
                            lp.screenBrightness = val0 / 100F;
                        else if (val0 == 29)
                            lp.screenBrightness = 12F / 100;
                        else
                            lp.screenBrightness = (float) (val0 - 8) / (float) 20;
                        res = valRest0;
                    }
                    // Type 4 drops all shading and lets the system brightness rule. lp is still
                    // written below.
                    if (type == 4) {
                        vis_all0.setBright(0);
                        if (!PrefManager.isEink0() || AlApp.isDevice0() == 0) {
                            if (vis_button.getVisibility() == View.VISIBLE)
                                vis_button.invalidate();
                        }
                        APIWrap.setActionBright(this);
                        if (glsfv != null) glsfv.setProgrammShadow(0);
                        lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
                    } else {
                        vis_all0.setBright(res);
                        if (!PrefManager.isEink0() || AlApp.isDevice0() == 0) {
                            if (vis_button.getVisibility() == View.VISIBLE)
                                vis_button.invalidate();
                        }
                        APIWrap.setActionBright(this);

                        if (glsfv != null) {
                            if (res > 0) {
                                if (ProfileManager.isBrightnessSlide())
                                    shadeScreen = (int) (res * 2.55);
                                else
                                    switch (res) {
                                        case 1:
                                            shadeScreen = 0x0c;
                                            break;
                                        case 2:
                                            shadeScreen = 0x19;
                                            break;
                                        case 3:
                                            shadeScreen = 0x2b;
                                            break;
                                        case 4:
                                            shadeScreen = 0x40;
                                            break;
                                        case 5:
                                            shadeScreen = 0x59;
                                            break;
                                        case 6:
                                            shadeScreen = 0x80;
                                            break;
                                        case 7:
                                            shadeScreen = 0xa9;
                                            break;
                                    }
                            } else shadeScreen = 0;
                            glsfv.setProgrammShadow(shadeScreen);
                        }
                    }

                    getWindow().setAttributes(lp);


                } catch (Exception e) {
                    Log.e("brightness", "not set");
                }
            }
        }
        return true;

    }

    private final void lockTouch() {
        try {


            String ti;

            // Toggles the global touch lock and reports the new state in a toast.
            if (AlApp.lock_touch) {

                AlApp.lock_touch = false;
                ti = AlApp.main_resource.getString(R.string.command_lock_touch_message_off);
            } else {
                AlApp.lock_touch = true;
                ti = AlApp.main_resource.getString(R.string.command_lock_touch_message_on);
            }

            Toast toast = Toast.makeText(this, ti, Toast.LENGTH_SHORT);
            toast.show();


        } catch (Exception e) {
            Log.e("brightness on-off", "not set");
        }
    }

    /**
     * Settings 9..12 give fixed sizes. Otherwise the calculated size is used, with 1024 as a
     * fallback. The result is never below 1, which onNewPosition divides by.
     */
    public int getPageSize() {
        int page_size = 0;
        switch (PrefManager.getInt(R.string.keymain_pagesize)) {
            case 9:
                page_size = 512;
                break;
            case 10:
                page_size = 1024;
                break;
            case 11:
                page_size = 2048;
                break;
            case 12:
                page_size = 4096;
                break;
            default: {
                page_size = AlApp.main_calc.getPageSize();
                if (page_size < 1) page_size = 1024;

            }
        }

        return page_size;
    }

    /**
     * On non-e-ink screens the clock updates on every call. On e-ink it only updates when the
     * position changed or a refresh was forced.
     */
    public void onNewPosition(int pos_tmp, int all_tmp) {
        if (!PrefManager.isEink0()) {
            statusTime.setToNow();
            String timeStamp = String.format("%02d:%02d", statusTime.hour, statusTime.minute);
            vis_time.setText(timeStamp);
            if (PrefManager.useSlideMenu() && slide_adapter != null)
                slide_adapter.setTimeInfo(timeStamp);
        }

        // Skip the rest when nothing moved, unless newUpdatePosition forces a redraw.
        if (old_info_pos == pos_tmp && old_info_all == all_tmp && !newUpdatePosition)
            return;

        old_info_pos = pos_tmp;
        old_info_all = all_tmp;
        newUpdatePosition = false;

        if (PrefManager.isEink0()) {
            statusTime.setToNow();

            String timeStamp = String.format("%02d:%02d", statusTime.hour, statusTime.minute);
            vis_time.setText(timeStamp);
            if (PrefManager.useSlideMenu() && slide_adapter != null)
                slide_adapter.setTimeInfo(timeStamp);
        }

        float val = (float) 0.0;

        // Guard against division by zero. E.g. pos 250 of 1000 shows "25.00%".
        if (all_tmp > 0) val = (float) pos_tmp * 100 / (float) all_tmp;

        String s = String.format("%.2f%%", val);
        vis_percent.setText(s);
        vis_progress.setProgress(pos_tmp, all_tmp);

        int page_size = getPageSize();
        // Page numbers are 1-based. E.g. pos 2500, all 10000, page size 1024 gives "3/10".
        s = String.format("%d/%d", pos_tmp / page_size + 1, all_tmp / page_size + 1);
        vis_page.setText(s);
        if (PrefManager.useSlideMenu() && slide_adapter != null)
            slide_adapter.setPageInfo(s);


        // odd pages get the 0x80 flag
        boolean page_type = false;
        // The flag is set when the zero-based page index is odd, which means the displayed page
        // number is even.
        if (((pos_tmp / page_size) & 1) != 0) page_type = true;

        // 0x40 is added for the header line only.
        String s1 = AlApp.ourInstance.getHeaderInfo(pos_tmp, page_size, PrefManager.getInt(R.string.keyscreen_headerinfo) | 0x40 | (page_type ? 0x80 : 0));
        if (s1 == null)
            vis_headerT.setText(null);
        else
            vis_headerT.setText(s1);

        s1 = AlApp.ourInstance.getHeaderInfo(pos_tmp, page_size, PrefManager.getInt(R.string.keyscreen_statusinfo) | (page_type ? 0x80 : 0));
        if (s1 == null)
            vis_statuschapter.setText(null);
        else
            vis_statuschapter.setText(s1);

        if (PrefManager.useSlideMenu() && slide_adapter != null) {
            String[] s_s = AlApp.ourInstance.getSlideBookInfo(pos_tmp, page_size);
            slide_adapter.setBookInfo(s_s);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            // Forces the next onNewPosition to redraw even if the position is unchanged.
            newUpdatePosition = true;
            setFullScreen(AlApp.in_fullscreen == 1, false);
            return;
        }
    }

    /**
     * Mode 4 never keeps the backlight. With a white theme, only mode 3 keeps it. Otherwise the
     * screen stays on for the keep time in minutes after the last interaction, as long as the
     * device is charging or the battery is above 5%. A keep time of 0 disables this. E.g. 5 keeps
     * it for 300000 ms.
     */
    public boolean isNeedKeepBacklight() {
        if (AlApp.SCREEN_MODE == 4) return false;

        if (PrefManager.isNeedWhiteTheme())
            return AlApp.SCREEN_MODE == 3 || AlApp.SCREEN_MODE == 4;


        int backlightKeep = PrefManager.getKeepBacklight0();
        if (backlightKeep == 0xff) backlightKeep = 99999;

        return AlApp.SCREEN_MODE == 3 || ((batteryCharge || batteryLevel > 5) &&
                backlightKeep != 0 && System.currentTimeMillis() - lastUserTapTime < backlightKeep * 60 * 1000);
    }

    /**
     * stateWakeLock mirrors FLAG_KEEP_SCREEN_ON, so the flag is only added or cleared on a change.
     */
    public void setKeepScreen0(boolean isKeep) {
        if (isKeep) {
            if (!stateWakeLock) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                stateWakeLock = true;
            }
        } else {
            if (stateWakeLock) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                stateWakeLock = false;

            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Metrics are refreshed first because reloadTwoPage and the menu columns depend on the new
        // size.
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(AlApp.main_metrics);
        ProfileManager.reloadTwoPage();
        APIWrap.setMenuColor(this, myMenu, true);
        APIWrap.invalidateMenu(this);
        newUpdatePosition = true;

        if (customMenu != null)
            customMenu.changeColumnCount();
    }

    @Override
    public void onUserInteraction() {
        // This timestamp starts the window checked in isNeedKeepBacklight.
        lastUserTapTime = System.currentTimeMillis();
    }

    @Override
    public void onPause() {
        removeDialog(9);
        removeDialog(5);
        TTSData.isShow = false;

        closeStartMenu();

        AlApp.ourInstance.setBookPosition(1);
        CustomAnimate.stopAS0();
        // The screen must not be held on while the activity is paused.
        setKeepScreen0(false);
        PrefManager.write_all();

        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered. The exception is caught and printed.
            unregisterReceiver(getBatteryReceiver);
        } catch (Exception ee) {
            ee.printStackTrace();
        }

        try {
            if (!PrefManager.isNeedWhiteTheme())
                unregisterReceiver(getTimeReceiver);
        } catch (Exception ee) {
            ee.printStackTrace();
        }

        vis_progress.resetProgress();
        AlApp.main_sync0.setNeedTrue();

        if (AlApp.isDevice0() == 8) {
            try {
                // Device 8 gets its system status bar back when leaving the reader.
                DeviceInfo.currentDevice.showSystemStatusBar(this);
            } catch (Exception e) {
            }
        }

        super.onPause();

        // The curl view is paused after the activity itself.
        if (glsfv != null) glsfv.onPause();


        System.gc();

        MobclickAgent.onPause(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1000: {

                /*
                 * If the request is cancelled, the result arrays are empty
                 */
                if (grantResults.length > 0) {

                    /*
                     * Permission granted
                     */
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                        showDialog(27);

                    } else {

                        showDialog(28);
                    }
                }
                break;
            }
        }
    }
}
