package com.obrovex.alr;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.format.Time;

import com.obrovex.formats.AlSymbols;
import com.obrovex.util.APIWrap;
import com.obrovex.util.AlHyph;
import com.reader.implement.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * All members are static and share one lifecycle: field initializers and static blocks run in
 * textual order at class load, read_all must run before the cached fields and the styles table
 * mean anything, and write_all and the backup methods work on the map exactly as it stands.
 */
@SuppressWarnings("UnusedDeclaration")
public class PrefManager {
    /**
     * Set by read_all when bits 16-17 of keyoptuser_custom are non-zero; with the default custom
     * word 0x04018000 (plus small additions in its low bits), (0x04018000 >> 16) & 3 is 1, so it
     * comes out true on a fresh install.
     */
    public static boolean font_height_asc;
    /**
     * Overwritten by read_all from bit 0x800 of keyoptuser_image; the default image word 0x205004
     * and the Paint-derived bits (0x40 up to 0x2000) never include 0x800, so after the first read
     * on a fresh install it is false despite this initializer.
     */
    public static boolean styleSumm = true;

    /**
     * read_all returns at once while this is false; it starts true so the first call loads the
     * stored values.
     */
    public static boolean needRead = true;
    /**
     * Raised by every successful typed setter; write_all does nothing while it is false, so
     * entries changed directly on PrefOne, as read_all's load loop does, do not on their own cause
     * a write.
     */
    private static boolean needWrite = false;

    public static final int HEADER_FILE = 0;
    public static final int HEADER_TITLE = 1;
    public static final int HEADER_AUTHOR = 2;
    public static final int HEADER_CHAPTER = 3;
    public static final int HEADER_CHAPTERPAGE = 4;
    public static final int HEADER_TITLEAUTHOR = 5;
    public static final int HEADER_SUMM = 6;
    public static final int HEADER_SUMM2 = 7;
    public static final int HEADER_EMPTY = 8;

    /**
     * Status items for the two layouts sit one byte apart: the W set uses bits 0-5 and the F set
     * holds the same items shifted left by 8, so VISIBLE_STATUS_TIMEW << 8 equals
     * VISIBLE_STATUS_TIMEF.
     */
    public static final int VISIBLE_STATUS_PAGEW = 0x0001;
    public static final int VISIBLE_STATUS_PERCENTW = 0x0002;
    public static final int VISIBLE_STATUS_TIMEW = 0x0004;
    public static final int VISIBLE_STATUS_BATTERYW = 0x0008;
    public static final int VISIBLE_STATUS_CHAPTERW = 0x0010;
    public static final int VISIBLE_STATUS_LINEW = 0x0020;


    public static final int VISIBLE_STATUS_PAGEF = 0x0100;
    public static final int VISIBLE_STATUS_PERCENTF = 0x0200;
    public static final int VISIBLE_STATUS_TIMEF = 0x0400;
    public static final int VISIBLE_STATUS_BATTERYF = 0x0800;
    public static final int VISIBLE_STATUS_CHAPTERF = 0x1000;
    public static final int VISIBLE_STATUS_LINEF = 0x2000;

    /**
     * Tap modes fit in two bits, the width getTapMode extracts for each of the short and the long
     * tap.
     */
    public final static int TAP_MODE_ACTION       =  0;
    public final static int TAP_MODE_DICTIONARY   =  1;
    public final static int TAP_MODE_SELECTION    =  2;
    public final static int TAP_MODE_NONE         =  3;

    /**
     * Four bits cached by read_all from bits 12-15 of keyoptuser_custom: bits 0-1 hold the
     * short-tap mode and bits 2-3 the long-tap mode.
     */
    private static int taps_modes   = 0;

    /**
     * Example: taps_modes 0b0110 gives a short tap of 2 (TAP_MODE_SELECTION) and a long tap of 1
     * (TAP_MODE_DICTIONARY). With the default custom word, (0x040181D7 >> 12) & 0x0f is 8, so the
     * short tap is 0 (action) and the long tap is 2 (selection).
     */
    public static int getTapMode(boolean shortTap) {
        return shortTap ? (taps_modes & 3) : ((taps_modes >> 2) & 3);
    }

    /**
     * Reserved keys in backup streams: the two STORE tags announce a binary payload whose byte
     * count is the number written before the tag, and INDPI carries the screen density of the
     * device that wrote a profile backup.
     */
    private final static String TAGFONT = "STOREFONT";
    private final static String TAGIMAGE = "STOREIMAGE";
    private final static String TAGDPI = "INDPI";

    /**
     * Private constructor: all state and behaviour are static.
     */
    private PrefManager() {
    }

    /**
     * Default body-text size placed in bits 8-15 of the body font parameter defaults; fixed per
     * device code, otherwise scaled from display density, e.g. density 2.0 gives (int)(20 * 2.0) =
     * 40.
     */
    private static int getDefTextSize() {
        int res;

        switch (AlApp.isDevice0()) {
            case 1:
            case 2:
            case 4:
            case 6:
                res = 29;
                break;
            case 3:
                res = 33;
                break;
            case 8:
                // Device code 8 picks by the longer screen side: 1072x1448 has a maximum of 1448,
                // not below 1080, so 45; 758x1024 gives 33.
                if (Math.max(AlApp.main_metrics.widthPixels, AlApp.main_metrics.heightPixels) < 1080)
                    res = 33;
                else
                    res = 45;
                break;
            case 7:
            case 10:
                res = 34;
                break;
            default:
                res = (int) (20 * AlApp.main_metrics.density);
                break;
        }

        return res;
    }

    /**
     * Device codes 3 and 8 get a fixed serif face; other devices take the first of two named faces
     * that AlFont reports as present, else the generic sans family. Because it asks AlFont, the
     * answer can change once read_all has registered external fonts.
     */
    private static String getDefTextName(boolean auto) {
        String name;

        switch (AlApp.isDevice0()) {
            case 3:
            case 8:
                name = "Noto Serif";
                break;
            default:
                if (AlFont.ifExist("GE Inspira")) {
                    name = "GE Inspira";
                } else if (AlFont.ifExist("Samsung Sans")) {
                    name = "Samsung Sans";
                } else
                    name = "Sans-Serif";
                break;
        }
        return name;
    }

    /**
     * Title face: serif family on device codes 3 and 8, generic sans elsewhere; unlike
     * getDefTextName it does not probe installed fonts.
     */
    private static String getDefTitleName() {
        String name;

        switch (AlApp.isDevice0()) {
            case 3:
            case 8:
                name = "Noto Serif";
                break;
            default:
                name = "Sans-Serif";
                break;
        }
        return name;
    }

    /**
     * Default status-bar text size, packed into bits 8-15 of the keyfont_param3_* defaults; falls
     * back to (int)(17 * density), e.g. 34 at density 2.0, and for device code 8 chooses 24 or 36
     * by the same 1080-pixel test as getDefTextSize.
     */
    private static int getDefStatusSize() {
        int res;

        switch (AlApp.isDevice0()) {
            case 1:
            case 2:
            case 4:
            case 6:
                res = 22;
                break;
            case 3:
                res = 24;
                break;
            case 8:
                if (Math.max(AlApp.main_metrics.widthPixels, AlApp.main_metrics.heightPixels) < 1080)
                    res = 24;
                else
                    res = 36;
                break;
            case 7:
            case 10:
                res = 28;
                break;
            default:
                res = (int) (17 * AlApp.main_metrics.density);
                break;
        }

        return res;
    }

    /**
     * Packed into bits 16-23 of the keyfont_param3_* defaults: 70 for device code 0, 90 for codes
     * 7 and 10, and 60 for every other code.
     */
    private static int getDefStatusWide() {
        int res;

        switch (AlApp.isDevice0()) {
            case 0:
                res = 70;
                break;
            case 7:
            case 10:
                res = 90;
                break;
            default:
                res = 60;
                break;
        }

        return res;
    }

    /**
     * Grid width as a whole number of button_size units: six for any non-zero device code or a
     * diagonal of at least 7, otherwise five; e.g. button_size 48 on a smaller screen with device
     * code 0 gives 240.
     */
    public static final int getAutoNormalWidthGrid() {
        if (AlApp.isDevice0() != 0)
            return AlApp.ourInstance.button_size * 6;
        else if (AlApp.main_diagonal >= 7)
            return AlApp.ourInstance.button_size * 6;
        else
            return AlApp.ourInstance.button_size * 5;
    }

    /**
     * Same device and diagonal split as getAutoNormalWidthGrid, giving eight, nine or eight
     * buttons; a diagonal of 7 or more with device code 0 is the only nine-button case.
     */
    public static final int getAutoWideWidthGrid() {
        if (AlApp.isDevice0() != 0)
            return AlApp.ourInstance.button_size * 8;
        else if (AlApp.main_diagonal >= 7)
            return AlApp.ourInstance.button_size * 9;
        else
            return AlApp.ourInstance.button_size * 8;
    }

    /**
     * With cur set the answer comes from bit 0x400000 of the stored keyoptuser_custom2, which the
     * default custom2 word never includes; otherwise it reports the application's current
     * AlApp.isInverse.
     */
    public static boolean isThemeInverse(boolean cur) {
        if (cur)
            return (PrefManager.getInt(R.string.keyoptuser_custom2) & 0x0400000) != 0;
        else
            return AlApp.isInverse;
    }

    /**
     * Needs API 14 and the 4 bit of the stored keyoptuser_custom3 to be clear; isDisableSlideMenu
     * is computed once at class load from the stored value, so it does not follow later changes to
     * that entry by itself.
     */
    public static final boolean useSlideMenu() {
        return AlApp.IS_API >= 14 && !isDisableSlideMenu;
    }

    /**
     * Card layout depends only on the API level.
     */
    public static final boolean isCardUI() {
        return AlApp.IS_API >= 14;
    }

    /**
     * Returns null below API 14, so callers must accept having no divider; white-theme and e-ink
     * modes share one drawable, other modes pick the white or black card by AlApp.isInverse.
     */
    public static final Drawable getCardDevider() {
        if (isCardUI()) {
            if (isNeedWhiteTheme())
                return AlApp.main_resource.getDrawable(R.drawable.card_eink);
            else
                return AlApp.main_resource.getDrawable(AlApp.isInverse ? R.drawable.card_white : R.drawable.card_black);
        }

        return null;
    }

    /**
     * Reads keyoptuser_custom3 straight from SharedPreferences instead of through getInt, because
     * these field initializers run before arr_value, declared further down, is created and filled;
     * an unset key yields 0 here, not the default built in the static block.
     */
    private static int scanDisableActionBar() {
        Resources resources = AlApp.main_resource;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(AlApp.main_context);
        return settings.getInt(resources.getString(R.string.keyoptuser_custom3), 0);
    }
    /**
     * Example: a stored value of 7 sets isDisableSlideMenu (7 & 4 is non-zero) and then leaves
     * isDisableActionBar0 at 7 & 3 = 3. The static block strips the 4 bit only after
     * isDisableSlideMenu has copied it, so these three statements must stay in this order.
     */
    public static int isDisableActionBar0 = PrefManager.scanDisableActionBar();
    public static boolean isDisableSlideMenu = (PrefManager.isDisableActionBar0 & 4) != 0;
    static {
        isDisableActionBar0 = isDisableActionBar0 & 3;
    }

    /**
     * Backup kinds; the same numbers are passed as the mode to makeRealRestore, where only 1
     * enables unpacking fonts and images and rescaling font sizes by density.
     */
    public static final int BACKUP_ALL = 0;
    public static final int BACKUP_PROFILE = 1;
    public static final int BACKUP_STYLE = 2;

    /**
     * Indices into styles; MAX_STYLE is the array length and getStyle rejects anything outside
     * 0..15.
     */
    public static final int STYLE_TITLE = 0;
    public static final int STYLE_STITLE = 1;
    public static final int STYLE_ANNOTATION = 2;
    public static final int STYLE_EPIGRAPH = 3;
    public static final int STYLE_AUTHOR = 4;
    public static final int STYLE_CITE = 5;
    public static final int STYLE_PRE = 6;
    public static final int STYLE_POEM = 7;
    public static final int STYLE_BOLD = 8;
    public static final int STYLE_ITALIC = 9;
    public static final int STYLE_BOLDITALIC = 10;
    public static final int STYLE_FLETTER0 = 11;
    public static final int STYLE_FOOTNOTES = 12;
    public static final int STYLE_CODE = 13;
    public static final int STYLE_CSTYLE = 14;
    public static final int STYLE_FLETTER1 = 15;
    public static final int MAX_STYLE = 16;

    /**
     * Filled by read_all, either with built-in values when isSimple() is 0 or from the keystyle_*
     * entries; every slot is 0 until the first read_all.
     */
    private static long styles[] = new long[MAX_STYLE];

    /**
     * Out-of-range indices return 0 instead of throwing, e.g. getStyle(16) or getStyle(-1).
     */
    public static final long getStyle(int i) {
        if (i >= 0 && i < PrefManager.MAX_STYLE)
            return styles[i];
        else
            return 0;
    }

    /**
     * Cover mode 0 to 3 derived in read_all from bits 9-10 of keyoptuser_custom2 and then capped
     * by heap size.
     */
    private static int usesCover = 0;
    public static final int isCoverShow() {
        return usesCover;
    }

    /**
     * Returns the stored keymain_eink_quality; that entry is type 3, so its decimal-string default
     * "7" reads back as the int 7.
     */
    public static final int getEINKMax() {
        int color = getInt(R.string.keymain_eink_quality);
        return color;
    }

    /**
     * Copy of keyscreen_anim made by read_all after its one-time remapping of the 0x40 value in
     * bits 4-7.
     */
    private static int animator = 0;
    public static final int getAnimator() {
        return animator;
    }

    /**
     * Treats keyopuser_backlight as eight packed bytes: index i returns bits 8*i to 8*i+7, e.g. a
     * stored 0x3214 gives 0x14 = 20 for i 0 and 0x32 = 50 for i 1. Java masks long shift counts to
     * six bits, so i = 8 wraps back to byte 0.
     */
    public static final int getRealBright(int i) {
        long value = PrefManager.getLong(R.string.keyopuser_backlight);

        return (int) ((value >> (i * 8)) & 0x0ff);
    }

    /**
     * Cached keymain_aflag, refreshed by read_all; the MAIN_FLAG_* masks below select its fields.
     */
    private static int main_flag  = 0;

    /**
     * True when any bit of mask is set, not only when all of them are.
     */
    public static final boolean getMainFlag(int mask) {
        return (main_flag & mask) != 0;
    }

    /**
     * Masks and shifts pair up as (main_flag & MASK) >> SHIFT; e.g. main_flag 0x20200 gives
     * keep-backlight 2 and profile-count field 2, which getCountProfiles turns into 4.
     */
    public static final int MAIN_FLAG_KEEPBACKLIGHT_MASK  = 0x0ff00;
    public static final int MAIN_FLAG_KEEPBACKLIGHT_SHIFT = 8;

    public static final int MAIN_FLAG_COUNTPROFILE_MASK  = 0x030000;
    public static final int MAIN_FLAG_COUNTPROFILE_SHIFT = 16;

    public static final int MAIN_FLAG_START_FULLSCREEN    = 0x001;
    public static final int MAIN_FLAG_BUTTONBACKLIGHT     = 0x004;

    /**
     * Bits 8-15 of main_flag; the default aflag 512 (0x200) gives 2.
     */
    public static final int getKeepBacklight0() {
        return (main_flag & MAIN_FLAG_KEEPBACKLIGHT_MASK) >> MAIN_FLAG_KEEPBACKLIGHT_SHIFT;
    }

    /**
     * Two-bit field at bits 16-17 mapped to a profile count: 1 gives 3, 2 gives 4, and both 0 and
     * 3 give 2. Example: main_flag 0x10200 yields field 1, so three profiles; the default 512
     * yields two.
     */
    public static final int getCountProfiles() {
        int countProfile = (main_flag & MAIN_FLAG_COUNTPROFILE_MASK) >> MAIN_FLAG_COUNTPROFILE_SHIFT;

        switch (countProfile) {
            case 1:
                return 3;
            case 2:
                return 4;
        }

        return 2;
    }

    /**
     * Cached keyscreen_properties, refreshed by read_all and tested with the SCREEN_* masks.
     */
    private static int screen_flag  = 0;

    /**
     * Screen flags take one bit each from bit 16 up to bit 25.
     */
    public final static int SCREEN_JUSTIFY        = 0x000010000;
    public final static int SCREEN_VJUSTIFY       = 0x000020000;
    public final static int SCREEN_BATTPROGRESS   = 0x000040000;
    public final static int SCREEN_CONTENTPROGRESS= 0x000080000;
    public final static int SCREEN_HALFPROGRESS   = 0x000100000;

    public final static int SCREEN_SECTIONNEW     = 0x000200000;
    /**
     * This mask sits in bit 14, below the SCREEN_* range, and getScreenFlag answers it specially.
     */
    public final static int   DONTREMOVE_ANDROID_STATUS     = 0x004000;

    public final static int SCREEN_NOTESONPAGE    = 0x000400000;
    public final static int SCREEN_PUNCTUATION    = 0x000800000;
    public final static int SCREEN_HIDEPERCENT    = 0x001000000;
    public final static int SCREEN_SWAPSTATUS     = 0x002000000;

    /**
     * The DONTREMOVE_ANDROID_STATUS mask is answered false whatever screen_flag holds; any other
     * mask is true when at least one of its bits is set.
     */
    public static boolean getScreenFlag(int mask) {
        if (mask == DONTREMOVE_ANDROID_STATUS)
            return false;
        return (screen_flag & mask) != 0;
    }

    /**
     * Cached keymain_eink; it feeds isNeedWhiteTheme, which steers the menu colors, card divider,
     * cover capping and texture copying.
     */
    private static boolean eink = false;
    public static final boolean isEink0() {
        return eink;
    }

    /**
     * Bits 24-25 of keyoptuser_custom; the default 0x04018000 has bit 26 set but bits 24-25 clear,
     * so it yields 0 and read_all then loads the built-in style table.
     */
    public static final int isSimple() {
        return (getInt(R.string.keyoptuser_custom) & 0x03000000) >> 24;
    }

    public static final boolean isNeedWhiteTheme() {
        return AlApp.isNeedWhite || isEink0();
    }

    /**
     * Single store of every setting, keyed by the R.string id whose text is also the
     * SharedPreferences key; HashMap iteration order is unspecified, so the write, reset and
     * backup loops visit entries in no fixed order.
     */
    private static HashMap<Integer, PrefOne> arr_value = new HashMap<Integer, PrefOne>();

    /**
     * Each setter succeeds only when the key exists and its entry has the matching type code (0
     * here); it then marks the store dirty and returns true, otherwise it changes nothing and
     * returns false.
     */
    public static boolean setBool(int key, boolean value) {
        PrefOne a = arr_value.get(key);
        if (a != null && a.getType() == 0) {
            a.setBool(value);
            needWrite = true;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Type 1 only; type 3 entries hold ints even though they are saved as strings, so they go
     * through setInt.
     */
    public static boolean setString(int key, String value) {
        PrefOne a = arr_value.get(key);
        if (a != null && a.getType() == 1) {
            a.setString(value);
            needWrite = true;
            return true;
        } else {
            return false;
        }
    }

    /**
     * read_all normalizes this path to begin with '/' and end with a separator.
     */
    public static String getLibraryScanPath() {
        return PrefManager.getString(R.string.keymain_cataloglib);
    }

    /**
     * No separator is added here because read_all makes keymain_catalog end with '/' or '\', so a
     * catalog of "/sdcard/" gives "/sdcard/AlReader".
     */
    public static String getLibraryDBPath() {
        return PrefManager.getString(R.string.keymain_catalog) + "AlReader";
    }

    /**
     * Adds a trailing '/' when missing: an empty value becomes "/" and "/x/Download" becomes
     * "/x/Download/".
     */
    public static String getDownloadPath() {
        String tempPath = PrefManager.getString(R.string.keymain_catalogopds);

        return tempPath.length() <= 0 || tempPath.charAt(tempPath.length() - 1) != '/' ? tempPath + '/' : tempPath;
    }

    /**
     * Fixed file name inside the tmp folder that read_all creates.
     */
    public static String getNetLibCoverName() {
        return PrefManager.getString(R.string.keymain_catalog) + "AlReader/tmp/netcover.000";
    }

    /**
     * Accepts both int kinds: 2, stored as a preference int, and 3, stored as a decimal string.
     */
    public static boolean setInt(int key, int value) {
        PrefOne a = arr_value.get(key);
        if (a != null && (a.getType() == 2 || a.getType() == 3)) {
            a.setInt(value);
            needWrite = true;
            return true;
        } else {
            return false;
        }
    }

    public static boolean setLong(int key, long value) {
        PrefOne a = arr_value.get(key);
        if (a != null && a.getType() == 4) {
            a.setLong(value);
            needWrite = true;
            return true;
        } else {
            return false;
        }
    }

    /**
     * A missing key or wrong type gives false here; getString gives null and getInt and getLong
     * give 0, so a mistyped key id cannot be told apart from a stored zero or false.
     */
    public static boolean getBool(int key) {
        PrefOne a = arr_value.get(key);
        if (a != null && a.getType() == 0) {
            return a.getBool();
        } else {
            return false;
        }
    }

    public static String getString(int key) {
        PrefOne a = arr_value.get(key);
        if (a != null && a.getType() == 1) {
            return a.getString();
        } else {
            return null;
        }
    }

    public static int getInt(int key) {
        PrefOne a = arr_value.get(key);
        if (a != null && (a.getType() == 2 || a.getType() == 3)) {
            return a.getInt();
        } else {
            return 0;
        }
    }

    /**
     * Like getInt, but stored command 41 is reported as 3 and 64 as 61; every other value passes
     * through unchanged.
     */
    public static int getReplaceCommandInt(int key) {
        PrefOne a = arr_value.get(key);
        if (a != null && (a.getType() == 2 || a.getType() == 3)) {
            int reallykey = a.getInt();
            if (reallykey == 41)
                reallykey = 3;
            if (reallykey == 64)
                reallykey = 61;
            return reallykey;
        } else {
            return 0;
        }
    }

    public static long getLong(int key) {
        PrefOne a = arr_value.get(key);
        if (a != null && a.getType() == 4) {
            return a.getLong();
        } else {
            return 0;
        }
    }

    /**
     * Builds <catalog>AlReader/<name>.skin and creates only that last folder with mkdir, so
     * AlReader must already exist, which read_all arranges before calling this; then hands the
     * folder, skin name and mozaic.png to copyFromAsert2Card.
     */
    private static void copyOneTextures(String back) {
        StringBuilder str = new StringBuilder();
        str.setLength(0);
        str.append(PrefManager.getString(R.string.keymain_catalog));
        str.append("AlReader");
        str.append('/');
        str.append(back);
        str.append(".skin");
        File dir = new File(str.toString());
        dir.mkdir();

        AlApp.getOurInstance().copyFromAsert2Card(str.toString(), back, "mozaic.png", false);
    }

    /**
     * Skipped in white-theme or e-ink modes and for any non-zero device code; an exception stops
     * the remaining skins but is only printed.
     */
    private static void copyAllTextures() {
        if (PrefManager.isNeedWhiteTheme() || AlApp.isDevice0() != 0)
            return;

        try {
            copyOneTextures("Granite_Light");
            copyOneTextures("Leather_Dark");
            copyOneTextures("Leather2_Dark");
            copyOneTextures("Marble_Light");
            copyOneTextures("OldPaper_Light");
            copyOneTextures("Paper_Dark");
            copyOneTextures("Pargeting_Light");
            copyOneTextures("Sand_Light");
            copyOneTextures("Wood");
            copyOneTextures("Wood_Dark");
            copyOneTextures("Wood_Light");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * White-theme or e-ink modes force white; otherwise bit 0x800000 of keyoptuser_custom2
     * switches from the application color to the stored keycolor_menuback.
     */
    public static int getMenuBackColor() {
        int color;

        if (isNeedWhiteTheme()) {
            color = 0x0FFFFFF;
        } else if ((getInt(R.string.keyoptuser_custom2) & 0x800000) != 0) {
            color = getInt(R.string.keycolor_menuback);
        } else
            color = AlApp.colorMainBack;

        return color;
    }

    /**
     * Same decision as getMenuBackColor, with black as the forced value and keycolor_menutext as
     * the stored one.
     */
    public static int getMenuTextColor() {
        int color;

        if (isNeedWhiteTheme()) {
            color = 0x0000000;
        } else if ((getInt(R.string.keyoptuser_custom2) & 0x800000) != 0) {
            color = getInt(R.string.keycolor_menutext);
        } else
            color = AlApp.colorMainText;

        return color;
    }

    /**
     * Tests bit 0x08000000 of keyoptuser_custom instead, with the opposite sense: clear means the
     * API-provided icon color, set means the stored keycolor_menuicon; the default custom word has
     * it clear.
     */
    public static int getMenuIconColor() {
        int color;

        if (isNeedWhiteTheme()) {
            color = 0x000000;
        } else if ((getInt(R.string.keyoptuser_custom) & 0x08000000) == 0) {
            color = APIWrap.getIconColor();
        } else
            color = getInt(R.string.keycolor_menuicon);

        return color;
    }

    /**
     * Loads every entry, then derives paths, folders and caches. Pass first as true on the initial
     * call so the body-font defaults are adjusted to installed fonts before the main pass. Each
     * SharedPreferences read passes the entry's current value as the fallback, so keys never
     * written keep their defaults.
     */
    public static void read_all(boolean first) {
        if (!needRead)
            return;

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(AlApp.main_context);
        Resources resources = AlApp.main_resource;
        int i = 0;

        // keymain_catalog and keyoptuser_custom3 are loaded ahead of the full pass, and the scan
        // stops once both are found (i reaches 2), so they already hold stored values while
        // AlFont.readExternal runs and the font defaults are replaced.
        if (first) {
            Iterator it = arr_value.entrySet().iterator();

            while (it.hasNext()) {
                Map.Entry pairs = (Map.Entry) it.next();
                int key = (Integer) pairs.getKey();
                PrefOne a = (PrefOne) pairs.getValue();

                if (key == R.string.keymain_catalog) {
                    a.setString(settings.getString(resources.getString(key), a.getString()));
                    i++;
                }
                if (key == R.string.keyoptuser_custom3) {
                    a.setInt(settings.getInt(resources.getString(key), a.getInt()));
                    i++;
                }
                if (i == 2)
                    break;
            }
            // Once external fonts are registered, getDefTextName can find faces that were not
            // visible at class load; replaceDefString puts that result in as the body-font default
            // of all four profiles before the stored names are read.
            AlFont.readExternal();
            arr_value.get(R.string.keyfont_name0_0).replaceDefString(PrefManager.getDefTextName(true));
            arr_value.get(R.string.keyfont_name0_1).replaceDefString(PrefManager.getDefTextName(false));
            arr_value.get(R.string.keyfont_name0_2).replaceDefString(PrefManager.getDefTextName(true));
            arr_value.get(R.string.keyfont_name0_3).replaceDefString(PrefManager.getDefTextName(false));
        }



        // Type 3 entries are read as strings and parsed, e.g. a stored "12" for keymain_pagesize
        // becomes the int 12; a stored string that is not a decimal integer makes Integer.parseInt
        // throw out of read_all.
        Iterator it = arr_value.entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry pairs = (Map.Entry) it.next();
            int key = (Integer) pairs.getKey();
            PrefOne a = (PrefOne) pairs.getValue();
            switch (a.getType()) {
                case 0:
                    a.setBool(settings.getBoolean(resources.getString(key), a.getBool()));
                    break;
                case 1:
                    a.setString(settings.getString(resources.getString(key), a.getString()));
                    break;
                case 2:
                    a.setInt(settings.getInt(resources.getString(key), a.getInt()));
                    break;
                case 3: {
                    String temp2 = Integer.toString(a.getInt());
                    String temp = settings.getString(resources.getString(key), temp2);
                    a.setInt(Integer.parseInt(temp));
                }
                break;
                case 4:
                    a.setLong(settings.getLong(resources.getString(key), a.getLong()));
                    break;
            }
        }

        // An id of 0 means none was generated yet: "35" plus thirteen digits, each a Build field
        // length mod 10, forms a 15-digit number that is shifted left by 3 and XORed with the
        // current time in milliseconds. Example: a BOARD of length 14 contributes the digit 4.
        // setLong marks the store dirty, so the next write_all saves the id.
        if (getLong(R.string.keymain_id) == 0) {
            String temp = "35" + Build.BOARD.length()%10 + Build.BRAND.length()%10 + Build.CPU_ABI.length()%10 +
                       Build.DEVICE.length()%10 + Build.DISPLAY.length()%10 + Build.HOST.length()%10 +
                       Build.ID.length()%10 + Build.MANUFACTURER.length()%10 + Build.MODEL.length()%10 +
                       Build.PRODUCT.length()%10 + Build.TAGS.length()%10 + Build.TYPE.length()%10 + Build.USER.length()%10;

            setLong(R.string.keymain_id, System.currentTimeMillis() ^ (Long.parseLong(temp) << 3));
        }

        // Hyphenation is set up from keyscreen_hyph, whose default comes from the usehyphennum
        // resource string.
        AlHyph.reinit_hyph(getInt(R.string.keyscreen_hyph));

        // A null or empty catalog falls back to external storage; the value is trimmed, given a
        // trailing separator and then a leading '/'. Example: " sdcard" becomes "sdcard", then
        // "sdcard/", then "/sdcard/". Every path built below appends directly to this string, so
        // the trailing separator is required.
        String temp = PrefManager.getString(R.string.keymain_catalog);
        temp = (temp == null || temp.length() < 1 ? AlApp.ExtStorage + '/' : temp).trim();
        if (temp.length() < 1 || (temp.charAt(temp.length() - 1) != '/' && temp.charAt(temp.length() - 1) != '\\'))
            temp = temp + '/';
        if (temp.charAt(0) != '/')
            temp = '/' + temp;

        // Going through setString marks the store dirty, so a following write_all saves the
        // normalized path.
        PrefManager.setString(R.string.keymain_catalog, temp);

        // Same normalization for the library scan root.
        temp = PrefManager.getString(R.string.keymain_cataloglib);
        temp = (temp == null || temp.length() < 1 ? AlApp.ExtStorage + '/' : temp).trim();
        if (temp.length() < 1 || (temp.charAt(temp.length() - 1) != '/' && temp.charAt(temp.length() - 1) != '\\'))
            temp = temp + '/';
        if (temp.charAt(0) != '/')
            temp = '/' + temp;

        PrefManager.setString(R.string.keymain_cataloglib, temp);


        // mkdir creates only the last path element, so AlReader is made before tmp, sync, backup
        // and editors, and sync before sync/cites; each call just returns false when the folder
        // already exists.
        try {
            File fl = new File(PrefManager.getString(R.string.keymain_catalog) + "AlReader");
            fl.mkdir();

            // .nomedia is the Android marker file that tells the media scanner to skip this
            // folder; it is created only when absent.
            File fl2 = new File(PrefManager.getString(R.string.keymain_catalog) + "AlReader/.nomedia");
            if (!fl2.exists()) {
                try {
                    fl2.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Created as stored; its default is the catalog default plus /Download/, so it lies
            // inside the catalog only while that default is kept.
            fl = new File(PrefManager.getString(R.string.keymain_catalogopds));
            fl.mkdir();

            fl = new File(PrefManager.getString(R.string.keymain_catalog) + "AlReader/tmp/");
            fl.mkdir();

            fl = new File(PrefManager.getString(R.string.keymain_catalog) + "AlReader/sync/");
            fl.mkdir();

            fl = new File(PrefManager.getString(R.string.keymain_catalog) + "AlReader/sync/cites/");
            fl.mkdir();

            fl = new File(PrefManager.getString(R.string.keymain_catalog) + "AlReader/backup/");
            fl.mkdir();

            fl = new File(PrefManager.getString(R.string.keymain_catalog) + "AlReader/editors/");
            fl.mkdir();

            fl = new File(PrefManager.getString(R.string.keymain_cataloglib));
            fl.mkdir();
        } catch(Exception ignored) {
            ignored.printStackTrace();
        }

        // On a fresh install keyneedinstall goes 0, then 1, then 2 in the same call, and reaching
        // 2 triggers the texture copy. The copy therefore runs once, until the value drops below 2
        // again, e.g. when setDefaultAll, setDefaultProfile or setDefaultStyle puts its default
        // "0" back.
        if (getInt(R.string.keyneedinstall) == 0)
            setInt(R.string.keyneedinstall, 1);
        if (getInt(R.string.keyneedinstall) < 2) {
            setInt(R.string.keyneedinstall, 2);
            copyAllTextures();
        }

        getInt(R.string.keyneedinstall);

        // Cached here so the white-theme test in the cover capping just below sees the stored
        // e-ink setting.
        eink = PrefManager.getBool(R.string.keymain_eink);

        // Bits 9-10 of custom2 give a cover mode 0-3; the default sets 1024, so (1024 >> 9) & 3 =
        // 2. Outside white-theme and e-ink modes the heap size caps it: 16 or less forces 0, 24 or
        // less caps it at 1, below 32 caps it at 2. Example: mode 3 with heapSize 30 ends as 2.
        usesCover = (getInt(R.string.keyoptuser_custom2) >> 9) & 3;
        if (!PrefManager.isNeedWhiteTheme()) {
            if (AlApp.heapSize <= 16)
                usesCover = 0;
            if (AlApp.heapSize <= 24 && usesCover > 1)
                usesCover = 1;
            if (AlApp.heapSize < 32 && usesCover > 2)
                usesCover = 2;
        }
        // These bit-field caches stay as they are after a setInt until the next read_all refreshes
        // them.
        main_flag = getInt(R.string.keymain_aflag);
        screen_flag = getInt(R.string.keyscreen_properties);

        // When bits 4-7 of keyscreen_anim equal 0x40 they become 0x80 on API 14 or newer and 0x90
        // below, and the result is stored. Example: the OpenGL default 0x010200 + 4*16 + 1 =
        // 0x010241 becomes 0x010281 on API 14.
        animator = getInt(R.string.keyscreen_anim);
        if ((animator & 0x0f0) == 64) {
            animator = animator & (~0x0f0);
            animator = animator | (AlApp.IS_API >= 14 ? 0x080 : 0x090);
            setInt(R.string.keyscreen_anim, animator);
        }
        // isSimple() 0 selects the built-in table, where two entries depend on whether the device
        // code is 0; any other value loads the sixteen keystyle_* entries, so stored style edits
        // only take effect when isSimple() is non-zero.
        if (isSimple() == 0) {
            if (AlApp.isDevice0() == 0) {
                styles[STYLE_TITLE] = 1411925681373184L;
                styles[STYLE_FLETTER0] = 1126040575410176L;
            } else {
                styles[STYLE_TITLE] = 286025774530560L;
                styles[STYLE_FLETTER0] = 140660178944L;
            }
            styles[STYLE_STITLE] = 286042685964288L;
            styles[STYLE_ANNOTATION] = 281502089740290L;
            styles[STYLE_EPIGRAPH] = 562977334886400L;
            styles[STYLE_AUTHOR] = 562977066450944L;
            styles[STYLE_CITE] = 285891814752258L;
            styles[STYLE_PRE] = 6177161216L;
            styles[STYLE_POEM] = 2203319271426L;
            styles[STYLE_BOLD] = 60L;
            styles[STYLE_ITALIC] = 60L;
            styles[STYLE_BOLDITALIC] = 60L;
            styles[STYLE_CODE] = 56L;
            styles[STYLE_CSTYLE] = 137438953532L;
            styles[STYLE_FOOTNOTES] = 500417167360L;
            styles[STYLE_FLETTER1] = 140660178944L;
        } else {
            styles[STYLE_TITLE] = getLong(R.string.keystyle_title);
            styles[STYLE_STITLE] = getLong(R.string.keystyle_stitle);
            styles[STYLE_ANNOTATION] = getLong(R.string.keystyle_annotation);
            styles[STYLE_EPIGRAPH] = getLong(R.string.keystyle_epigraph);
            styles[STYLE_AUTHOR] = getLong(R.string.keystyle_author);
            styles[STYLE_CITE] = getLong(R.string.keystyle_cite);
            styles[STYLE_PRE] = getLong(R.string.keystyle_pre);
            styles[STYLE_POEM] = getLong(R.string.keystyle_poem);
            styles[STYLE_BOLD] = getLong(R.string.keystyle_bold);
            styles[STYLE_ITALIC] = getLong(R.string.keystyle_italic);
            styles[STYLE_BOLDITALIC] = getLong(R.string.keystyle_italicbold);
            styles[STYLE_CODE] = getLong(R.string.keystyle_code);
            styles[STYLE_CSTYLE] = getLong(R.string.keystyle_cstyle);
            styles[STYLE_FOOTNOTES] = getLong(R.string.keystyle_notes);
            styles[STYLE_FLETTER0] = getLong(R.string.keystyle_fletter0);
            styles[STYLE_FLETTER1] = getLong(R.string.keystyle_fletter1);
        }

        // styleSumm, font_height_asc and isHardware0 are re-derived on every call; isHardware0
        // also needs API 11, and the default image word 0x205004 includes 0x1000, so on those
        // levels it starts true.
        styleSumm = (getInt(R.string.keyoptuser_image) & 0x800) != 0;
        font_height_asc = ((getInt(R.string.keyoptuser_custom) >> 16) & 3) != 0;

        APIWrap.isHardware0 = AlApp.IS_API >= 11 && (getInt(R.string.keyoptuser_image) & 0x01000) != 0;
        // Keeps bits 12-15 of custom; getTapMode splits them into the short and the long tap mode.
        taps_modes = (getInt(R.string.keyoptuser_custom) >> 12) & 0x0f;
    }

    /**
     * Resets only the catalog entry to its device default in memory; nothing is written, and the
     * trailing-separator normalization waits for the next read_all.
     */
    public static void setMainCatalogPref() {
        PrefOne a = arr_value.get(R.string.keymain_catalog);
        if (a != null) {
            a.setDefault();
        }
    }

    /**
     * Resets every entry without the 0x8000 bit, which keeps the catalog paths, locale, profile
     * number, sync target and generated id. write_all then writes only if some setter already
     * raised the private needWrite, which PrefOne.setDefault cannot reach.
     */
    public static void setDefaultAll() {
        Iterator it = arr_value.entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry pairs = (Map.Entry) it.next();
            PrefOne Q = (PrefOne) pairs.getValue();


            if ((Q.getTypeExt() & 0x08000) != 0)
                    continue;

            Q.setDefault();
        }
        write_all();
    }

    /**
     * Profile numbers 1, 2 and 3 map to bits 32, 64 and 128, anything else to 16; an entry is
     * reset only if it carries that bit and lacks 0x8000. Example: with profile 2 active,
     * keyfont_name0_2 (65 = 64 + 1) is reset while keyfont_name0_0 (17 = 16 + 1) is kept.
     */
    public static void setDefaultProfile() {
        int currentSpace = 0;

        switch (getInt(R.string.keyprofile_number)) {
            case 1:
                currentSpace = 32;
                break;
            case 2:
                currentSpace = 64;
                break;
            case 3:
                currentSpace = 128;
                break;
            default:
                currentSpace = 16;
                break;
        }

        Iterator it = arr_value.entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry pairs = (Map.Entry) it.next();
            PrefOne Q = (PrefOne) pairs.getValue();

            if ((Q.getTypeExt() & currentSpace) != currentSpace || (Q.getTypeExt() & 0x08000) != 0)
                continue;

            Q.setDefault();
        }

        write_all();
    }

    /**
     * Resets entries with the style bit 0x1000 and without 0x8000, such as every keystyle_* entry
     * built with 4100 (0x1004) and keyneedinstall (12530 = 0x30F2).
     */
    public static void setDefaultStyle() {
        Iterator it = arr_value.entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry pairs = (Map.Entry) it.next();
            PrefOne Q = (PrefOne) pairs.getValue();

            if ((Q.getTypeExt() & 0x01000) != 0 && (Q.getTypeExt() & 0x08000) == 0)
                Q.setDefault();
        }

        write_all();
    }

    /**
     * Writes every entry in one editor transaction, type 3 as its decimal string so read_all's
     * getString path finds it; commit() writes synchronously on the calling thread. A key must
     * keep one stored type, because SharedPreferences getters throw ClassCastException when the
     * stored value has another type.
     */
    public static void write_all() {
        if (!needWrite)
            return;

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(AlApp.main_context);
        Resources resources = AlApp.main_resource;

        SharedPreferences.Editor editor = settings.edit();

        Iterator it = arr_value.entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry pairs = (Map.Entry) it.next();
            int key = (Integer) pairs.getKey();
            PrefOne Q = (PrefOne) pairs.getValue();

            switch (Q.getType()) {
                case 0:
                    editor.putBoolean(resources.getString(key), Q.getBool());
                    break;
                case 1:
                    editor.putString(resources.getString(key), Q.getString());
                    break;
                case 2:
                    editor.putInt(resources.getString(key), Q.getInt());
                    break;
                case 3: {
                    editor.putString(resources.getString(key),  Integer.toString(Q.getInt()));
                    break;
                }
                case 4:
                    editor.putLong(resources.getString(key), Q.getLong());
                    break;
            }
        }

        editor.commit();
    }

    /**
     * Writes one backup stream of the given kind to fl and returns false on any exception, leaving
     * the caller to delete the partial file; every text record is UTF-16LE and the stream ends
     * with a single '*'.
     */
    private static boolean makeRealBackup(File fl, int type) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(fl);

            // Profile bit chosen exactly as in setDefaultProfile, so a profile backup holds only
            // the active profile's entries.
            int currentSpace = 0;

            switch (getInt(R.string.keyprofile_number)) {
                case 1:
                    currentSpace = 32;
                    break;
                case 2:
                    currentSpace = 64;
                    break;
                case 3:
                    currentSpace = 128;
                    break;
                default:
                    currentSpace = 16;
                    break;
            }

            String tmp2 = "";

            // Profile backups start with the writer's density, e.g. densityDpi 320 gives
            // "6INDPI=320\r\n" because 3 ^ 5 = 6; makeRealRestore compares it with its own screen
            // to rescale font sizes.
            if (type == 1) {
                tmp2 = Integer.toString(AlApp.main_metrics.densityDpi);
                String tmp = String.format("%d%s=%s\r\n", tmp2.length() ^ TAGDPI.length(), TAGDPI, tmp2);
                out.write(tmp.getBytes("UTF-16LE"));
            }

            Iterator it = arr_value.entrySet().iterator();

            while (it.hasNext()) {
                Map.Entry pairs = (Map.Entry) it.next();
                int key = (Integer) pairs.getKey();
                PrefOne tmp = (PrefOne) pairs.getValue();

                // Entries with 0x8000 never leave the device through any kind of backup.
                if ((tmp.getTypeExt() & 0x8000) != 0)
                    continue;

                String tmp1 = null;
                String tmp3 = null;

                // A full backup names entries by their SharedPreferences key, while profile and
                // style backups use the external name, which the same setting shares in every
                // profile; that is what lets a profile backup be restored into another profile
                // slot. Entries without an external name are left out of those two kinds.
                switch (type) {
                    case 1:
                        if ((tmp.getTypeExt() & currentSpace) != currentSpace)
                            continue;
                        tmp1 = tmp.getExtName();
                        if (tmp1 == null)
                            continue;
                        break;
                    case 2:
                        if ((tmp.getTypeExt() & 0x1000) == 0)
                            continue;

                        tmp1 = tmp.getExtName();
                        if (tmp1 == null)
                            continue;
                        break;

                    default:
                        tmp1 = AlApp.main_resource.getString(key);
                        break;
                }

                switch (tmp.getType()) {
                    case 0:
                        tmp2 = tmp.getBool() ? "true" : "false";
                        break;
                    case 1:
                        tmp2 = tmp.getString();
                        break;
                    case 2:
                    case 3:
                        tmp2 = Integer.toString(tmp.getInt());
                        break;
                    case 4:
                        tmp2 = Long.toString(tmp.getLong());
                        break;
                }
                // Each record is <checksum><name>=<value>\r\n, with the checksum being value
                // length XOR name length in decimal. Example: FNT_NAME0 (9 chars) = Sans-Serif (10
                // chars) gives 9 ^ 10 = 3, so "3FNT_NAME0=Sans-Serif". A value holding a control
                // character ends early on restore and then fails the checksum.
                tmp3 = String.format("%d%s=%s\r\n", tmp2.length() ^ tmp1.length(), tmp1, tmp2);
                out.write(tmp3.getBytes("UTF-16LE"));
            }

            if (type == 1) {
                String addfonts[] = {null,
                                null,
                                null,
                                null,
                                null,
                                null,
                                null};
                // pack fonts & images
                for (int i = 0; i < 7; i++) {
                    // Collects up to seven distinct font names, compared case-insensitively: the
                    // inner loop stops at the first slot holding the same name, or claims the
                    // first empty slot. Example: names Serif, serif, Monospace fill only two
                    // slots.
                    for (int k = 0; k < addfonts.length
                            && (addfonts[k] == null || !ProfileManager.getFontName(i).equalsIgnoreCase(addfonts[k])); k++) {
                        if (addfonts[k] == null) {
                            addfonts[k] = ProfileManager.getFontName(i);
                            break;
                        }
                    }
                }

                // Only font files under the catalog path are packed, so faces stored elsewhere
                // travel by name only; each FontInfo offers up to four files.
                ArrayList<File> packFiles = new ArrayList<File>();
                for (int i = 0; i < addfonts.length; i++) {
                    if (addfonts[i] == null)
                        break;

                    FontInfo tmpi = AlFont.getFontNum(addfonts[i]);
                    if (tmpi != null) {
                        for (int j = 0; j < 4; j++) {
                            if (tmpi.aFile[j] == null)
                                continue;
                            if (tmpi.aFile[j].getAbsolutePath().startsWith(PrefManager.getString(R.string.keymain_catalog)))
                                packFiles.add(tmpi.aFile[j]);
                        }
                    }
                }
                for (int i = 0; i < packFiles.size(); i++) {
                    File tmpf = packFiles.get(i);
                    if (tmpf == null || !tmpf.isFile() || !tmpf.canRead() || !tmpf.exists())
                        continue;
                    String tmps = String.format("%d%s=/%s;", (int) tmpf.length(), TAGFONT, tmpf.getName());
                    out.write(tmps.getBytes("UTF-16LE"));
                    // A failed copy aborts the whole backup with false.
                    if (!backupStoreImage(out, tmpf))
                        return false;
                }
                // The skin folder follows the active profile's skin name, the same value already
                // written above as the ADD2 record, which the restore uses to rebuild the folder.
                if ((ProfileManager.useBackgroundType0() & 0x00ff00) != 0) { // a background image is used
                    String folder;
                    switch (getInt(R.string.keyprofile_number)) {
                        case 1:
                            folder = PrefManager.getString(R.string.keymain_catalog) + "AlReader/" +
                                    PrefManager.getString(R.string.keyprofile_skin1);
                            break;
                        case 2:
                            folder = PrefManager.getString(R.string.keymain_catalog) + "AlReader/" +
                                    PrefManager.getString(R.string.keyprofile_skin2);
                            break;
                        case 3:
                            folder = PrefManager.getString(R.string.keymain_catalog) + "AlReader/" +
                                    PrefManager.getString(R.string.keyprofile_skin3);
                            break;
                        case 0:
                        default:
                            folder = PrefManager.getString(R.string.keymain_catalog) + "AlReader/" +
                                    PrefManager.getString(R.string.keyprofile_skin0);
                    }
                    // The two textback?p images are optional and independent; for the single
                    // background a jpg wins and the png is packed only when no jpg exists.
                    File tmpf = new File(folder+"/textback1p.png");
                    if (tmpf.exists()) {
                        tmp2 = String.format("%d%s=%s;", (int) tmpf.length(), TAGIMAGE, "/textback1p.png");
                        out.write(tmp2.getBytes("UTF-16LE"));
                        if (!backupStoreImage(out, tmpf))
                            return false;
                    }
                    tmpf = new File(folder+"/textback2p.png");
                    if (tmpf.exists()) {
                        tmp2 = String.format("%d%s=%s;", (int) tmpf.length(), TAGIMAGE, "/textback2p.png");
                        out.write(tmp2.getBytes("UTF-16LE"));
                        if (!backupStoreImage(out, tmpf))
                            return false;
                    }

                    tmpf = new File(folder+"/textback.jpg");
                    if (tmpf.exists()) {
                        tmp2 = String.format("%d%s=%s;", (int) tmpf.length(), TAGIMAGE, "/textback.jpg");
                        out.write(tmp2.getBytes("UTF-16LE"));
                        if (!backupStoreImage(out, tmpf))
                            return false;
                    } else {
                        tmpf = new File(folder + "/textback.png");
                        if (tmpf.exists()) {
                            tmp2 = String.format("%d%s=%s;", (int) tmpf.length(), TAGIMAGE, "/textback.png");
                            out.write(tmp2.getBytes("UTF-16LE"));
                            if (!backupStoreImage(out, tmpf))
                                return false;
                        }
                    }

                    // nextStyle stays true until one tiling option is found, giving the priority
                    // mozaic.bmp, mozaic.jpg, mozaic.png, then the all2page/all nine-patch pair,
                    // then the text/header/status nine-patch set; within the last two groups every
                    // file present is packed.
                    boolean nextStyle = true;

                    tmpf = new File(folder+"/mozaic.bmp");
                    if (tmpf.exists()) {
                        tmp2 = String.format("%d%s=%s;", (int) tmpf.length(), TAGIMAGE, "/mozaic.bmp");
                        out.write(tmp2.getBytes("UTF-16LE"));
                        if (!backupStoreImage(out, tmpf))
                            return false;
                        nextStyle = false;
                    }

                    if (nextStyle) {
                        tmpf = new File(folder + "/mozaic.jpg");
                        if (tmpf.exists()) {
                            tmp2 = String.format("%d%s=%s;", (int) tmpf.length(), TAGIMAGE, "/mozaic.jpg");
                            out.write(tmp2.getBytes("UTF-16LE"));
                            if (!backupStoreImage(out, tmpf))
                                return false;
                            nextStyle = false;
                        }
                    }
                    if (nextStyle) {
                        tmpf = new File(folder + "/mozaic.png");
                        if (tmpf.exists()) {
                            tmp2 = String.format("%d%s=%s;", (int) tmpf.length(), TAGIMAGE, "/mozaic.png");
                            out.write(tmp2.getBytes("UTF-16LE"));
                            if (!backupStoreImage(out, tmpf))
                                return false;
                            nextStyle = false;
                        }
                    }
                    if (nextStyle) {
                        tmpf = new File(folder + "/all2page.9.png");
                        if (tmpf.exists()) {
                            tmp2 = String.format("%d%s=%s;", (int) tmpf.length(), TAGIMAGE, "/all2page.9.png");
                            out.write(tmp2.getBytes("UTF-16LE"));
                            if (!backupStoreImage(out, tmpf))
                                return false;
                            nextStyle = false;
                        }
                        tmpf = new File(folder + "/all.9.png");
                        if (tmpf.exists()) {
                            tmp2 = String.format("%d%s=%s;", (int) tmpf.length(), TAGIMAGE, "/all.9.png");
                            out.write(tmp2.getBytes("UTF-16LE"));
                            if (!backupStoreImage(out, tmpf))
                                return false;
                            nextStyle = false;
                        }
                    }
                    if (nextStyle) {
                        tmpf = new File(folder + "/text2page.9.png");
                        if (tmpf.exists()) {
                            tmp2 = String.format("%d%s=%s;", (int) tmpf.length(), TAGIMAGE, "/text2page.9.png");
                            out.write(tmp2.getBytes("UTF-16LE"));
                            if (!backupStoreImage(out, tmpf))
                                return false;
                        }
                        tmpf = new File(folder + "/text.9.png");
                        if (tmpf.exists()) {
                            tmp2 = String.format("%d%s=%s;", (int) tmpf.length(), TAGIMAGE, "/text.9.png");
                            out.write(tmp2.getBytes("UTF-16LE"));
                            if (!backupStoreImage(out, tmpf))
                                return false;
                        }
                        tmpf = new File(folder + "/header.9.png");
                        if (tmpf.exists()) {
                            tmp2 = String.format("%d%s=%s;", (int) tmpf.length(), TAGIMAGE, "/header.9.png");
                            out.write(tmp2.getBytes("UTF-16LE"));
                            if (!backupStoreImage(out, tmpf))
                                return false;
                        }
                        tmpf = new File(folder + "/status.9.png");
                        if (tmpf.exists()) {
                            tmp2 = String.format("%d%s=%s;", (int) tmpf.length(), TAGIMAGE, "/status.9.png");
                            out.write(tmp2.getBytes("UTF-16LE"));
                            if (!backupStoreImage(out, tmpf))
                                return false;
                        }
                    }
                }
            }

            // End marker; the parser meets it in state 0 as a non-letter and only adds it to the
            // pending checksum text.
            out.write("*".getBytes("UTF-16LE"));
            out.flush();
            out.close();

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Copies a file after its header in 4 KB chunks and, when the length is odd, adds one zero
     * byte so the next UTF-16 record starts at an even offset, where the restore parser's
     * odd-offset skip consumes it. Returns false if the file cannot be opened or a read or write
     * fails; once opened, the input is closed either way.
     */
    private final static boolean backupStoreImage(FileOutputStream out, File fl) {
        FileInputStream in;
        try {
            in = new FileInputStream(fl);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }

        byte[] buffer = new byte[4096];
        int b = 0;

        try {
            while ((b = in.read(buffer)) != -1)
                out.write(buffer, 0, b);
            if ((fl.length() & 1) != 0)
                out.write(0);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }

        return true;
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links, and appends a separator so
     * /x/AlReaderB does not count as inside /x/AlReader. A folder is not inside itself, and any
     * canonicalization failure gives false.
     */
    private static boolean isInsideFolder(File base, File target) {
        try {
            String b = base.getCanonicalPath();
            String t = target.getCanonicalPath();
            return t.startsWith(b.endsWith(File.separator) ? b : b + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * A blank name defaults by profile number (day, night, 3, 4) and the file becomes
     * <name>_<year><month><day>_<hour><minute><second>.alrprofile in AlReader/backup, with the
     * month being Time's zero-based field plus one. A failed write deletes the partial file and
     * returns false.
     */
    public static boolean makeBackupProfile(String fname) {
        Time now = new Time(Time.getCurrentTimezone());
        now.setToNow();

        if (fname == null || fname.trim().length() <= 0) {
            switch (getInt(R.string.keyprofile_number)) {
                case 1:
                    fname = "night";
                    break;
                case 2:
                    fname = "3";
                    break;
                case 3:
                    fname = "4";
                    break;
                case 0:
                default:
                    fname = "day";
                    break;
            }
        }

        File fl = new File(PrefManager.getString(R.string.keymain_catalog) + "AlReader/backup/",
                           String.format("%s_%02d%02d%02d_%02d%02d%02d.alrprofile", fname,
                                         now.year, now.month + 1, now.monthDay, now.hour, now.minute, now.second)
        );

        if (!makeRealBackup(fl, BACKUP_PROFILE))
            fl.delete();
        else
            return true;
        return false;
    }

    /**
     * Same naming with .alrstyle, but fname is used as given, so String.format turns a null name
     * into the text "null".
     */
    public static boolean makeBackupStyle(String fname) {
        Time now = new Time(Time.getCurrentTimezone());
        now.setToNow();

        File fl = new File(PrefManager.getString(R.string.keymain_catalog) + "AlReader/backup/",
                String.format("%s_%02d%02d%02d_%02d%02d%02d.alrstyle", fname,
                now.year, now.month + 1, now.monthDay, now.hour, now.minute, now.second)
        );

        if (!makeRealBackup(fl, BACKUP_STYLE))
            fl.delete();
        else
            return true;
        return false;
    }

    /**
     * last selects the fixed name last-config.alrbackup, overwritten by each call; otherwise a
     * null custom leaves the name starting with '_'. The extra catch turns any unexpected
     * exception into false.
     */
    public static boolean makeBackup(boolean last, String custom) {
        Time now = new Time(Time.getCurrentTimezone());
        now.setToNow();

        File fl = new File(PrefManager.getString(R.string.keymain_catalog) + "AlReader/backup/",
                           (last ? "last-config.alrbackup" :
                           String.format("%s_%02d%02d%02d_%02d%02d%02d.alrbackup", custom == null ? "" : custom,
                        now.year, now.month + 1, now.monthDay, now.hour, now.minute, now.second))
        );
        try {
            if (!makeRealBackup(fl, BACKUP_ALL))
                fl.delete();
            else
                return true;
        } catch (Exception e1) {
        }
        return false;
    }

    /**
     * Applies one restored value to every entry whose name, in the given mode, equals key ignoring
     * case; entries with 0x8000 or 0x2000 are never touched, which keeps the VERSION record from
     * changing keyneedinstall. An unmatched key is dropped without notice.
     */
    private final static void setRealRestoreValue(String key, String value, int mode) {
        int fromKey;

        int currentSpace = 0;

        switch (getInt(R.string.keyprofile_number)) {
            case 1:
                currentSpace = 32;
                break;
            case 2:
                currentSpace = 64;
                break;
            case 3:
                currentSpace = 128;
                break;
            default:
                currentSpace = 16;
                break;
        }

        Iterator it = arr_value.entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry pairs = (Map.Entry)it.next();
            fromKey = (Integer)pairs.getKey();
            PrefOne tmp = (PrefOne)pairs.getValue();

            if ((tmp.getTypeExt() & 0x8000) != 0 || (tmp.getTypeExt() & 0x2000) != 0)
                continue;

            String tmp1 = null;

            // Mode 1 limits matches to the active profile's bit: with profile 1 active, FNT_NAME0
            // matches keyfont_name0_1 (33 & 32 = 32) but not keyfont_name0_0 (17 & 32 = 0). Mode 2
            // accepts only style entries.
            switch (mode) {
                case 0:
                    tmp1 = AlApp.main_resource.getString(fromKey);
                    break;
                case 1:
                    if ((tmp.getTypeExt() & currentSpace) != currentSpace)
                        continue;
                    tmp1 = tmp.getExtName();
                    break;
                case 2:
                    if ((tmp.getTypeExt() & 0x1000) == 0)
                        continue;
                    tmp1 = tmp.getExtName();
            }

            if (tmp1 != null && key != null && tmp1.equalsIgnoreCase(key)) {
                tmp.setRestoreValue(value);
            }
        }
    }

    /**
     * Parses a backup stream and applies it; mode selects key naming as in setRealRestoreValue,
     * and only mode 1 unpacks fonts and skin images and rescales font sizes. Any exception returns
     * false and skips write_all, while values applied before it remain in memory.
     */
    private final static boolean makeRealRestore(String fname, int mode) {
        InputStream in = null;
        FileOutputStream out = null;
        boolean ok = true;
        try {
            in = new FileInputStream(fname);

            // mStart - key, mMiddle - value, mEnd - length checksum of an entry
            StringBuilder mStart = new StringBuilder();
            StringBuilder mMiddle = new StringBuilder();
            StringBuilder mEnd = new StringBuilder();

            // index drives a small state machine: 0 waits for a key while collecting checksum or
            // size digits in mEnd, 1 reads the key, 2 the value, 11 and 12 an image or font file
            // name, and 128 or 129 consume a binary payload, skipping or writing it.
            byte[] buffer = new byte[4096];
            int b = 0;
            int index = 0;
            mStart.setLength(0);

            char _char1;

            // pp holds the payload bytes still to consume and pp1 the part taken from the current
            // buffer; catalog becomes the skin folder once a valid ADD2 record is seen, and
            // fonttag is looked up on the first font.
            int pp = 0, pp1 = 0;
            String dpi = null;
            String catalog = null;
            String fonttag = null;

            while ((b = in.read(buffer)) != -1) {
                int i = 0;
                while (i < b) {
                    // Characters are decoded only from even offsets in the buffer; an odd offset,
                    // as after an odd-length payload and its pad byte, is stepped over by one
                    // byte.
                    if ((i & 1) != 0) {
                        i++;
                        continue;
                    }
                    if (index < 128) {
                        // Little-endian pair: bytes 0x41 0x00 give 'A'.
                        _char1 = (char) (buffer[i++] & 0x0ff);
                        _char1 |= (char) ((buffer[i++] & 0x0ff) << 8);
                        // The writer emits UTF-16LE; files written with Android's "UTF-16" carry
                        // a byte-order mark before every chunk. Every U+FEFF is therefore dropped
                        // wherever it appears, not only at the start of the file.
                        if (_char1 == 0x0feff)
                            continue;

                        switch (index) {
                            // Control characters, such as the \n after \r, are ignored;
                            // non-letters, the checksum or size digits, accumulate in mEnd until
                            // the first letter starts the key. mEnd is not cleared here, so it is
                            // reset after each record instead.
                            case 0:
                                if (_char1 < ' ')
                                    index = 0;
                                else {
                                    if (AlSymbols.isLetter(_char1)) {
                                        mStart.setLength(0);
                                        mStart.append(_char1);
                                        index = 1;
                                    } else
                                        mEnd.append(_char1);
                                }
                                break;
                            case 1:
                                // '=' ends the key; the two STORE tags switch to file-name
                                // reading, every other key to value reading, matched ignoring
                                // case.
                                if (_char1 == '=') {
                                    mMiddle.setLength(0);
                                    if (mStart.toString().equalsIgnoreCase(TAGIMAGE))
                                        index = 11;
                                    else if (mStart.toString().equalsIgnoreCase(TAGFONT))
                                        index = 12;
                                    else
                                        index++;
                                } else
                                    mStart.append(_char1);
                                break;
                            case 2:
                                // The first character below space, normally '\r', ends the value.
                                // INDPI is kept without a checksum test; any other record is
                                // applied only when the decimal of key length XOR value length
                                // equals mEnd exactly, e.g. "0ADD2=None" passes since 4 ^ 4 = 0.
                                if (_char1 >= ' ')
                                    mMiddle.append(_char1);
                                else {
                                    int ppp = (mStart.length()) ^ (mMiddle.length());

                                    if (mStart.toString().equalsIgnoreCase(TAGDPI)) {
                                        dpi = mMiddle.toString();
                                    } else if (Integer.toString(ppp).equalsIgnoreCase(mEnd.toString())) {
                                        // A non-blank ADD2 value, the skin name, sets the folder
                                        // that later images are written to; it has to come before
                                        // the images, which holds for files from makeRealBackup
                                        // since all records are written before any payload.
                                        if ("ADD2".equalsIgnoreCase(mStart.toString()))
                                            if (mMiddle.toString().trim().length() > 0)
                                                catalog = PrefManager.getString(R.string.keymain_catalog) + "AlReader/" + mMiddle.toString();

                                        setRealRestoreValue(mStart.toString(), mMiddle.toString(), mode);

                                    }
                                    mEnd.setLength(0);
                                    index = 0;
                                }
                                break;
                            case 11:
                                // At ';' the size in mEnd is parsed: a negative size drops the
                                // record without consuming bytes, and a non-numeric one throws and
                                // fails the whole restore.
                                if (_char1 == ';') {
                                    pp = Integer.parseInt(mEnd.toString());
                                    mEnd.setLength(0);
                                    if (pp < 0) {
                                        index = 0;
                                        continue;
                                    }
                                    // Images are written only in profile mode after a skin record,
                                    // when the skin folder lies inside <catalog>AlReader and the
                                    // target inside the skin folder; an existing image is
                                    // overwritten. Every other case goes to state 128, which reads
                                    // past the payload.
                                    if (mode == BACKUP_PROFILE && catalog != null) {
                                        File dir = new File(catalog);
                                        File target = new File(catalog + mMiddle.toString());
                                        boolean inside = isInsideFolder(new File(PrefManager.getString(R.string.keymain_catalog) + "AlReader"), dir)
                                                && isInsideFolder(dir, target);
                                        if (inside && !dir.exists())
                                            dir.mkdir();
                                        if (inside && dir.exists() && dir.isDirectory()) {
                                            try {
                                                out = new FileOutputStream(catalog + mMiddle.toString());
                                                index = 129;
                                                continue;
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                    index = 128;
                                } else
                                    mMiddle.append(_char1);
                                break;
                            case 12:
                                // Fonts go to AlFont's external font folder and also need profile
                                // mode and a prior skin record; an existing file or folder of that
                                // name is kept and the payload skipped, so a restore never
                                // replaces an installed font.
                                if (_char1 == ';') {
                                    pp = Integer.parseInt(mEnd.toString());
                                    mEnd.setLength(0);
                                    if (pp < 0) {
                                        index = 0;
                                        continue;
                                    }
                                    if (mode == BACKUP_PROFILE && catalog != null) {
                                        if (fonttag == null)
                                            fonttag = AlFont.getExtFontPath();
                                        File dir = new File(fonttag);
                                        if (!dir.exists())
                                            dir.mkdir();
                                        if (dir.exists() && dir.isDirectory() && dir.canWrite()) {
                                            File fff = new File(fonttag + mMiddle.toString());
                                            if (!isInsideFolder(dir, fff) || fff.exists() || fff.isDirectory()) {
                                                index = 128;
                                                continue;
                                            }
                                            try {
                                                out = new FileOutputStream(fonttag + mMiddle.toString());
                                                index = 129;
                                                continue;
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                    index = 128;
                                } else
                                    mMiddle.append(_char1);
                                break;
                            default:
                                break;
                        }
                    } else {
                        // binary payload: stored when index is 129, skipped when 128
                        pp1 = Math.min(b-i, pp);
                        if (index == 129)
                            out.write(buffer, i, pp1);
                        i += pp1;
                        pp -= pp1;
                        if (pp <= 0) {
                            if (out != null)
                                out.close();
                            index = 0;
                            out = null;
                        }
                    }
                }
            }

            // Profile restores rescale the size byte (bits 8-15) of the active profile's body and
            // status font words by current density over stored density; only a three-character
            // density strictly between 100 and 650 that differs from this screen counts. Example:
            // stored 320 and current 480 give kf 1.5, so 29 becomes 43 and 22 becomes 33.
            if (mode == BACKUP_PROFILE && dpi != null && dpi.length() == 3) {
                try {
                    pp1 = Integer.parseInt(dpi);
                    if (pp1 > 100 && pp1 < 650 && pp1 != AlApp.main_metrics.densityDpi) {
                        float kf = (float) AlApp.main_metrics.densityDpi / pp1;

                        // index is reused here as a plain int holding the font parameter word.
                        switch (getInt(R.string.keyprofile_number)) {
                            case 1:
                                index = getInt(R.string.keyfont_param0_1);
                                break;
                            case 2:
                                index = getInt(R.string.keyfont_param0_2);
                                break;
                            case 3:
                                index = getInt(R.string.keyfont_param0_3);
                                break;
                            case 0:
                            default:
                                index = getInt(R.string.keyfont_param0_0);
                                break;
                        }
                        pp1 = ((index & 0xff00) >> 8);
                        pp1 = ((int)(pp1 * kf)) & 0x0ff;
                        // Example: word 0x641D00 with kf 1.5 turns 0x1D = 29 into 43 = 0x2B,
                        // giving 0x642B00; the & 0x0ff keeps the result in one byte and all other
                        // bits stay as they were.
                        index = (index & (~0xff00)) | (pp1 << 8);

                        switch (getInt(R.string.keyprofile_number)) {
                            case 1:
                                setInt(R.string.keyfont_param0_1, index);
                                break;
                            case 2:
                                setInt(R.string.keyfont_param0_2, index);
                                break;
                            case 3:
                                setInt(R.string.keyfont_param0_3, index);
                                break;
                            case 0:
                            default:
                                setInt(R.string.keyfont_param0_0, index);
                                break;
                        }

                        switch (getInt(R.string.keyprofile_number)) {
                            case 1:
                                index = getInt(R.string.keyfont_param3_1);
                                break;
                            case 2:
                                index = getInt(R.string.keyfont_param3_2);
                                break;
                            case 3:
                                index = getInt(R.string.keyfont_param3_3);
                                break;
                            case 0:
                            default:
                                index = getInt(R.string.keyfont_param3_0);
                                break;
                        }
                        pp1 = ((index & 0xff00) >> 8);
                        pp1 = ((int)(pp1 * kf)) & 0x0ff;
                        index = (index & (~0xff00)) | (pp1 << 8);

                        switch (getInt(R.string.keyprofile_number)) {
                            case 1:
                                setInt(R.string.keyfont_param3_1, index);
                                break;
                            case 2:
                                setInt(R.string.keyfont_param3_2, index);
                                break;
                            case 3:
                                setInt(R.string.keyfont_param3_3, index);
                                break;
                            case 0:
                            default:
                                setInt(R.string.keyfont_param3_0, index);
                                break;
                        }
                    }
                } catch (Exception e) {
                    // a malformed density leaves the font sizes unscaled
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ok = false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
        // Restored values are saved only after a complete parse, and write_all still needs
        // needWrite, which only this class's setters raise.
        if (ok)
            write_all();

        return ok;
    }

    /**
     * fname is a bare name: the folder and the .alrprofile suffix are added here, and mode 1
     * enables font, image and density handling.
     */
    public static boolean makeRestoreProfile(String fname) {
        return makeRealRestore(PrefManager.getString(R.string.keymain_catalog) + "AlReader/backup/" + fname + ".alrprofile", 1);
    }

    /**
     * "#Simple Text", in any case, is a built-in preset: fixed style words are stored through
     * setLong and written at once, with no file read; any other name loads <name>.alrstyle in
     * style mode.
     */
    public static boolean makeRestoreStyle(String fname) {
        if (fname != null && fname.equalsIgnoreCase("#Simple Text")) {
            setLong(R.string.keystyle_title, 15300820992L);
            setLong(R.string.keystyle_stitle, 15032385536L);
            setLong(R.string.keystyle_annotation, 281502357127168L);
            setLong(R.string.keystyle_epigraph, 27380416512L);
            setLong(R.string.keystyle_author, 1610612736L);
            setLong(R.string.keystyle_cite, 285890236645376L);
            setLong(R.string.keystyle_pre, 285873023221760L);
            setLong(R.string.keystyle_poem, 2203318222850L);
            setLong(R.string.keystyle_bold, 0L);
            setLong(R.string.keystyle_italic, 0L);
            setLong(R.string.keystyle_italicbold, 0L);
            setLong(R.string.keystyle_fletter0, 2415919105L);
            setLong(R.string.keystyle_fletter1, 2415919104L);
            setLong(R.string.keystyle_notes, 501219328000L);
            write_all();
            return true;
        } else
            return makeRealRestore(PrefManager.getString(R.string.keymain_catalog) + "AlReader/backup/" + fname + ".alrstyle", 2);
    }

    /**
     * A full restore matches records by SharedPreferences key name (mode 0), so it lines up with
     * .alrbackup files from makeBackup.
     */
    public static boolean makeRestore(String fname) {
        return makeRealRestore(
                PrefManager.getString(R.string.keymain_catalog) + "AlReader/backup/" + fname + ".alrbackup", 0
        );
    }

    /**
     * Calling any static method, this empty one included, makes the JVM initialize the class
     * first, which runs every static initializer and builds the default table.
     */
    public static void emptycall() {
    }

    static {
        // Read as bit sums, each first argument lines up with the masks this class tests: a low
        // type code (0 boolean to 4 long), profile bits 16/32/64/128, 0x1000 style, 0x2000 never
        // restored, 0x8000 kept out of backups and resets; e.g. 35 = 32 + 3 and 4100 = 0x1004.
        arr_value.put(R.string.keymain_aflag, PrefOne.getPrefOne(2, 512));
        arr_value.put(R.string.keymain_onyx, PrefOne.getPrefOne(2, 0));
        arr_value.put(R.string.keymain_permission, PrefOne.getPrefOne(2, 0));
        arr_value.put(R.string.keymain_ttstune, PrefOne.getPrefOne(2, AlApp.IS_API >= 23 ? 0 : 1));
        // 32772 = 0x8004: a long kept out of backups and resets; read_all generates it while it is
        // 0.
        arr_value.put(R.string.keymain_id, PrefOne.getPrefOne(32772, 0));
        arr_value.put(R.string.keyoptuser_cpzip, PrefOne.getPrefOne(3, -1));
        if (AlApp.isDevice0() == 3 || AlApp.isDevice0() == 8)
            arr_value.put(R.string.keymain_dict, PrefOne.getPrefOne(3, "9"));
        else
            arr_value.put(R.string.keymain_dict, PrefOne.getPrefOne(3, "2"));
        arr_value.put(R.string.keymain_find, PrefOne.getPrefOne(1, ""));
        arr_value.put(R.string.keymain_as, PrefOne.getPrefOne(2, 18000));
        arr_value.put(R.string.keymain_tts, PrefOne.getPrefOne(2, 100));
        // OpenGL adds 0x40 in bits 4-7, the value read_all remaps on its first load.
        arr_value.put(R.string.keyscreen_anim, PrefOne.getPrefOne(2, 0x010200 + (AlApp.USE_OPENGL ? 4 : 0) * 16 + 1));
        arr_value.put(R.string.keyscreen_parlevel, PrefOne.getPrefOne(2, 1818911744));
        // 12530 = 0x30F2: an int carrying all four profile bits and the style bit, so the VERSION
        // record goes into every profile and style backup, while 0x2000 stops restores from
        // changing it.
        arr_value.put(R.string.keyneedinstall, PrefOne.getPrefOne(12530, "0", "VERSION"));

        // The catalog default depends on the device code and must be inserted before
        // keymain_catalogopds, whose default is built from it through getString.
        if (AlApp.isDevice0() == 2)
            arr_value.put(R.string.keymain_catalog, PrefOne.getPrefOne(32769, "/media/"));
        else if (AlApp.isDevice0() == 4 || AlApp.isDevice0() == 6)
            arr_value.put(R.string.keymain_catalog, PrefOne.getPrefOne(32769, "/mnt/storage/"));
        else
        if (AlApp.isDevice0() == 7 || AlApp.isDevice0() == 10)
            arr_value.put(R.string.keymain_catalog, PrefOne.getPrefOne(32769, "/mnt/sdcard/"));
        else
            arr_value.put(R.string.keymain_catalog, PrefOne.getPrefOne(32769, AlApp.ExtStorage));

        if (AlApp.isDevice0() == 2)
            arr_value.put(R.string.keymain_cataloglib, PrefOne.getPrefOne(32769, "/media"));
        else if (AlApp.isDevice0() == 4 || AlApp.isDevice0() == 6 || AlApp.isDevice0() == 7 || AlApp.isDevice0() == 10)
            arr_value.put(R.string.keymain_cataloglib, PrefOne.getPrefOne(32769, "/mnt/"));
        else
            arr_value.put(R.string.keymain_cataloglib, PrefOne.getPrefOne(32769, AlApp.ExtStorage));

        // Fixed at class load from the catalog default, e.g. "/sdcard/" gives
        // "/sdcard//Download/"; later catalog changes do not move it.
        arr_value.put(R.string.keymain_catalogopds, PrefOne.getPrefOne(32769, PrefManager.getString(R.string.keymain_catalog) + "/Download/"));

        arr_value.put(R.string.keylocal, PrefOne.getPrefOne(32769, "auto"));
        try {
            // Default code page comes from the cpdef resource, with a fixed fallback if that
            // lookup throws.
            arr_value.put(R.string.keylastcp, PrefOne.getPrefOne(2, AlApp.main_resource.getInteger(R.integer.cpdef)));
        } catch (Exception ex) {
            arr_value.put(R.string.keylastcp, PrefOne.getPrefOne(2, 1251));
        }

        // The default is one formatted entry: private-use characters U+E400 and U+E402, a text
        // field, U+E401, then a second text field.
        arr_value.put(R.string.keynetlib, PrefOne.getPrefOne(1,
          String.format("%c%c%s%c%s", '\ue400', '\ue402',
           "http://www.baidu.com",
           '\ue401',
           "Baidu.net"
          )
        ));

        arr_value.put(R.string.keynetlibfind, PrefOne.getPrefOne(1, ""));

        // E-ink starts on for every non-zero device code.
        arr_value.put(R.string.keymain_eink, PrefOne.getPrefOne(0, AlApp.isDevice0() == 0 ? "false" : "true"));
        arr_value.put(R.string.keyslidebacklight, PrefOne.getPrefOne(0, "true"));
        arr_value.put(R.string.keymain_eink_quality, PrefOne.getPrefOne(3, "7"));
        arr_value.put(R.string.keymain_rotate, PrefOne.getPrefOne(3, "0"));
        arr_value.put(R.string.keymain_pagesize, PrefOne.getPrefOne(3, "10"));

        if (AlApp.isDevice0() == 0)
            arr_value.put(R.string.keyscreen_properties, PrefOne.getPrefOne(2, 15671359));
        else
            arr_value.put(R.string.keyscreen_properties, PrefOne.getPrefOne(2, 15675199));
        arr_value.put(R.string.keyviewf_header, PrefOne.getPrefOne(0, "false"));
        arr_value.put(R.string.keyviewf_status, PrefOne.getPrefOne(0, "true"));
        arr_value.put(R.string.keyviewf_button, PrefOne.getPrefOne(0, "false"));
        arr_value.put(R.string.keyvieww_header, PrefOne.getPrefOne(0, "true"));
        arr_value.put(R.string.keyvieww_status, PrefOne.getPrefOne(0, "true"));
        arr_value.put(R.string.keyvieww_button, PrefOne.getPrefOne(0, "false"));

        arr_value.put(R.string.keyscreen_hyph, PrefOne.getPrefOne(3, AlApp.main_resource.getString(R.string.usehyphennum)));

        // 32770 = 0x8002: an int kept out of backups and resets, so neither can switch the active
        // profile.
        arr_value.put(R.string.keyprofile_number, PrefOne.getPrefOne(32770, "0"));

        arr_value.put(R.string.keyscreen_headerinfo, PrefOne.getPrefOne(3, AlApp.main_fine > 0 ? "7" : "4"));
        arr_value.put(R.string.keyscreen_statusinfo, PrefOne.getPrefOne(3, "5"));

        arr_value.put(R.string.keyscreen_paragraph, PrefOne.getPrefOne(2, 1751671828));
        arr_value.put(R.string.keyformat_tune,  PrefOne.getPrefOne(2, 0x00000000));

        arr_value.put(R.string.keycolor_menuicon, PrefOne.getPrefOne(2, "0x00e0c7"));
        arr_value.put(R.string.keycolor_menuback, PrefOne.getPrefOne(2, "0x000000"));
        arr_value.put(R.string.keycolor_menutext, PrefOne.getPrefOne(2, "0xffffff"));

        // The locale lookup is guarded; on any exception the language code stays "xx".
        String lang = "xx";

        try {
            lang = AlApp.main_context.getResources().getConfiguration().locale.getLanguage().toLowerCase();
        } catch (Exception ignored) {
            // do nothing
        }

        // Body font word: getDefTextSize() in bits 8-15 over 0x640000; read_all later replaces the
        // name default once external fonts are known.
        arr_value.put(R.string.keyfont_name0_0, PrefOne.getPrefOne(17, getDefTextName(true), "FNT_NAME0"));
        arr_value.put(R.string.keyfont_param0_0, PrefOne.getPrefOne(18, getDefTextSize() << 8 | 0 | 0x640000, "FNT_PAR0"));

        arr_value.put(R.string.keyfont_name1_0, PrefOne.getPrefOne(17, getDefTitleName(), "FNT_NAME1"));
        arr_value.put(R.string.keyfont_param1_0, PrefOne.getPrefOne(18, 0x0640000, "FNT_PAR1"));

        arr_value.put(R.string.keyfont_name2_0, PrefOne.getPrefOne(17, "Monospace", "FNT_NAME2"));
        arr_value.put(R.string.keyfont_param2_0, PrefOne.getPrefOne(18, 0x0640000, "FNT_PAR2"));

        arr_value.put(R.string.keyfont_name3_0, PrefOne.getPrefOne(17, "Sans-Serif", "FNT_NAME3"));
        // Status font word: size in bits 8-15, width in bits 16-23, low bits 0x44; e.g. device
        // code 1 gives 22 << 8 | 60 << 16 | 0x44 = 0x3C1644, and makeRealRestore rescales its 0x16
        // byte.
        arr_value.put(R.string.keyfont_param3_0, PrefOne.getPrefOne(18, (getDefStatusSize() << 8) | (getDefStatusWide() << 16) | 0x44, "FNT_PAR3"));

        arr_value.put(R.string.keyfont_name4_0, PrefOne.getPrefOne(17, "Sans-Serif", "FNT_NAME4"));
        arr_value.put(R.string.keyfont_param4_0, PrefOne.getPrefOne(18, 0x640001, "FNT_PAR4"));

        arr_value.put(R.string.keyfont_name5_0, PrefOne.getPrefOne(17, "Sans-Serif", "FNT_NAME5"));
        arr_value.put(R.string.keyfont_param5_0, PrefOne.getPrefOne(18, 0x640000, "FNT_PAR5"));

        arr_value.put(R.string.keyfont_name6_0, PrefOne.getPrefOne(17, "Sans-Serif", "FNT_NAME6"));
        arr_value.put(R.string.keyfont_param6_0, PrefOne.getPrefOne(18, 0x640000, "FNT_PAR6"));

        // Profile 1 entries use 33 and 34 (32 plus the type), so setDefaultProfile and profile
        // backups pick them only while profile number 1 is active.
        arr_value.put(R.string.keyfont_name0_1, PrefOne.getPrefOne(33, getDefTextName(false), "FNT_NAME0"));
        // + binds tighter than <<, so this is (getDefTextSize() + 1) << 8, e.g. 29 gives 30 << 8 =
        // 0x1E00.
        arr_value.put(R.string.keyfont_param0_1, PrefOne.getPrefOne(34, getDefTextSize() + 1 << 8 | 0 | 0x640000, "FNT_PAR0"));

        arr_value.put(R.string.keyfont_name1_1, PrefOne.getPrefOne(33, getDefTitleName(), "FNT_NAME1"));
        arr_value.put(R.string.keyfont_param1_1, PrefOne.getPrefOne(34, 0x0640000, "FNT_PAR1"));

        arr_value.put(R.string.keyfont_name2_1, PrefOne.getPrefOne(33, "Monospace", "FNT_NAME2"));
        arr_value.put(R.string.keyfont_param2_1, PrefOne.getPrefOne(34, 0x640000, "FNT_PAR2"));

        arr_value.put(R.string.keyfont_name3_1, PrefOne.getPrefOne(33, "Sans-Serif", "FNT_NAME3"));
        arr_value.put(R.string.keyfont_param3_1, PrefOne.getPrefOne(34, (getDefStatusSize() << 8) | (getDefStatusWide() << 16) | 0x44, "FNT_PAR3"));

        arr_value.put(R.string.keyfont_name4_1, PrefOne.getPrefOne(33, "Sans-Serif", "FNT_NAME4"));
        arr_value.put(R.string.keyfont_param4_1, PrefOne.getPrefOne(34, 0x640000, "FNT_PAR4"));

        arr_value.put(R.string.keyfont_name5_1, PrefOne.getPrefOne(33, "Sans-Serif", "FNT_NAME5"));
        arr_value.put(R.string.keyfont_param5_1, PrefOne.getPrefOne(34, 0x640000, "FNT_PAR5"));

        arr_value.put(R.string.keyfont_name6_1, PrefOne.getPrefOne(33, "Sans-Serif", "FNT_NAME6"));
        arr_value.put(R.string.keyfont_param6_1, PrefOne.getPrefOne(34, 0x640000, "FNT_PAR6"));

        // Profile 2 uses 65/66/67 (64 plus the type) and switches the status and side fonts to the
        // serif family.
        arr_value.put(R.string.keyfont_name0_2, PrefOne.getPrefOne(65, getDefTextName(true), "FNT_NAME0"));
        arr_value.put(R.string.keyfont_param0_2, PrefOne.getPrefOne(66, getDefTextSize() << 8 | 0 | 0x640000, "FNT_PAR0"));

        arr_value.put(R.string.keyfont_name1_2, PrefOne.getPrefOne(65, getDefTitleName(), "FNT_NAME1"));
        arr_value.put(R.string.keyfont_param1_2, PrefOne.getPrefOne(66, 0x0640000, "FNT_PAR1"));

        arr_value.put(R.string.keyfont_name2_2, PrefOne.getPrefOne(65, "Monospace", "FNT_NAME2"));
        arr_value.put(R.string.keyfont_param2_2, PrefOne.getPrefOne(66, 0x640000, "FNT_PAR2"));

        arr_value.put(R.string.keyfont_name3_2, PrefOne.getPrefOne(65, "Serif", "FNT_NAME3"));
        arr_value.put(R.string.keyfont_param3_2, PrefOne.getPrefOne(66, (getDefStatusSize() << 8) | (getDefStatusWide() << 16) | 0x44, "FNT_PAR3"));

        arr_value.put(R.string.keyfont_name4_2, PrefOne.getPrefOne(65, "Serif", "FNT_NAME4"));
        arr_value.put(R.string.keyfont_param4_2, PrefOne.getPrefOne(66, 0x640001, "FNT_PAR4"));

        arr_value.put(R.string.keyfont_name5_2, PrefOne.getPrefOne(65, "Serif", "FNT_NAME5"));
        arr_value.put(R.string.keyfont_param5_2, PrefOne.getPrefOne(66, 0x640000, "FNT_PAR5"));

        arr_value.put(R.string.keyfont_name6_2, PrefOne.getPrefOne(65, "Serif", "FNT_NAME6"));
        arr_value.put(R.string.keyfont_param6_2, PrefOne.getPrefOne(66, 0x640000, "FNT_PAR6"));

        // Profile 3 uses 129/130/131 (128 plus the type); its body word also sets bit 0, unlike
        // the other profiles.
        arr_value.put(R.string.keyfont_name0_3, PrefOne.getPrefOne(129, getDefTextName(false), "FNT_NAME0"));
        arr_value.put(R.string.keyfont_param0_3, PrefOne.getPrefOne(130, getDefTextSize() + 1 << 8 | 1 | 0x640000, "FNT_PAR0"));

        arr_value.put(R.string.keyfont_name1_3, PrefOne.getPrefOne(129, getDefTitleName(), "FNT_NAME1"));
        arr_value.put(R.string.keyfont_param1_3, PrefOne.getPrefOne(130, 0x0640000, "FNT_PAR1"));

        arr_value.put(R.string.keyfont_name2_3, PrefOne.getPrefOne(129, "Monospace", "FNT_NAME2"));
        arr_value.put(R.string.keyfont_param2_3, PrefOne.getPrefOne(130, 0x640000, "FNT_PAR2"));

        arr_value.put(R.string.keyfont_name3_3, PrefOne.getPrefOne(129, "Serif", "FNT_NAME3"));
        arr_value.put(R.string.keyfont_param3_3, PrefOne.getPrefOne(130, (getDefStatusSize() << 8) | (getDefStatusWide() << 16) | 0x44, "FNT_PAR3"));

        arr_value.put(R.string.keyfont_name4_3, PrefOne.getPrefOne(129, "Serif", "FNT_NAME4"));
        arr_value.put(R.string.keyfont_param4_3, PrefOne.getPrefOne(130, 0x640001, "FNT_PAR4"));

        arr_value.put(R.string.keyfont_name5_3, PrefOne.getPrefOne(129, "Serif", "FNT_NAME5"));
        arr_value.put(R.string.keyfont_param5_3, PrefOne.getPrefOne(130, 0x640000, "FNT_PAR5"));

        arr_value.put(R.string.keyfont_name6_3, PrefOne.getPrefOne(129, "Serif", "FNT_NAME6"));
        arr_value.put(R.string.keyfont_param6_3, PrefOne.getPrefOne(130, 0x640000, "FNT_PAR6"));


        // Per-profile layout entries share external names ADD0 to ADDF across the four profiles;
        // ADD2 is also the record that tells a profile restore where to put skin images.
        arr_value.put(R.string.keyprofile_twocolumn0, PrefOne.getPrefOne(19, AlApp.main_fine > 0 ? "2" : "0", "ADD0"));
        arr_value.put(R.string.keyprofile_picturemode0, PrefOne.getPrefOne(19, "4", "ADD1"));
        arr_value.put(R.string.keyprofile_skin0,  PrefOne.getPrefOne(17, "None", "ADD2")); // название скина
        arr_value.put(R.string.keyprofile_clock0,  PrefOne.getPrefOne(16, "false", "ADD3"));
        arr_value.put(R.string.keyprofilemarg_top0, PrefOne.getPrefOne(19, "-3", "ADD4"));
        arr_value.put(R.string.keyprofilemarg_left0, PrefOne.getPrefOne(19, "-4", "ADD5"));
        arr_value.put(R.string.keyprofilemarg_right0, PrefOne.getPrefOne(19, "-4", "ADD6"));
        arr_value.put(R.string.keyprofilemarg_bottom0, PrefOne.getPrefOne(19, "-3", "ADD7"));

        arr_value.put(R.string.keyfont_antial_0, PrefOne.getPrefOne(16, "true", "ADD9"));
        if (AlApp.isDevice0() == 0)
            arr_value.put(R.string.keyprofile_firstletter_0, PrefOne.getPrefOne(19, "0", "ADDA"));
        else
            arr_value.put(R.string.keyprofile_firstletter_0, PrefOne.getPrefOne(19, "0", "ADDA"));
        arr_value.put(R.string.keyprofile_transpimage_0, PrefOne.getPrefOne(16, "true", "ADDB"));

        arr_value.put(R.string.keyprofile_brightness00, PrefOne.getPrefOne(18, 5, "ADDE"));
        arr_value.put(R.string.keyprofile_interl_0, PrefOne.getPrefOne(18, 512, "ADDF"));

        arr_value.put(R.string.keyprofile_twocolumn1, PrefOne.getPrefOne(35, AlApp.main_fine > 0 ? "2" : "0", "ADD0"));
        arr_value.put(R.string.keyprofile_picturemode1, PrefOne.getPrefOne(35, "5", "ADD1"));
        arr_value.put(R.string.keyprofile_skin1, PrefOne.getPrefOne(33, "None", "ADD2")); // название скина
        arr_value.put(R.string.keyprofile_clock1, PrefOne.getPrefOne(32, "false", "ADD3"));
        arr_value.put(R.string.keyprofilemarg_top1, PrefOne.getPrefOne(35, "-3", "ADD4"));
        arr_value.put(R.string.keyprofilemarg_left1, PrefOne.getPrefOne(35, "-4", "ADD5"));
        arr_value.put(R.string.keyprofilemarg_right1, PrefOne.getPrefOne(35, "-4", "ADD6"));
        arr_value.put(R.string.keyprofilemarg_bottom1, PrefOne.getPrefOne(35, "-3", "ADD7"));

        arr_value.put(R.string.keyfont_antial_1, PrefOne.getPrefOne(32, "true", "ADD9"));
        arr_value.put(R.string.keyprofile_firstletter_1, PrefOne.getPrefOne(35, "0", "ADDA"));
        arr_value.put(R.string.keyprofile_transpimage_1, PrefOne.getPrefOne(32, "false", "ADDB"));

        arr_value.put(R.string.keyprofile_brightness10, PrefOne.getPrefOne(34, 5, "ADDE"));
        arr_value.put(R.string.keyprofile_interl_1, PrefOne.getPrefOne(34, 512, "ADDF"));

        arr_value.put(R.string.keyprofile_twocolumn2, PrefOne.getPrefOne(67, AlApp.main_fine > 0 ? "2" : "0", "ADD0"));
        arr_value.put(R.string.keyprofile_picturemode2, PrefOne.getPrefOne(67, "6", "ADD1"));
        arr_value.put(R.string.keyprofile_skin2, PrefOne.getPrefOne(65, "None", "ADD2")); // название скина
        arr_value.put(R.string.keyprofile_clock2, PrefOne.getPrefOne(64, "true", "ADD3"));
        arr_value.put(R.string.keyprofilemarg_top2, PrefOne.getPrefOne(67, "32", "ADD4"));
        arr_value.put(R.string.keyprofilemarg_left2, PrefOne.getPrefOne(67, "32", "ADD5"));
        arr_value.put(R.string.keyprofilemarg_right2, PrefOne.getPrefOne(67, "32", "ADD6"));
        arr_value.put(R.string.keyprofilemarg_bottom2, PrefOne.getPrefOne(67, "32", "ADD7"));


        arr_value.put(R.string.keyfont_antial_2, PrefOne.getPrefOne(64, "true", "ADD9"));
        arr_value.put(R.string.keyprofile_firstletter_2, PrefOne.getPrefOne(67, "1", "ADDA"));
        arr_value.put(R.string.keyprofile_transpimage_2, PrefOne.getPrefOne(64, "true", "ADDB"));

        arr_value.put(R.string.keyprofile_brightness20, PrefOne.getPrefOne(66, 5, "ADDE"));
        arr_value.put(R.string.keyprofile_interl_2, PrefOne.getPrefOne(66, 512, "ADDF"));

        arr_value.put(R.string.keyprofile_twocolumn3, PrefOne.getPrefOne(131, AlApp.main_fine > 0 ? "2" : "0", "ADD0"));
        arr_value.put(R.string.keyprofile_picturemode3, PrefOne.getPrefOne(131, "7", "ADD1"));
        arr_value.put(R.string.keyprofile_skin3, PrefOne.getPrefOne(129, "None", "ADD2")); // название скина
        arr_value.put(R.string.keyprofile_clock3, PrefOne.getPrefOne(128, "false", "ADD3"));
        arr_value.put(R.string.keyprofilemarg_top3, PrefOne.getPrefOne(131, "32", "ADD4"));
        arr_value.put(R.string.keyprofilemarg_left3, PrefOne.getPrefOne(131, "32", "ADD5"));
        arr_value.put(R.string.keyprofilemarg_right3, PrefOne.getPrefOne(131, "32", "ADD6"));
        arr_value.put(R.string.keyprofilemarg_bottom3, PrefOne.getPrefOne(131, "32", "ADD7"));


        arr_value.put(R.string.keyfont_antial_3, PrefOne.getPrefOne(128, "true", "ADD9"));
        arr_value.put(R.string.keyprofile_firstletter_3, PrefOne.getPrefOne(131, "5", "ADDA"));
        arr_value.put(R.string.keyprofile_transpimage_3, PrefOne.getPrefOne(128, "false", "ADDB"));

        arr_value.put(R.string.keyprofile_brightness30, PrefOne.getPrefOne(130, 5, "ADDE"));
        arr_value.put(R.string.keyprofile_interl_3, PrefOne.getPrefOne(130, 512, "ADDF"));

        // Color defaults are hex strings given to int entries; the CLR external names repeat for
        // each profile, so a colour restored from a profile backup lands in the active profile's
        // slot.
        arr_value.put(R.string.keycolor_00_0, PrefOne.getPrefOne(18, "0x000000", "CLR0"));
        arr_value.put(R.string.keycolor_01_0, PrefOne.getPrefOne(18, "0xf7f7f7", "CLR1"));
        arr_value.put(R.string.keycolor_02_0, PrefOne.getPrefOne(18, "0x008020", "CLR2"));
        arr_value.put(R.string.keycolor_03_0, PrefOne.getPrefOne(18, "0x0000a0", "CLR3"));
        arr_value.put(R.string.keycolor_04_0, PrefOne.getPrefOne(18, "0x70a000", "CLR4"));
        arr_value.put(R.string.keycolor_05_0, PrefOne.getPrefOne(18, "0x008080", "CLR5"));
        arr_value.put(R.string.keycolor_06_0, PrefOne.getPrefOne(18, "0x40b0ff", "CLR6"));
        arr_value.put(R.string.keycolor_07_0, PrefOne.getPrefOne(18, "0x503050", "CLR7"));
        arr_value.put(R.string.keycolor_08_0, PrefOne.getPrefOne(18, "0x5788ff", "CLR8"));
        arr_value.put(R.string.keycolor_09_0, PrefOne.getPrefOne(18, "0x00ff00", "CLR9"));
        arr_value.put(R.string.keycolor_0a_0, PrefOne.getPrefOne(18, "0x00ffff", "CLRA"));
        arr_value.put(R.string.keycolor_0b_0, PrefOne.getPrefOne(18, "0x808080", "CLRB"));
        arr_value.put(R.string.keycolor_0c_0, PrefOne.getPrefOne(18, "0xff8080", "CLRC"));
        arr_value.put(R.string.keycolor_0d_0, PrefOne.getPrefOne(18, "0xd0f0d0", "CLRD"));
        arr_value.put(R.string.keycolor_0e_0, PrefOne.getPrefOne(18, "0xa070a0", "CLRE"));
        arr_value.put(R.string.keycolor_0f_0, PrefOne.getPrefOne(18, "0xc04040", "CLRF"));

        arr_value.put(R.string.keycolor_10_0, PrefOne.getPrefOne(18, "0xc04040", "CLRU"));
        arr_value.put(R.string.keycolor_11_0, PrefOne.getPrefOne(18, "0xc04040", "CLRI"));
        arr_value.put(R.string.keycolor_12_0, PrefOne.getPrefOne(18, "0xc04040", "CLRO"));

        arr_value.put(R.string.keycolor_13_0, PrefOne.getPrefOne(18, "0x000020", "CLRP"));
        arr_value.put(R.string.keycolor_14_0, PrefOne.getPrefOne(18, "0x202020", "CLRS"));

        arr_value.put(R.string.keycolor_15_0, PrefOne.getPrefOne(18, "0x000000", "CLRG"));
        arr_value.put(R.string.keycolor_16_0, PrefOne.getPrefOne(18, "0x0099cc", "CLRH"));

        arr_value.put(R.string.keycolor_00_1, PrefOne.getPrefOne(34, "0xf0fff0", "CLR0"));
        arr_value.put(R.string.keycolor_01_1, PrefOne.getPrefOne(34, "0x000000", "CLR1"));
        arr_value.put(R.string.keycolor_02_1, PrefOne.getPrefOne(34, "0xe090ff", "CLR2"));
        arr_value.put(R.string.keycolor_03_1, PrefOne.getPrefOne(34, "0x40d0ff", "CLR3"));
        arr_value.put(R.string.keycolor_04_1, PrefOne.getPrefOne(34, "0xe0e080", "CLR4"));
        arr_value.put(R.string.keycolor_05_1, PrefOne.getPrefOne(34, "0x80ff80", "CLR5"));
        arr_value.put(R.string.keycolor_06_1, PrefOne.getPrefOne(34, "0xf0a090", "CLR6"));
        arr_value.put(R.string.keycolor_07_1, PrefOne.getPrefOne(34, "0xd0d0d0", "CLR7"));
        arr_value.put(R.string.keycolor_08_1, PrefOne.getPrefOne(34, "0x00e0c7", "CLR8"));
        arr_value.put(R.string.keycolor_09_1, PrefOne.getPrefOne(34, "0x00ff00", "CLR9"));
        arr_value.put(R.string.keycolor_0a_1, PrefOne.getPrefOne(34, "0x00ffff", "CLRA"));
        arr_value.put(R.string.keycolor_0b_1, PrefOne.getPrefOne(34, "0x808080", "CLRB"));
        arr_value.put(R.string.keycolor_0c_1, PrefOne.getPrefOne(34, "0xff8080", "CLRC"));
        arr_value.put(R.string.keycolor_0d_1, PrefOne.getPrefOne(34, "0x808080", "CLRD"));
        arr_value.put(R.string.keycolor_0e_1, PrefOne.getPrefOne(34, "0xffc0e0", "CLRE"));
        arr_value.put(R.string.keycolor_0f_1, PrefOne.getPrefOne(34, "0xd0ffc5", "CLRF"));

        arr_value.put(R.string.keycolor_10_1, PrefOne.getPrefOne(34, "0xd0ffc5", "CLRU"));
        arr_value.put(R.string.keycolor_11_1, PrefOne.getPrefOne(34, "0xd0ffc5", "CLRI"));
        arr_value.put(R.string.keycolor_12_1, PrefOne.getPrefOne(34, "0xd0ffc5", "CLRO"));

        arr_value.put(R.string.keycolor_13_1, PrefOne.getPrefOne(34, "0xf0ffd0", "CLRP"));
        arr_value.put(R.string.keycolor_14_1, PrefOne.getPrefOne(34, "0xd0d0d0", "CLRS"));

        arr_value.put(R.string.keycolor_15_1, PrefOne.getPrefOne(34, "0x000000", "CLRG"));
        arr_value.put(R.string.keycolor_16_1, PrefOne.getPrefOne(34, "0x0099cc", "CLRH"));


        arr_value.put(R.string.keycolor_00_2, PrefOne.getPrefOne(66, "0x000000", "CLR0"));
        arr_value.put(R.string.keycolor_01_2, PrefOne.getPrefOne(66, "0xf7f7f7", "CLR1"));
        arr_value.put(R.string.keycolor_02_2, PrefOne.getPrefOne(66, "0x008020", "CLR2"));
        arr_value.put(R.string.keycolor_03_2, PrefOne.getPrefOne(66, "0x0000a0", "CLR3"));
        arr_value.put(R.string.keycolor_04_2, PrefOne.getPrefOne(66, "0x70a000", "CLR4"));
        arr_value.put(R.string.keycolor_05_2, PrefOne.getPrefOne(66, "0x008080", "CLR5"));
        arr_value.put(R.string.keycolor_06_2, PrefOne.getPrefOne(66, "0x40b0ff", "CLR6"));
        arr_value.put(R.string.keycolor_07_2, PrefOne.getPrefOne(66, "0x503050", "CLR7"));
        arr_value.put(R.string.keycolor_08_2, PrefOne.getPrefOne(66, "0xb050b0", "CLR8"));
        arr_value.put(R.string.keycolor_09_2, PrefOne.getPrefOne(66, "0x00ff00", "CLR9"));
        arr_value.put(R.string.keycolor_0a_2, PrefOne.getPrefOne(66, "0x00ffff", "CLRA"));
        arr_value.put(R.string.keycolor_0b_2, PrefOne.getPrefOne(66, "0x808080", "CLRB"));
        arr_value.put(R.string.keycolor_0c_2, PrefOne.getPrefOne(66, "0xff8080", "CLRC"));
        arr_value.put(R.string.keycolor_0d_2, PrefOne.getPrefOne(66, "0xd0f0d0", "CLRD"));
        arr_value.put(R.string.keycolor_0e_2, PrefOne.getPrefOne(66, "0xa070a0", "CLRE"));
        arr_value.put(R.string.keycolor_0f_2, PrefOne.getPrefOne(66, "0xc04040", "CLRF"));

        arr_value.put(R.string.keycolor_10_2, PrefOne.getPrefOne(66, "0xc04040", "CLRU"));
        arr_value.put(R.string.keycolor_11_2, PrefOne.getPrefOne(66, "0xc04040", "CLRI"));
        arr_value.put(R.string.keycolor_12_2, PrefOne.getPrefOne(66, "0xc04040", "CLRO"));

        arr_value.put(R.string.keycolor_13_2, PrefOne.getPrefOne(66, "0x000080", "CLRP"));
        arr_value.put(R.string.keycolor_14_2, PrefOne.getPrefOne(66, "0x202020", "CLRS"));

        arr_value.put(R.string.keycolor_15_2, PrefOne.getPrefOne(66, "0x000000", "CLRG"));
        arr_value.put(R.string.keycolor_16_2, PrefOne.getPrefOne(66, "0x0099cc", "CLRH"));

        arr_value.put(R.string.keycolor_00_3, PrefOne.getPrefOne(130, "0xf0fff0", "CLR0"));
        arr_value.put(R.string.keycolor_01_3, PrefOne.getPrefOne(130, "0x000000", "CLR1"));
        arr_value.put(R.string.keycolor_02_3, PrefOne.getPrefOne(130, "0xe090ff", "CLR2"));
        arr_value.put(R.string.keycolor_03_3, PrefOne.getPrefOne(130, "0x40d0ff", "CLR3"));
        arr_value.put(R.string.keycolor_04_3, PrefOne.getPrefOne(130, "0xe0e080", "CLR4"));
        arr_value.put(R.string.keycolor_05_3, PrefOne.getPrefOne(130, "0x80ff80", "CLR5"));
        arr_value.put(R.string.keycolor_06_3, PrefOne.getPrefOne(130, "0xf0a090", "CLR6"));
        arr_value.put(R.string.keycolor_07_3, PrefOne.getPrefOne(130, "0xd0d0d0", "CLR7"));
        arr_value.put(R.string.keycolor_08_3, PrefOne.getPrefOne(130, "0xb0ffb0", "CLR8"));
        arr_value.put(R.string.keycolor_09_3, PrefOne.getPrefOne(130, "0x00ff00", "CLR9"));
        arr_value.put(R.string.keycolor_0a_3, PrefOne.getPrefOne(130, "0x00ffff", "CLRA"));
        arr_value.put(R.string.keycolor_0b_3, PrefOne.getPrefOne(130, "0x808080", "CLRB"));
        arr_value.put(R.string.keycolor_0c_3, PrefOne.getPrefOne(130, "0xff8080", "CLRC"));
        arr_value.put(R.string.keycolor_0d_3, PrefOne.getPrefOne(130, "0x808080", "CLRD"));
        arr_value.put(R.string.keycolor_0e_3, PrefOne.getPrefOne(130, "0xffc0e0", "CLRE"));
        arr_value.put(R.string.keycolor_0f_3, PrefOne.getPrefOne(130, "0xd0ffc5", "CLRF"));

        arr_value.put(R.string.keycolor_10_3, PrefOne.getPrefOne(130, "0xd0ffc5", "CLRU"));
        arr_value.put(R.string.keycolor_11_3, PrefOne.getPrefOne(130, "0xd0ffc5", "CLRI"));
        arr_value.put(R.string.keycolor_12_3, PrefOne.getPrefOne(130, "0xd0ffc5", "CLRO"));

        arr_value.put(R.string.keycolor_13_3, PrefOne.getPrefOne(130, "0xf0ff80", "CLRP"));
        arr_value.put(R.string.keycolor_14_3, PrefOne.getPrefOne(130, "0xd0d0d0", "CLRS"));

        arr_value.put(R.string.keycolor_15_3, PrefOne.getPrefOne(130, "0x000000", "CLRG"));
        arr_value.put(R.string.keycolor_16_3, PrefOne.getPrefOne(130, "0x0099cc", "CLRH"));

        // Only the title and the two first-letter styles vary, by device codes 7 and 10, code 0,
        // or any other code; 4100 = 0x1004 marks them as style longs.
        if (AlApp.isDevice0() == 7 || AlApp.isDevice0() == 10) {
            arr_value.put(R.string.keystyle_title, PrefOne.getPrefOne(4100, 1411925698150400L, "STL_TITLE"));
            arr_value.put(R.string.keystyle_fletter0, PrefOne.getPrefOne(4100, 2251940280926208L, "STL_FLETTER"));
            arr_value.put(R.string.keystyle_fletter1, PrefOne.getPrefOne(4100, 140458852352L, "STL_FLETTER1"));
        } else if (AlApp.isDevice0() == 0) {
            arr_value.put(R.string.keystyle_title, PrefOne.getPrefOne(4100, 1411925698150400L, "STL_TITLE"));
            arr_value.put(R.string.keystyle_fletter0, PrefOne.getPrefOne(4100, 1126040323751936L, "STL_FLETTER"));
            arr_value.put(R.string.keystyle_fletter1, PrefOne.getPrefOne(4100, 140408520704L, "STL_FLETTER1"));
        } else {
            arr_value.put(R.string.keystyle_title, PrefOne.getPrefOne(4100, 286025782919168L, "STL_TITLE"));
            arr_value.put(R.string.keystyle_fletter0, PrefOne.getPrefOne(4100, 140408520704L, "STL_FLETTER"));
            arr_value.put(R.string.keystyle_fletter1, PrefOne.getPrefOne(4100, 140408520704L, "STL_FLETTER1"));
        }

        arr_value.put(R.string.keystyle_stitle, PrefOne.getPrefOne(4100, 286042702741504L, "STL_SUBTITLE"));
        arr_value.put(R.string.keystyle_annotation, PrefOne.getPrefOne(4100, 281502360272898L, "STL_ANNOTATION"));
        arr_value.put(R.string.keystyle_epigraph, PrefOne.getPrefOne(4100, 562977336983552L, "STL_EPIGRAPH"));
        arr_value.put(R.string.keystyle_author, PrefOne.getPrefOne(4100, 562977336983552L, "STL_AUTHOR"));
        arr_value.put(R.string.keystyle_cite, PrefOne.getPrefOne(4100, 287264595771392L, "STL_CITE"));
        arr_value.put(R.string.keystyle_pre, PrefOne.getPrefOne(4100, 1380600250368L, "STL_PRE"));
        arr_value.put(R.string.keystyle_poem, PrefOne.getPrefOne(4100, 2203321368578L, "STL_POEM"));
        arr_value.put(R.string.keystyle_notes, PrefOne.getPrefOne(4100, 20186136576L, "STL_NOTES"));
        arr_value.put(R.string.keystyle_italic, PrefOne.getPrefOne(4100, 12L, "STL_ITALIC"));
        arr_value.put(R.string.keystyle_bold, PrefOne.getPrefOne(4100, 12L, "STL_BOLD"));
        arr_value.put(R.string.keystyle_italicbold, PrefOne.getPrefOne(4100, 12L, "STL_ITALICBOLD"));
        arr_value.put(R.string.keystyle_code, PrefOne.getPrefOne(4100, 1374423089208L, "STL_CODE"));
        arr_value.put(R.string.keystyle_cstyle, PrefOne.getPrefOne(4100, 44L, "STL_CSTYLE"));

        // Button panel defaults come in four sets, chosen by whether the device code is non-zero
        // and whether APIWrap reports action-bar mode; the two sets for device code 0 fill slots 7
        // and 8 only on diagonals over 7.0.
        if (AlApp.isDevice0() != 0 && APIWrap.getActionBarMode()) {
            arr_value.put(R.string.btnpnl1, PrefOne.getPrefOne(3, 6));
            arr_value.put(R.string.btnpnl2, PrefOne.getPrefOne(3, 3));
            arr_value.put(R.string.btnpnl3, PrefOne.getPrefOne(3, 15));
            arr_value.put(R.string.btnpnl4, PrefOne.getPrefOne(3, 14));
            arr_value.put(R.string.btnpnl5, PrefOne.getPrefOne(3, 4));
            arr_value.put(R.string.btnpnl6, PrefOne.getPrefOne(3, 61));
            arr_value.put(R.string.btnpnl7, PrefOne.getPrefOne(3, 60));
            arr_value.put(R.string.btnpnl8, PrefOne.getPrefOne(3, 0));
            arr_value.put(R.string.btnpnl9, PrefOne.getPrefOne(3, 0));
        } else if (AlApp.isDevice0() != 0) {
            arr_value.put(R.string.btnpnl1, PrefOne.getPrefOne(3, 1));
            arr_value.put(R.string.btnpnl2, PrefOne.getPrefOne(3, 6));
            arr_value.put(R.string.btnpnl3, PrefOne.getPrefOne(3, 15));
            arr_value.put(R.string.btnpnl4, PrefOne.getPrefOne(3, 14));
            arr_value.put(R.string.btnpnl5, PrefOne.getPrefOne(3, 4));
            arr_value.put(R.string.btnpnl6, PrefOne.getPrefOne(3, 61));
            arr_value.put(R.string.btnpnl7, PrefOne.getPrefOne(3, 3));
            arr_value.put(R.string.btnpnl8, PrefOne.getPrefOne(3, 23));
            arr_value.put(R.string.btnpnl9, PrefOne.getPrefOne(3, 0));
        } else if (APIWrap.getActionBarMode()) {
            arr_value.put(R.string.btnpnl1, PrefOne.getPrefOne(3, 54));
            arr_value.put(R.string.btnpnl2, PrefOne.getPrefOne(3, 6));
            arr_value.put(R.string.btnpnl3, PrefOne.getPrefOne(3, 3));
            arr_value.put(R.string.btnpnl4, PrefOne.getPrefOne(3, 61));
            arr_value.put(R.string.btnpnl5, PrefOne.getPrefOne(3, 63));
            arr_value.put(R.string.btnpnl6, PrefOne.getPrefOne(3, 60));
            if (AlApp.main_diagonal > 7.0) {
                arr_value.put(R.string.btnpnl7, PrefOne.getPrefOne(3, 14));
                arr_value.put(R.string.btnpnl8, PrefOne.getPrefOne(3, 15));
            } else {
                arr_value.put(R.string.btnpnl7, PrefOne.getPrefOne(3, 0));
                arr_value.put(R.string.btnpnl8, PrefOne.getPrefOne(3, 0));
            }
            arr_value.put(R.string.btnpnl9, PrefOne.getPrefOne(3, 0));
        } else {
            arr_value.put(R.string.btnpnl1, PrefOne.getPrefOne(3, 1));
            arr_value.put(R.string.btnpnl2, PrefOne.getPrefOne(3, 5));
            arr_value.put(R.string.btnpnl3, PrefOne.getPrefOne(3, 71));
            arr_value.put(R.string.btnpnl4, PrefOne.getPrefOne(3, 3));
            arr_value.put(R.string.btnpnl5, PrefOne.getPrefOne(3, 6));
            arr_value.put(R.string.btnpnl6, PrefOne.getPrefOne(3, 61));
            if (AlApp.main_diagonal > 7.0) {
                arr_value.put(R.string.btnpnl7, PrefOne.getPrefOne(3, 46));
                arr_value.put(R.string.btnpnl8, PrefOne.getPrefOne(3, 54));
            } else {
                arr_value.put(R.string.btnpnl7, PrefOne.getPrefOne(3, 0));
                arr_value.put(R.string.btnpnl8, PrefOne.getPrefOne(3, 0));
            }
            arr_value.put(R.string.btnpnl9, PrefOne.getPrefOne(3, 0));
        }

        // Nine short and nine long tap-zone defaults; device codes 7 and 10 differ only in short
        // zones 4 and 6.
        if (AlApp.isDevice0() != 7 && AlApp.isDevice0() != 10) {
            arr_value.put(R.string.keytaps_short1, PrefOne.getPrefOne(3, 19));
            arr_value.put(R.string.keytaps_short2, PrefOne.getPrefOne(3, 19));
            arr_value.put(R.string.keytaps_short3, PrefOne.getPrefOne(3, 19));
            arr_value.put(R.string.keytaps_short4, PrefOne.getPrefOne(3, 7));
            arr_value.put(R.string.keytaps_short5, PrefOne.getPrefOne(3, 7));
            arr_value.put(R.string.keytaps_short6, PrefOne.getPrefOne(3, 7));
            arr_value.put(R.string.keytaps_short7, PrefOne.getPrefOne(3, 17));
            arr_value.put(R.string.keytaps_short8, PrefOne.getPrefOne(3, 17));
            arr_value.put(R.string.keytaps_short9, PrefOne.getPrefOne(3, 17));

            arr_value.put(R.string.keytaps_long1, PrefOne.getPrefOne(3, 20));
            arr_value.put(R.string.keytaps_long2, PrefOne.getPrefOne(3, 38));
            arr_value.put(R.string.keytaps_long3, PrefOne.getPrefOne(3, 14));
            arr_value.put(R.string.keytaps_long4, PrefOne.getPrefOne(3, 23));
            arr_value.put(R.string.keytaps_long5, PrefOne.getPrefOne(3, 23));
            arr_value.put(R.string.keytaps_long6, PrefOne.getPrefOne(3, 23));
            arr_value.put(R.string.keytaps_long7, PrefOne.getPrefOne(3, 21));
            arr_value.put(R.string.keytaps_long8, PrefOne.getPrefOne(3, 46));
            arr_value.put(R.string.keytaps_long9, PrefOne.getPrefOne(3, 15));
        } else {
            arr_value.put(R.string.keytaps_short1, PrefOne.getPrefOne(3, 19));
            arr_value.put(R.string.keytaps_short2, PrefOne.getPrefOne(3, 19));
            arr_value.put(R.string.keytaps_short3, PrefOne.getPrefOne(3, 19));
            arr_value.put(R.string.keytaps_short4, PrefOne.getPrefOne(3, 19));
            arr_value.put(R.string.keytaps_short5, PrefOne.getPrefOne(3, 7));
            arr_value.put(R.string.keytaps_short6, PrefOne.getPrefOne(3, 17));
            arr_value.put(R.string.keytaps_short7, PrefOne.getPrefOne(3, 17));
            arr_value.put(R.string.keytaps_short8, PrefOne.getPrefOne(3, 17));
            arr_value.put(R.string.keytaps_short9, PrefOne.getPrefOne(3, 17));

            arr_value.put(R.string.keytaps_long1, PrefOne.getPrefOne(3, 20));
            arr_value.put(R.string.keytaps_long2, PrefOne.getPrefOne(3, 38));
            arr_value.put(R.string.keytaps_long3, PrefOne.getPrefOne(3, 14));
            arr_value.put(R.string.keytaps_long4, PrefOne.getPrefOne(3, 23));
            arr_value.put(R.string.keytaps_long5, PrefOne.getPrefOne(3, 23));
            arr_value.put(R.string.keytaps_long6, PrefOne.getPrefOne(3, 23));
            arr_value.put(R.string.keytaps_long7, PrefOne.getPrefOne(3, 21));
            arr_value.put(R.string.keytaps_long8, PrefOne.getPrefOne(3, 46));
            arr_value.put(R.string.keytaps_long9, PrefOne.getPrefOne(3, 15));
        }

        arr_value.put(R.string.keytap_status, PrefOne.getPrefOne(3, 31));
        arr_value.put(R.string.keytap_header, PrefOne.getPrefOne(3, 0));

        arr_value.put(R.string.keykey_backmenu, PrefOne.getPrefOne(3, 0));
        // The center key default depends on touch support; up and down differ for device codes
        // other than 0 and 1, left and right for codes 3 and 8.
        arr_value.put(R.string.keykey_center, PrefOne.getPrefOne(3, !AlApp.is_touch ? 71 : 7));
        arr_value.put(R.string.keykey_up,     PrefOne.getPrefOne(3, AlApp.isDevice0() != 0 && AlApp.isDevice0() != 1 ? 14 : 19));
        arr_value.put(R.string.keykey_down,   PrefOne.getPrefOne(3, AlApp.isDevice0() != 0 && AlApp.isDevice0() != 1 ? 15 : 17));
        arr_value.put(R.string.keykey_left,   PrefOne.getPrefOne(3, AlApp.isDevice0() == 3 || AlApp.isDevice0() == 8 ? 21 : 18));
        arr_value.put(R.string.keykey_right,  PrefOne.getPrefOne(3, AlApp.isDevice0() == 3 || AlApp.isDevice0() == 8 ? 20 : 16));
        arr_value.put(R.string.keykey_volplus,   PrefOne.getPrefOne(3, 19));
        arr_value.put(R.string.keykey_volminus,  PrefOne.getPrefOne(3, 17));
        arr_value.put(R.string.keykey_camera, PrefOne.getPrefOne(3, 0));
        arr_value.put(R.string.keykey_focus, PrefOne.getPrefOne(3, 0));
        arr_value.put(R.string.keykey_find, PrefOne.getPrefOne(3, 3));
        arr_value.put(R.string.keykey_back, PrefOne.getPrefOne(3, 0));
        arr_value.put(R.string.keykey_enter, PrefOne.getPrefOne(3, 7));
        arr_value.put(R.string.keykey_space, PrefOne.getPrefOne(3, 17));

        arr_value.put(R.string.keykey_0,  PrefOne.getPrefOne(3, 0));
        arr_value.put(R.string.keykey_1,  PrefOne.getPrefOne(3, 0));
        arr_value.put(R.string.keykey_2,  PrefOne.getPrefOne(3, 0));
        arr_value.put(R.string.keykey_3,  PrefOne.getPrefOne(3, 5));
        arr_value.put(R.string.keykey_4,  PrefOne.getPrefOne(3, 14));
        arr_value.put(R.string.keykey_5,  PrefOne.getPrefOne(3, 15));
        arr_value.put(R.string.keykey_6,  PrefOne.getPrefOne(3, 20));
        arr_value.put(R.string.keykey_7,  PrefOne.getPrefOne(3, 21));
        arr_value.put(R.string.keykey_8,  PrefOne.getPrefOne(3, 0));
        arr_value.put(R.string.keykey_9,  PrefOne.getPrefOne(3, 0));

        // Shift-gesture defaults: device codes 7 and 10 get their own set, and elsewhere shiftleft
        // also depends on whether the device code is 0.
        if (AlApp.isDevice0() == 7 || AlApp.isDevice0() == 10) {
            arr_value.put(R.string.keykey_shiftyup, PrefOne.getPrefOne(3, 17));
            arr_value.put(R.string.keykey_shiftydn, PrefOne.getPrefOne(3, 19));

            arr_value.put(R.string.keykey_shiftxup, PrefOne.getPrefOne(3, 19));
            arr_value.put(R.string.keykey_shiftxdn, PrefOne.getPrefOne(3, 17));

            arr_value.put(R.string.keykey_shiftright, PrefOne.getPrefOne(3, 34));
            arr_value.put(R.string.keykey_shiftleft, PrefOne.getPrefOne(3, 35));

            arr_value.put(R.string.keykey_multi_shiftyup, PrefOne.getPrefOne(3, 39));
            arr_value.put(R.string.keykey_multi_shiftydn, PrefOne.getPrefOne(3, 6));

            arr_value.put(R.string.keykey_multi_shiftxup, PrefOne.getPrefOne(3, 25));
            arr_value.put(R.string.keykey_multi_shiftxdn, PrefOne.getPrefOne(3, 24));

        } else {
            arr_value.put(R.string.keykey_shiftyup, PrefOne.getPrefOne(3, 16));
            arr_value.put(R.string.keykey_shiftydn, PrefOne.getPrefOne(3, 18));

            arr_value.put(R.string.keykey_shiftxup, PrefOne.getPrefOne(3, 19));
            arr_value.put(R.string.keykey_shiftxdn, PrefOne.getPrefOne(3, 17));

            arr_value.put(R.string.keykey_shiftright, PrefOne.getPrefOne(3, 34));
            arr_value.put(R.string.keykey_shiftleft, PrefOne.getPrefOne(3, AlApp.isDevice0() != 0 ? 35 : 34));

            arr_value.put(R.string.keykey_multi_shiftyup, PrefOne.getPrefOne(3, 54));
            arr_value.put(R.string.keykey_multi_shiftydn, PrefOne.getPrefOne(3, 5));

            arr_value.put(R.string.keykey_multi_shiftxup, PrefOne.getPrefOne(3, 27));
            arr_value.put(R.string.keykey_multi_shiftxdn, PrefOne.getPrefOne(3, 26));

        }


        // Slide-action defaults; only the first slot depends on the device code.
        arr_value.put(R.string.keyslideaction_b1, PrefOne.getPrefOne(3, AlApp.isDevice0() == 0 ? 5 : 31));
        arr_value.put(R.string.keyslideaction_b2, PrefOne.getPrefOne(3, 6));
        arr_value.put(R.string.keyslideaction_b3, PrefOne.getPrefOne(3, 3));
        arr_value.put(R.string.keyslideaction_b4, PrefOne.getPrefOne(3, 61));
        arr_value.put(R.string.keyslideaction_b5, PrefOne.getPrefOne(3, 54));
        arr_value.put(R.string.keyslideaction_b6, PrefOne.getPrefOne(3, 91));

        // Only device code 3 gets the "7" dialog size defaults; every other code gets "0".
        if (AlApp.isDevice0() == 3 && AlApp.isDevice0() != 8) {
            arr_value.put(R.string.keyoptuser_dialog_size0, PrefOne.getPrefOne(3, "7"));
            arr_value.put(R.string.keyoptuser_dialog_size1, PrefOne.getPrefOne(3, "7"));
        } else {
            arr_value.put(R.string.keyoptuser_dialog_size0, PrefOne.getPrefOne(3, "0"));
            arr_value.put(R.string.keyoptuser_dialog_size1, PrefOne.getPrefOne(3, "0"));
        }
        arr_value.put(R.string.keyoptuser_dialog_width, PrefOne.getPrefOne(3, "70"));


        // Bits of a fresh Paint's default flags are copied into the image option word: dither
        // 0x40, subpixel 0x80, linear 0x100, device kerning 0x200 and, on API 14 or newer,
        // anti-alias 0x2000.
        final int flags = new Paint().getFlags();

        // Density bucket for bits 28-31: 4 above 480 dpi, 2 above 320, else 0; e.g. 440 dpi gives
        // 2 << 28 = 0x20000000.
        int dpi = AlApp.main_metrics.densityDpi > 480 ? 4 : (AlApp.main_metrics.densityDpi > 320 ? 2 : 0);

        int iflag = 0;

        if ((flags & Paint.DITHER_FLAG) != 0)
            iflag = iflag | 0x40;
        if ((flags & Paint.SUBPIXEL_TEXT_FLAG) != 0)
            iflag = iflag | 0x80;
        if ((flags & Paint.LINEAR_TEXT_FLAG) != 0)
            iflag = iflag | 0x100;
        if ((flags & Paint.DEV_KERN_TEXT_FLAG) != 0)
            iflag = iflag | 0x200;
        if (AlApp.IS_API >= 14)
            if ((flags & Paint.ANTI_ALIAS_FLAG) != 0)
                iflag = iflag | 0x2000;

        // 0x205004 contains 0x1000, which read_all turns into isHardware0, but not 0x800, which it
        // reads as styleSumm.
        arr_value.put(R.string.keyoptuser_image, PrefOne.getPrefOne(2, dpi << 28 | (iflag | 0x205004)));

        // Default custom word 0x04018000 plus 448, and plus 23 when the needfirstletter resource
        // is true; read_all derives isSimple, the tap modes and font_height_asc from it.
        arr_value.put(R.string.keyoptuser_custom, PrefOne.getPrefOne(2,
                67207168 + (AlApp.main_resource.getBoolean(R.bool.needfirstletter) ? 7 + 16 : 0) + 448));

        // Default custom2: resource-driven 8 and 16, fixed 64, 2048 from API 14, 0x3000 + 0x4000,
        // 2 << 18 from API 19, and 1024 (cover mode 2) except on API below 14 with device code 0.
        arr_value.put(R.string.keyoptuser_custom2, PrefOne.getPrefOne(2,
                (AlApp.main_resource.getBoolean(R.bool.cirillicsort) ? 8 : 0) +
                (AlApp.main_resource.getBoolean(R.bool.ignoreenarticle) ? 16 : 0) +
                64 +
                (AlApp.IS_API >= 14 ? 2048 : 0) +
                12288 + 16384 +
                ((AlApp.IS_API >= 19 ? 2 : 0) << 18) +
                (AlApp.IS_API < 14 && AlApp.isDevice0() == 0 ? 0 : 1024)
        ));

        // Default custom3: 1, plus 2 when no soft panel is detected, plus 4 on non-zero device
        // codes; scanDisableActionBar never sees this default because it reads SharedPreferences
        // directly with 0 as its fallback.
        arr_value.put(R.string.keyoptuser_custom3, PrefOne.getPrefOne(2,
                (APIWrap.detectSoftPanel0 ? 0 : 2)
                + 1
                + (AlApp.isDevice0() != 0 ? 4 : 0)
        ));

        // Sync target is a string kept out of backups and resets (32769 = 0x8001).
        arr_value.put(R.string.keysync_syncnet, PrefOne.getPrefOne(32769, ""));
        arr_value.put(R.string.keyoptuser_gamma, PrefOne.getPrefOne(2, 0x6464));

        // Packed backlight bytes that getRealBright reads one byte at a time.
        arr_value.put(R.string.keyopuser_backlight, PrefOne.getPrefOne(4, 2024106409067227946L));
        arr_value.put(R.string.keytestlong, PrefOne.getPrefOne(4, 0x0000002000000000L));
    }
}
