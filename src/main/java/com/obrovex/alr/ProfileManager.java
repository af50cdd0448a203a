/*
 * Caches the active reading profile's display settings (colours, margins, fonts, interline,
 * brightness, gamma, two-page mode and skin drawables) in static fields that mirror per-profile
 * preference keys held by PrefManager. reloadProfile is the hub: it may copy some settings from
 * the profile being left, reads the current profile's keys, unpacks the packed font words, applies
 * e-ink and white-theme overrides, loads drawables through reload_skin and then calls
 * AlApp.ourInstance.changeProfile. Getters such as getColor read the cached fields, while the inc,
 * dec, toggle and set methods change one cached value and write it into the matching bits of the
 * current profile's key. reinit0 must run first; changeProfileNext0 and changeProfilePrev0 persist
 * a new profile number and rerun reloadProfile.
 */
package com.obrovex.alr;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.Log;

import com.reader.implement.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * All state and methods are static, so the whole process shares one active profile; the private
 * constructor below prevents instances.
 */
public class ProfileManager {

    /**
     * Indexes into colors; each value written as two hex digits is the middle part of its
     * preference key, e.g. COLOR_CLOCK = 13 = 0x0d is stored under keycolor_0d_<profile> in
     * setColor and reloadProfile.
     */
    public static final int COLOR_TEXT = 0;
    public static final int COLOR_BG = 1;
    public static final int COLOR_TITLE = 2;
    public static final int COLOR_LINK = 3;
    public static final int COLOR_BOLD = 4;
    public static final int COLOR_ITALIC = 5;
    public static final int COLOR_BOLDITALIC = 6;
    public static final int COLOR_STATUSTEXT = 7;
    public static final int COLOR_PROGRESSLINE = 8;
    public static final int COLOR_MARK = 9;
    public static final int COLOR_SELECT = 10;
    public static final int COLOR_ASLINE = 11;
    public static final int COLOR_PROGRESSBATTERY = 12;
    public static final int COLOR_CLOCK = 13;

    /**
     * The same hex rule holds for the rest: COLOR_CUSTOM7 = 22 = 0x16 is stored under
     * keycolor_16_<profile>.
     */
    public static final int COLOR_CUSTOM1 = 14;
    public static final int COLOR_CUSTOM2 = 15;
    public static final int COLOR_CUSTOM3 = 16;
    public static final int COLOR_CUSTOM4 = 17;
    public static final int COLOR_CUSTOM5 = 18;
    public static final int COLOR_SHADOW = 19;
    public static final int COLOR_CODE = 20;
    public static final int COLOR_CUSTOM6 = 21;
    public static final int COLOR_CUSTOM7 = 22;

    /**
     * colors has MAX_COLOR + 1 = 33 slots, so getColor and setColor accept indices 0..32; indices
     * 23..32 have no preference key, setColor keeps them only in memory and reloadProfile does not
     * reset them.
     */
    public static final int MAX_COLOR = 32;


    /**
     * Positions in marg read by getMarg; only these four are filled by reloadProfile and
     * toggleMargins.
     */
    public static final int MARG_LEFT = 0;
    public static final int MARG_TOP = 1;
    public static final int MARG_RIGHT = 2;
    public static final int MARG_BOTTOM = 3;


    /**
     * Accepted by toggleMargins, which maps them to the margin values -1, -3 and -7; any other
     * argument is rejected there.
     */
    public static final int MARGIN_SMALL = 1;
    public static final int MARGIN_NORMAL = 2;
    public static final int MARGIN_BIG = 3;


    /**
     * Indices into the parallel font arrays and into the first seven slots of fontinter. FONT_TEXT
     * and FONT_STATUS hold absolute sizes, while the other five sizes are stored as signed offsets
     * from FONT_TEXT and resolved in reloadProfile.
     */
    public static final int FONT_TEXT = 0;
    public static final int FONT_TITLE = 1;
    public static final int FONT_CODE = 2;
    public static final int FONT_STATUS = 3;
    public static final int FONT_FLET = 4;
    public static final int FONT_CUSTOM1 = 5;
    public static final int FONT_CUSTOM2 = 6;
    /**
     * Length of the per-font arrays; the font getters return a fallback for any index outside
     * 0..6.
     */
    private static final int MAX_FONT = 7;


    /**
     * Values allowed for a profile's picturemode key and for skin_flag0; reloadProfile maps
     * anything else, including 1 and 2, to SKIN_NONE.
     */
    public static final int SKIN_NONE = 0;
    public static final int SKIN_CUSTOM = 3;
    public static final int SKIN_DEFAULT_MOZAIC_WHITE = 4;
    public static final int SKIN_DEFAULT_MOZAIC_BLACK = 5;
    public static final int SKIN_DEFAULT_9PNG_WHITE = 6;
    public static final int SKIN_DEFAULT_9PNG_BLACK = 7;


    /**
     * Flags kept in skin_flag1 and OR-ed into useBackgroundType0; they lie above the low byte, so
     * they cannot collide with the SKIN_ values 0..7. reload_skin sets SKIN_CUSTOM_ONE when a
     * custom skin comes from one full image and SKIN_CUSTOM_SELF when it is built from separate
     * back, text, header and status images.
     */
    public static final int SKIN_CUSTOM_ONE = 0x00000100;
    public static final int SKIN_CUSTOM_SELF = 0x00000200;


    /**
     * Identifiers passed to getPaintValueName and getPaintValueString; 10 and 11 appear out of
     * order here but are distinct.
     */
    public static final int PAINTVALUE_BACKLIGHT = 1;
    public static final int PAINTVALUE_FONT = 2;
    public static final int PAINTVALUE_AS = 3;
    public static final int PAINTVALUE_WEIGHT = 4;
    public static final int PAINTVALUE_GAMMA = 5;
    public static final int PAINTVALUE_INTERLEAVE = 6;
    public static final int PAINTVALUE_PROFILE = 7;
    public static final int PAINTVALUE_WIDTH = 8;
    public static final int PAINTVALUE_NETSYNC = 9;
    public static final int PAINTVALUE_NEXTFONT = 11;
    public static final int PAINTVALUE_TTSSPEED = 10;

    /**
     * Stays -1 until reloadProfile reads the profile's brightness key; the int carries a step in
     * bits 0-2 and a slide value in bits 8-15, as decoded in getPaintValueString.
     */
    private static int brightness = -1;
    /**
     * The active profile's byte of the shared keyoptuser_gamma word, where profile n occupies bits
     * 8n to 8n+7.
     */
    private static int gamma;
    /**
     * Active profile number; reloadProfile handles 0 to 3, and other values fall into its default
     * branch.
     */
    private static int profile;
    /**
     * ARGB colours of the active profile; reloadProfile gives them alpha 0xff except COLOR_MARK
     * and COLOR_SELECT, which get 0x60.
     */
    private static int[] colors = new int [MAX_COLOR + 1];
    /**
     * Seven slots are allocated, but only indices 0..3 are written by reloadProfile and
     * toggleMargins or returned by getMarg.
     */
    private static int[] marg = new int [7];
    /**
     * Resolved sizes after reloadProfile adds the stored offsets; entries 1, 2, 4, 5 and 6 are
     * clamped there to at least 5.
     */
    private static int[] fontsize = new int [MAX_FONT];
    private static String[] fontname = new String[MAX_FONT];
    private static int[] fontweigth = new int [MAX_FONT];
    private static int[] fontwidth = new int [MAX_FONT];
    /**
     * Slots 0..6 hold each font's 5-bit field from bits 2-6 of its packed word; slots 8, 9 and 10
     * hold the three 5-bit fields of the profile's interline key, and getFontInter decodes both
     * kinds.
     */
    private static int[] fontinter = new int [11];
    /**
     * Spacing factor; only FONT_TEXT's comes from its packed word, every other font is fixed at 1.
     */
    private static float[] fontspace = new float [MAX_FONT];
    private static boolean[] fontbold = new boolean [MAX_FONT];
    private static boolean[] fontitalic = new boolean [MAX_FONT];
    /**
     * Raw firstletter key of the profile; its bit 2 (value 4) is mirrored into classicFirstLetter.
     */
    private static int first_letter;
    /**
     * Derived from bit 2 of first_letter on each reload; it is public and writable, so a caller's
     * change lasts only until the next reloadProfile.
     */
    public static boolean classicFirstLetter;
    /**
     * Holds 0 or 1 after reloadProfile; the stored value 2 means follow the screen shape and is
     * resolved to 1 when wider than tall, 0 otherwise, there and in reloadTwoPage.
     */
    private static int two_pages;


    /**
     * These defaults apply only until the first reloadProfile reads the profile's keys.
     */
    private static boolean use_cleartype = true;
    private static boolean clock_under_text = true;
    /**
     * Skin drawables filled by reload_skin; all four are null when no skin is chosen, on e-ink or
     * when AlApp.isDevice0() is non-zero, and single ones are null when their file is missing or
     * fails to decode.
     */
    private static Drawable pict_background_main0;
    private static Drawable pict_background_back;
    private static Drawable pict_background_status;
    private static Drawable pict_background_header;
    /**
     * One of the SKIN_ values, chosen by reloadProfile and read by reload_skin and the background
     * getters.
     */
    private static int skin_flag0 = 0;
    /**
     * Only reload_skin's SKIN_CUSTOM branch changes this, so after a switch to a non-custom skin
     * it keeps whatever value the last custom load left.
     */
    private static int skin_flag1 = SKIN_CUSTOM_ONE;
    /**
     * Folder prefix for custom skin files: keymain_catalog plus a fixed subfolder plus the
     * profile's skin key, or the placeholder "None" when the key is null; the IMAGE_ names are
     * appended to it.
     */
    private static String skinName = "None";
    private static boolean is_transpimage = true;
    /**
     * AND-mask applied by getColor(idx, true); only its alpha byte varies (0xff, 0xe5, 0xcc or
     * 0xb3), chosen from bit 15 and up of the interline key.
     */
    private static int text_transparent = 0xffffffff;

    /**
     * Ascending table of brightness values: those below 100 form one range and those above 100 the
     * slide range, with 100 itself absent. The next and previous scans and the descending entry
     * lists depend on this order.
     */
    private static final int[] validBacklight = { 30, 40,50,60,70,75,80,85,90,95,101,102,103,104,105,107,110,113,115,120,125,130,135,140,145,150,155,160,165,170,175,180,185,190,195,200};
    /**
     * Values of the two-bit o1_1 field in reloadProfile, which decides how much font data is
     * carried over from the profile being left.
     */
    private static final int UNIONFONT_NONE = 0;
    private static final int UNIONFONT_FACE = 1;
    private static final int UNIONFONT_SIZE = 2;
    private static final int UNIONFONT_ALL = 3;

    /**
     * Bit flags for getCustomSkin: bit 0 repeats along X and bit 4 along Y, so TILE_XY_REPEAT is
     * 17 and TILE_NONE leaves tiling off.
     */
    private static final int	TILE_NONE = 0;
    private static final int	TILE_X_REPEAT = 1;
    private static final int	TILE_Y_REPEAT = 16;
    private static final int	TILE_XY_REPEAT = TILE_X_REPEAT | TILE_Y_REPEAT;


    /**
     * File names appended to skinName; reload_skin tries them in the fixed order described there.
     */
    public static final String IMAGE_CUSTOM_MOZAIC1 = "/mozaic.bmp";
    public static final String IMAGE_CUSTOM_MOZAIC2 = "/mozaic.jpg";
    public static final String IMAGE_CUSTOM_MOZAIC3 = "/mozaic.png";
    public static final String IMAGE_CUSTOM_PNGONE = "/all.9.png";
    public static final String IMAGE_CUSTOM_PNGONE2PAGES = "/all2page.9.png";
    public static final String IMAGE_CUSTOM_PNGTEXT = "/text.9.png";
    public static final String IMAGE_CUSTOM_PNGTEXT2PAGES = "/text2page.9.png";
    public static final String IMAGE_CUSTOM_PNGHEADER = "/header.9.png";
    public static final String IMAGE_CUSTOM_PNGSTATUS = "/status.9.png";
    public static final String IMAGE_CUSTOM_PNGBACK1 = "/textback.jpg";
    public static final String IMAGE_CUSTOM_PNGBACK2 = "/textback.png";
    public static final String IMAGE_CUSTOM_PNGBACK3 = "/textback1p.png";
    public static final String IMAGE_CUSTOM_PNGBACK4 = "/textback2p.png";

    /**
     * Builds the labels for the brightness values offered, highest first, and must stay parallel
     * to getSlideEntryValues: both apply the same filter in the same order, so label i belongs to
     * value i.
     */
    public static final CharSequence[] getSlideEntries(final String keyindex) {
        final List<CharSequence> tmp = new ArrayList<CharSequence>();
        // is is true when bit 0x200000 of keyoptuser_custom2 is clear; only then are the values
        // below 100 offered.
        final boolean is = ((PrefManager.getInt(R.string.keyoptuser_custom2) & 0x200000) == 0);

        for (int i = validBacklight.length - 1; i >= 0; i--) {
            // Keeps a value if it is below 100 and is allows it, or if it reaches
            // getMinSlideBacklight(). With a minimum of 107, the values 101 to 105 are dropped
            // while 107 to 200 stay.
            if (((validBacklight[i] < 100) && (is)) || (!(validBacklight[i] < getMinSlideBacklight()))) {
                // Above 100 the label is the excess, e.g. 110 gives "10 %"; below 100 it is the
                // shortfall with a minus sign, e.g. 75 gives "-25 %".
                if (validBacklight[i] > 100) {
                    tmp.add(Integer.toString(validBacklight[i] - 100) + " %");
                } else {
                    tmp.add("-" + Integer.toString(100 - validBacklight[i]) + " %");
                }
            }
        }

        return tmp.toArray(new CharSequence[tmp.size()]);
    }

    /**
     * Returns the raw numbers as strings with the same filter and order as getSlideEntries, so
     * "200" comes first and, when is holds, "30" last.
     */
    public static final CharSequence[] getSlideEntryValues(final String keyindex) {
        final List<CharSequence> tmp = new ArrayList<CharSequence>();

        final boolean is = ((PrefManager.getInt(R.string.keyoptuser_custom2) & 0x200000) == 0);
        for (int i = validBacklight.length - 1; i >= 0; i--) {
            if (((validBacklight[i] < 100) && (is)) || (!(validBacklight[i] < getMinSlideBacklight()))) tmp.add(Integer.toString(validBacklight[i]));
        }

        return tmp.toArray(new CharSequence[tmp.size()]);
    }

    /**
     * True only when the active profile's twocolumn key holds 2; it reads the key rather than the
     * resolved two_pages, and a profile outside 0..3 gives false.
     */
    public static boolean getAutoTwoPageMode() {
        switch (profile) {
        case 0:
            return (PrefManager.getInt(R.string.keyprofile_twocolumn0) == 2);
        case 1:
            return (PrefManager.getInt(R.string.keyprofile_twocolumn1) == 2);
        case 2:
            return (PrefManager.getInt(R.string.keyprofile_twocolumn2) == 2);
        case 3:
            return (PrefManager.getInt(R.string.keyprofile_twocolumn3) == 2);
        default:
            return false;
        }
    }

    /**
     * Chooses which part of brightness getPaintValueString shows: the step in bits 0-2 when false,
     * the slide value in bits 8-15 when true.
     */
    public static final boolean isBrightnessSlide() {
        return PrefManager.getBool(R.string.keyslidebacklight);
    }

    /**
     * Bits 18-20 of keyoptuser_custom2 select the lowest slide value from a fixed table, with 0, 6
     * and 7 falling back to 115. E.g. custom2 = 0x80000 gives (0x80000 >> 18) & 7 = 2, so 103.
     */
    public static final int getMinSlideBacklight() {
        final int tl = ((PrefManager.getInt(R.string.keyoptuser_custom2) >> 18) & 0x7);
        switch (tl) {
        case 1:
            return 101;
        case 2:
            return 103;
        case 3:
            return 105;
        case 4:
            return 107;
        case 5:
            return 110;
        default:
            return 115;
        }
    }

    /**
     * Maps a PAINTVALUE_ id to a label from AlApp.main_resource; unknown ids give null, so callers
     * must be ready for null.
     */
    public static final String getPaintValueName(int vType) {
        switch (vType) {
        case PAINTVALUE_AS:
            return AlApp.main_resource.getString(R.string.paintvalue_as);
        case PAINTVALUE_GAMMA:
            return AlApp.main_resource.getString(R.string.paintvalue_gamma);
        case PAINTVALUE_WEIGHT:
            return AlApp.main_resource.getString(R.string.paintvalue_weight);
        case PAINTVALUE_WIDTH:
            return AlApp.main_resource.getString(R.string.paintvalue_width);
        case PAINTVALUE_BACKLIGHT:
            return AlApp.main_resource.getString(R.string.paintvalue_backlight);
        case PAINTVALUE_FONT:
            return AlApp.main_resource.getString(R.string.paintvalue_font);
        // The label for NEXTFONT is the text font's current name, not a resource string;
        // getPaintValueString returns "" for this id.
        case PAINTVALUE_NEXTFONT:
            return ProfileManager.getFontName(FONT_TEXT);
        case PAINTVALUE_TTSSPEED:
            return AlApp.main_resource.getString(R.string.paintvalue_ttsspped);
        case PAINTVALUE_INTERLEAVE:
            return AlApp.main_resource.getString(R.string.paintvakue_interline);
        case PAINTVALUE_NETSYNC:
            return AlApp.main_resource.getString(R.string.paintvalue_syncnetname);
        case PAINTVALUE_PROFILE:
            return AlApp.main_resource.getString(R.string.paintvalue_profile);
        default:
            return null;
        }
    }

    /**
     * Scans upward for the first allowed value above current, using the same filter as the entry
     * lists. E.g. current 80, isSpace false, minimum 110: 85 to 95 fail the isSpace test, 101 to
     * 107 are below the minimum, so 110 is returned.
     */
    public static final int getValidNextBackLight(int current, boolean isSpace) {
        // The fallback is the top value 200, which also covers a current value at or above 200, so
        // the result never leaves the table.
        int result = validBacklight[validBacklight.length - 1];
        for (int i = 0; i < validBacklight.length; i++) {
            if ((validBacklight[i] > current) && (((validBacklight[i] < 100) && (isSpace)) || (!(validBacklight[i] < getMinSlideBacklight())))) {
                result = validBacklight[i];
                break;
            }
        }

        return result;
    }

    /**
     * Scans downward for the first allowed value below up; if none exists, the floor is 30 when
     * isSpace allows the low range, otherwise getMinSlideBacklight(). E.g. up 101, isSpace true,
     * minimum 101: 101 is not below up, 95 is below 100 and allowed, so 95.
     */
    public static final int getValidPrevBackLight(int up, boolean isSpace) {
        int result = (isSpace ? validBacklight[0] : ProfileManager.getMinSlideBacklight());
        for (int i = validBacklight.length - 1; i >= 0; i--) {
            if ((validBacklight[i] < up) && (((validBacklight[i] < 100) && (isSpace)) || (!(validBacklight[i] < ProfileManager.getMinSlideBacklight())))) {
                result = validBacklight[i];
                break;
            }
        }

        return result;
    }

    /**
     * Formats the current value of a PAINTVALUE_ id; unknown ids give null. The %.1f and %.2f
     * formats follow the default locale, so the decimal separator may be a comma.
     */
    public static final String getPaintValueString(int vType) {
        switch (vType) {
        case PAINTVALUE_BACKLIGHT:
            final boolean tl = ProfileManager.isBrightnessSlide();
            // Step mode shows (brightness & 7) + 1, i.e. 1..8; slide mode shows the byte in bits
            // 8-15 minus 100, e.g. 0x6E00 gives 110 - 100, shown as "10%".
            return (!tl ? (Integer.toString((ProfileManager.getBrigthness() & 0x7) + 1)) : String.format("%d%%", ((ProfileManager.getBrigthness() & 0xff00) >> 8) - 100));
        case PAINTVALUE_FONT:
            return Integer.toString(ProfileManager.getFontSize(ProfileManager.FONT_TEXT));
        case PAINTVALUE_AS:
            // The low 24 bits of keymain_as are thousandths, so 1500 shows as "1.5".
            return String.format("%.1f", (PrefManager.getInt(R.string.keymain_as) & 0xffffff) / 1000F);
        case PAINTVALUE_WEIGHT:
            return Integer.toString(ProfileManager.getFontWeight(ProfileManager.FONT_TEXT));
        case PAINTVALUE_GAMMA:
            return String.format("%.1f", (float)ProfileManager.getGamma() / 100F);
        case PAINTVALUE_INTERLEAVE:
            // getFontInter(8) is the signed interline step, shown as five per step: stored 3 shows
            // "15%", stored 13 decodes to -3 and shows "-15%".
            return String.format("%d%%", ProfileManager.getFontInter(8) * 5);
        case PAINTVALUE_NETSYNC:
            // "+" only when the low two bits of keyoptuser_custom2 equal 2; 0, 1 and 3 show "-".
            return ((PrefManager.getInt(R.string.keyoptuser_custom2)  & 3) == 2 ? "+" : "-");
        case PAINTVALUE_PROFILE:
            return Integer.toString(ProfileManager.getProfileNumber() + 1);
        case PAINTVALUE_TTSSPEED:
            return String.format("%d%%", PrefManager.getInt(R.string.keymain_tts)  & 0xffff);
        case PAINTVALUE_WIDTH:
            // Width is stored as a percentage, so 105 shows as "1.05".
            return String.format("%.2f", (float)ProfileManager.getFontWidth(ProfileManager.FONT_TEXT) / 100F);
        case PAINTVALUE_NEXTFONT:
            return "";
        default:
            return null;
        }
    }

    /**
     * Returns 0 or 1 once reloadProfile has resolved the stored value 2; before the first reload
     * it is 0.
     */
    public static final int isTwoColumn() {
        return two_pages;
    }

    /**
     * Cached byte of the active profile; incGamma and decGamma refresh it from the shared key
     * before changing it.
     */
    public static final int getGamma() {
        return gamma;
    }

    /**
     * Returns the cached value, -1 before the first reload; the bit layout is described at the
     * field.
     */
    public static final int getBrigthness() {
        return brightness;
    }

    /**
     * Updates the cache and the active profile's brightness key; for a profile outside 0..3 only
     * the cache changes, and the next reloadProfile replaces it with the stored value.
     */
    public static final void setBrigthness(final int v) {
        brightness = v;
        switch (profile) {
        case 0:
            PrefManager.setInt(R.string.keyprofile_brightness00, brightness);
            break;
        case 1:
            PrefManager.setInt(R.string.keyprofile_brightness10, brightness);
            break;
        case 2:
            PrefManager.setInt(R.string.keyprofile_brightness20, brightness);
            break;
        case 3:
            PrefManager.setInt(R.string.keyprofile_brightness30, brightness);
            break;
        }
    }

    public static final int getProfileNumber() {
        return profile;
    }

    public static final int isMarkFirstLetter() {
        return first_letter;
    }

    public static final boolean isClearType() {
        return use_cleartype;
    }

    public static final boolean isTransparentImage() {
        return is_transpimage;
    }

    /**
     * Out-of-range indices give 0 instead of throwing. With withAS the profile's text_transparent
     * mask lowers the alpha, e.g. 0xff112233 & 0xccffffff = 0xcc112233.
     */
    public static final int getColor(int idx, boolean withAS) {
        if ((idx < 0) || (idx >= MAX_COLOR + 1)) {
        	return 0;
       	}

        if (!withAS) return colors[idx];
       	return colors[idx] & text_transparent;
    }

    /**
     * The cache keeps the full ARGB value passed in, but only its low 24 bits are persisted;
     * reloadProfile later re-adds alpha 0xff, or 0x60 for COLOR_MARK and COLOR_SELECT, so a custom
     * alpha lasts only until then.
     */
    public static final void setColor(int idx, int color) {
        if ((idx < 0) || (idx >= MAX_COLOR + 1)) {
            return;
        }

        colors[idx] = color;
        final int tts = (color & 0xffffff);
        // The key is chosen by profile and then by index; indices 23..32 and profiles outside 0..3
        // match no case, so for them only the cache changes.
        switch (profile) {
        case 0:
            switch (idx) {
            case COLOR_BG:
                PrefManager.setInt(R.string.keycolor_01_0, tts);
                break;
            case COLOR_TEXT:
                PrefManager.setInt(R.string.keycolor_00_0, tts);
                break;
            case COLOR_TITLE:
                PrefManager.setInt(R.string.keycolor_02_0, tts);
                break;
            case COLOR_LINK:
                PrefManager.setInt(R.string.keycolor_03_0, tts);
                break;
            case COLOR_BOLD:
                PrefManager.setInt(R.string.keycolor_04_0, tts);
                break;
            case COLOR_ITALIC:
                PrefManager.setInt(R.string.keycolor_05_0, tts);
                break;
            case COLOR_BOLDITALIC:
                PrefManager.setInt(R.string.keycolor_06_0, tts);
                break;
            case COLOR_STATUSTEXT:
                PrefManager.setInt(R.string.keycolor_07_0, tts);
                break;
            case COLOR_PROGRESSLINE:
                PrefManager.setInt(R.string.keycolor_08_0, tts);
                break;
            case COLOR_PROGRESSBATTERY:
                PrefManager.setInt(R.string.keycolor_0c_0, tts);
                break;
            case COLOR_SELECT:
                PrefManager.setInt(R.string.keycolor_0a_0, tts);
                break;
            case COLOR_MARK:
                PrefManager.setInt(R.string.keycolor_09_0, tts);
                break;
            case COLOR_ASLINE:
                PrefManager.setInt(R.string.keycolor_0b_0, tts);
                break;
            case COLOR_CLOCK:
                PrefManager.setInt(R.string.keycolor_0d_0, tts);
                break;
            case COLOR_CUSTOM1:
                PrefManager.setInt(R.string.keycolor_0e_0, tts);
                break;
            case COLOR_CUSTOM2:
                PrefManager.setInt(R.string.keycolor_0f_0, tts);
                break;
            case COLOR_CUSTOM3:
                PrefManager.setInt(R.string.keycolor_10_0, tts);
                break;
            case COLOR_CUSTOM4:
                PrefManager.setInt(R.string.keycolor_11_0, tts);
                break;
            case COLOR_CUSTOM5:
                PrefManager.setInt(R.string.keycolor_12_0, tts);
                break;
            case COLOR_SHADOW:
                PrefManager.setInt(R.string.keycolor_13_0, tts);
                break;
            case COLOR_CODE:
                PrefManager.setInt(R.string.keycolor_14_0, tts);
                break;
            case COLOR_CUSTOM6:
                PrefManager.setInt(R.string.keycolor_15_0, tts);
                break;
            case COLOR_CUSTOM7:
                PrefManager.setInt(R.string.keycolor_16_0, tts);
                break;
            }
            break;
        case 1:
            switch (idx) {
            case COLOR_BG:
                PrefManager.setInt(R.string.keycolor_01_1, tts);
                break;
            case COLOR_TEXT:
                PrefManager.setInt(R.string.keycolor_00_1, tts);
                break;
            case COLOR_TITLE:
                PrefManager.setInt(R.string.keycolor_02_1, tts);
                break;
            case COLOR_LINK:
                PrefManager.setInt(R.string.keycolor_03_1, tts);
                break;
            case COLOR_BOLD:
                PrefManager.setInt(R.string.keycolor_04_1, tts);
                break;
            case COLOR_ITALIC:
                PrefManager.setInt(R.string.keycolor_05_1, tts);
                break;
            case COLOR_BOLDITALIC:
                PrefManager.setInt(R.string.keycolor_06_1, tts);
                break;
            case COLOR_STATUSTEXT:
                PrefManager.setInt(R.string.keycolor_07_1, tts);
                break;
            case COLOR_PROGRESSLINE:
                PrefManager.setInt(R.string.keycolor_08_1, tts);
                break;
            case COLOR_PROGRESSBATTERY:
                PrefManager.setInt(R.string.keycolor_0c_1, tts);
                break;
            case COLOR_SELECT:
                PrefManager.setInt(R.string.keycolor_0a_1, tts);
                break;
            case COLOR_MARK:
                PrefManager.setInt(R.string.keycolor_09_1, tts);
                break;
            case COLOR_ASLINE:
                PrefManager.setInt(R.string.keycolor_0b_1, tts);
                break;
            case COLOR_CLOCK:
                PrefManager.setInt(R.string.keycolor_0d_1, tts);
                break;
            case COLOR_CUSTOM1:
                PrefManager.setInt(R.string.keycolor_0e_1, tts);
                break;
            case COLOR_CUSTOM2:
                PrefManager.setInt(R.string.keycolor_0f_1, tts);
                break;
            case COLOR_CUSTOM3:
                PrefManager.setInt(R.string.keycolor_10_1, tts);
                break;
            case COLOR_CUSTOM4:
                PrefManager.setInt(R.string.keycolor_11_1, tts);
                break;
            case COLOR_CUSTOM5:
                PrefManager.setInt(R.string.keycolor_12_1, tts);
                break;
            case COLOR_SHADOW:
                PrefManager.setInt(R.string.keycolor_13_1, tts);
                break;
            case COLOR_CODE:
                PrefManager.setInt(R.string.keycolor_14_1, tts);
                break;
            case COLOR_CUSTOM6:
                PrefManager.setInt(R.string.keycolor_15_1, tts);
                break;
            case COLOR_CUSTOM7:
                PrefManager.setInt(R.string.keycolor_16_1, tts);
                break;
            }
            break;
        case 2:
            switch (idx) {
            case COLOR_BG:
                PrefManager.setInt(R.string.keycolor_01_2, tts);
                break;
            case COLOR_TEXT:
                PrefManager.setInt(R.string.keycolor_00_2, tts);
                break;
            case COLOR_TITLE:
                PrefManager.setInt(R.string.keycolor_02_2, tts);
                break;
            case COLOR_LINK:
                PrefManager.setInt(R.string.keycolor_03_2, tts);
                break;
            case COLOR_BOLD:
                PrefManager.setInt(R.string.keycolor_04_2, tts);
                break;
            case COLOR_ITALIC:
                PrefManager.setInt(R.string.keycolor_05_2, tts);
                break;
            case COLOR_BOLDITALIC:
                PrefManager.setInt(R.string.keycolor_06_2, tts);
                break;
            case COLOR_STATUSTEXT:
                PrefManager.setInt(R.string.keycolor_07_2, tts);
                break;
            case COLOR_PROGRESSLINE:
                PrefManager.setInt(R.string.keycolor_08_2, tts);
                break;
            case COLOR_PROGRESSBATTERY:
                PrefManager.setInt(R.string.keycolor_0c_2, tts);
                break;
            case COLOR_SELECT:
                PrefManager.setInt(R.string.keycolor_0a_2, tts);
                break;
            case COLOR_MARK:
                PrefManager.setInt(R.string.keycolor_09_2, tts);
                break;
            case COLOR_ASLINE:
                PrefManager.setInt(R.string.keycolor_0b_2, tts);
                break;
            case COLOR_CLOCK:
                PrefManager.setInt(R.string.keycolor_0d_2, tts);
                break;
            case COLOR_CUSTOM1:
                PrefManager.setInt(R.string.keycolor_0e_2, tts);
                break;
            case COLOR_CUSTOM2:
                PrefManager.setInt(R.string.keycolor_0f_2, tts);
                break;
            case COLOR_CUSTOM3:
                PrefManager.setInt(R.string.keycolor_10_2, tts);
                break;
            case COLOR_CUSTOM4:
                PrefManager.setInt(R.string.keycolor_11_2, tts);
                break;
            case COLOR_CUSTOM5:
                PrefManager.setInt(R.string.keycolor_12_2, tts);
                break;
            case COLOR_SHADOW:
                PrefManager.setInt(R.string.keycolor_13_2, tts);
                break;
            case COLOR_CODE:
                PrefManager.setInt(R.string.keycolor_14_2, tts);
                break;
            case COLOR_CUSTOM6:
                PrefManager.setInt(R.string.keycolor_15_2, tts);
                break;
            case COLOR_CUSTOM7:
                PrefManager.setInt(R.string.keycolor_16_2, tts);
                break;
            }
            break;
        case 3:
            switch (idx) {
            case COLOR_BG:
                PrefManager.setInt(R.string.keycolor_01_3, tts);
                break;
            case COLOR_TEXT:
                PrefManager.setInt(R.string.keycolor_00_3, tts);
                break;
            case COLOR_TITLE:
                PrefManager.setInt(R.string.keycolor_02_3, tts);
                break;
            case COLOR_LINK:
                PrefManager.setInt(R.string.keycolor_03_3, tts);
                break;
            case COLOR_BOLD:
                PrefManager.setInt(R.string.keycolor_04_3, tts);
                break;
            case COLOR_ITALIC:
                PrefManager.setInt(R.string.keycolor_05_3, tts);
                break;
            case COLOR_BOLDITALIC:
                PrefManager.setInt(R.string.keycolor_06_3, tts);
                break;
            case COLOR_STATUSTEXT:
                PrefManager.setInt(R.string.keycolor_07_3, tts);
                break;
            case COLOR_PROGRESSLINE:
                PrefManager.setInt(R.string.keycolor_08_3, tts);
                break;
            case COLOR_PROGRESSBATTERY:
                PrefManager.setInt(R.string.keycolor_0c_3, tts);
                break;
            case COLOR_SELECT:
                PrefManager.setInt(R.string.keycolor_0a_3, tts);
                break;
            case COLOR_MARK:
                PrefManager.setInt(R.string.keycolor_09_3, tts);
                break;
            case COLOR_ASLINE:
                PrefManager.setInt(R.string.keycolor_0b_3, tts);
                break;
            case COLOR_CLOCK:
                PrefManager.setInt(R.string.keycolor_0d_3, tts);
                break;
            case COLOR_CUSTOM1:
                PrefManager.setInt(R.string.keycolor_0e_3, tts);
                break;
            case COLOR_CUSTOM2:
                PrefManager.setInt(R.string.keycolor_0f_3, tts);
                break;
            case COLOR_CUSTOM3:
                PrefManager.setInt(R.string.keycolor_10_3, tts);
                break;
            case COLOR_CUSTOM4:
                PrefManager.setInt(R.string.keycolor_11_3, tts);
                break;
            case COLOR_CUSTOM5:
                PrefManager.setInt(R.string.keycolor_12_3, tts);
                break;
            case COLOR_SHADOW:
                PrefManager.setInt(R.string.keycolor_13_3, tts);
                break;
            case COLOR_CODE:
                PrefManager.setInt(R.string.keycolor_14_3, tts);
                break;
            case COLOR_CUSTOM6:
                PrefManager.setInt(R.string.keycolor_15_3, tts);
                break;
            case COLOR_CUSTOM7:
                PrefManager.setInt(R.string.keycolor_16_3, tts);
                break;
            }
            break;
        }
    }

    /**
     * Only the four MARG_ slots are reachable; any other index returns 0 even though marg has
     * seven slots.
     */
    public static final int getMarg(int idx) {
        if ((idx < 0) || (idx >= 4)) {
            return 0;
        }

        return marg[idx];
    }

    /**
     * Out-of-range indices give 5, the same floor reloadProfile applies to the offset-based font
     * sizes.
     */
    public static final int getFontSize(int idx) {
        if ((idx < 0) || (idx >= MAX_FONT)) {
            return 5;
        }

        return fontsize[idx];
    }

    /**
     * Decodes fontinter's 5-bit fields into signed steps. Slot 10 has its own mapping; slots 0..6,
     * 8 and 9 treat 0..10 as positive steps and 11..21 as negative ones, e.g. 13 gives -3, and any
     * other code gives 0.
     */
    public static final int getFontInter(int idx) {
        // Slot 10: codes above 16 give 16 - v, e.g. 20 gives -4; codes 1..16 count down as 17 - v,
        // so 1 gives 16 and 16 gives 1; 0 gives 0.
        if ((idx == 10) ) {
            if (fontinter[idx] > 16) return (16 - fontinter[idx]); else
            if (fontinter[idx] > 0) return (17 - fontinter[idx]);
            return 0 ;
        }
        // Lets 8 and 9 through in addition to the font slots 0..6; index 7 and anything past 10
        // return 0.
        if ((idx < 0) || ((idx >= MAX_FONT) && (idx != 8) && (idx != 9))) {
            return 0;
        }
        if ((fontinter[idx] > 10) && (fontinter[idx] <= 21)) return -1 * (fontinter[idx] - 10);
        if ((fontinter[idx] >= 0) && (fontinter[idx] <= 10)) return fontinter[idx];
        return 0;
    }

    /**
     * Returns 0 for bad indices; valid slots hold bits 24-26 of the packed word, so 0..7.
     */
    public static final int getFontWeight(int idx) {
        if ((idx < 0) || (idx >= MAX_FONT)) {
            return 0;
        }

        return fontweigth[idx];
    }

    /**
     * Returns 0 for bad indices; only FONT_TEXT can differ from 1.
     */
    public static final float getFontSpace(int idx) {
        if ((idx < 0) || (idx >= MAX_FONT)) {
            return 0;
        }

        return fontspace[idx];
    }

    /**
     * Null for bad indices; a valid slot holds whatever PrefManager.getString returned for the
     * profile's key at the last reload, or a later setFontName value.
     */
    public static final String getFontName(int idx) {
        if ((idx < 0) || (idx >= MAX_FONT)) {
            return null;
        }

        return fontname[idx];
    }

    /**
     * Ignores null or empty names and bad indices, leaving both cache and key unchanged. Otherwise
     * it sets the cached name and writes the active profile's key; outside profiles 0..3 only the
     * cache changes.
     */
    public static final void setFontName(int idx, String name) {
    	if (name == null) return;
    	if (name.length() <= 0) return;

        if ((idx < 0) || (idx >= MAX_FONT)) {
            return;
        }

        // Each case stores into the slot equal to idx, so this switch has the same effect as
        // fontname[idx] = name for 0..6.
        switch (idx) {
        case ProfileManager.FONT_TEXT:
            fontname[ProfileManager.FONT_TEXT] = name;
            break;
        case ProfileManager.FONT_TITLE:
            fontname[ProfileManager.FONT_TITLE] = name;
            break;
        case ProfileManager.FONT_CODE:
            fontname[ProfileManager.FONT_CODE] = name;
            break;
        case ProfileManager.FONT_STATUS:
            fontname[ProfileManager.FONT_STATUS] = name;
            break;
        case ProfileManager.FONT_FLET:
            fontname[ProfileManager.FONT_FLET] = name;
            break;
        case ProfileManager.FONT_CUSTOM1:
            fontname[ProfileManager.FONT_CUSTOM1] = name;
            break;
        case ProfileManager.FONT_CUSTOM2:
            fontname[ProfileManager.FONT_CUSTOM2] = name;
            break;
        }

        switch (profile) {
        case 0:
            switch (idx) {
            case ProfileManager.FONT_TEXT:
                PrefManager.setString(R.string.keyfont_name0_0, name);
                break;
            case ProfileManager.FONT_TITLE:
                PrefManager.setString(R.string.keyfont_name1_0, name);
                break;
            case ProfileManager.FONT_CODE:
                PrefManager.setString(R.string.keyfont_name2_0, name);
                break;
            case ProfileManager.FONT_STATUS:
                PrefManager.setString(R.string.keyfont_name3_0, name);
                break;
            case ProfileManager.FONT_FLET:
                PrefManager.setString(R.string.keyfont_name4_0, name);
                break;
            case ProfileManager.FONT_CUSTOM1:
                PrefManager.setString(R.string.keyfont_name5_0, name);
                break;
            case ProfileManager.FONT_CUSTOM2:
                PrefManager.setString(R.string.keyfont_name6_0, name);
                break;
            }
            break;
        case 1:
            switch (idx) {
            case ProfileManager.FONT_TEXT:
                PrefManager.setString(R.string.keyfont_name0_1, name);
                break;
            case ProfileManager.FONT_TITLE:
                PrefManager.setString(R.string.keyfont_name1_1, name);
                break;
            case ProfileManager.FONT_CODE:
                PrefManager.setString(R.string.keyfont_name2_1, name);
                break;
            case ProfileManager.FONT_STATUS:
                PrefManager.setString(R.string.keyfont_name3_1, name);
                break;
            case ProfileManager.FONT_FLET:
                PrefManager.setString(R.string.keyfont_name4_1, name);
                break;
            case ProfileManager.FONT_CUSTOM1:
                PrefManager.setString(R.string.keyfont_name5_1, name);
                break;
            case ProfileManager.FONT_CUSTOM2:
                PrefManager.setString(R.string.keyfont_name6_1, name);
                break;
            }
            break;
        case 2:
            switch (idx) {
            case ProfileManager.FONT_TEXT:
                PrefManager.setString(R.string.keyfont_name0_2, name);
                break;
            case ProfileManager.FONT_TITLE:
                PrefManager.setString(R.string.keyfont_name1_2, name);
                break;
            case ProfileManager.FONT_CODE:
                PrefManager.setString(R.string.keyfont_name2_2, name);
                break;
            case ProfileManager.FONT_STATUS:
                PrefManager.setString(R.string.keyfont_name3_2, name);
                break;
            case ProfileManager.FONT_FLET:
                PrefManager.setString(R.string.keyfont_name4_2, name);
                break;
            case ProfileManager.FONT_CUSTOM1:
                PrefManager.setString(R.string.keyfont_name5_2, name);
                break;
            case ProfileManager.FONT_CUSTOM2:
                PrefManager.setString(R.string.keyfont_name6_2, name);
                break;
            }
            break;
        case 3:
            switch (idx) {
            case ProfileManager.FONT_TEXT:
                PrefManager.setString(R.string.keyfont_name0_3, name);
                break;
            case ProfileManager.FONT_TITLE:
                PrefManager.setString(R.string.keyfont_name1_3, name);
                break;
            case ProfileManager.FONT_CODE:
                PrefManager.setString(R.string.keyfont_name2_3, name);
                break;
            case ProfileManager.FONT_STATUS:
                PrefManager.setString(R.string.keyfont_name3_3, name);
                break;
            case ProfileManager.FONT_FLET:
                PrefManager.setString(R.string.keyfont_name4_3, name);
                break;
            case ProfileManager.FONT_CUSTOM1:
                PrefManager.setString(R.string.keyfont_name5_3, name);
                break;
            case ProfileManager.FONT_CUSTOM2:
                PrefManager.setString(R.string.keyfont_name6_3, name);
                break;
            }
            break;
        }
    }

    /**
     * Out-of-range indices give 100, the neutral percentage; valid slots hold bits 16-23 of the
     * font's packed word.
     */
    public static final int getFontWidth(int idx) {
        if ((idx < 0) || (idx >= MAX_FONT)) {
            return 100;
        }

        return fontwidth[idx];
    }

    /**
     * False for bad indices; valid slots mirror bit 0 of the packed word, kept in step by
     * toggleBold for the text font.
     */
    public static final boolean getFontBold(int idx) {
        if ((idx < 0) || (idx >= MAX_FONT)) {
            return false;
        }

        return fontbold[idx];
    }

    /**
     * False for bad indices; valid slots mirror bit 1 of the packed word.
     */
    public static final boolean getFontItalic(int idx) {
        if ((idx < 0) || (idx >= MAX_FONT)) {
            return false;
        }

        return fontitalic[idx];
    }

    /**
     * ORs the skin number (0..7) with the custom layout flag (0x100 or 0x200); the ranges do not
     * overlap, so each part can be tested, e.g. SKIN_CUSTOM with the one-image flag gives 0x103.
     * skin_flag1 is included even when the skin is not custom.
     */
    public static final int useBackgroundType0() {
        return skin_flag0 | skin_flag1;
    }

    public static final boolean useClockUnderText() {
        return clock_under_text;
    }

    /**
     * Returns the main drawable for any skin other than SKIN_NONE; it can still be null when
     * loading was skipped or failed.
     */
    public static final Drawable getBackgroundPicture() {
        if (skin_flag0 != 0) {
            return pict_background_main0;
        } else {
            return null;
        }
    }

    /**
     * Header image for the nine-patch skins; for a custom skin a missing header falls back to the
     * status image, so one file can serve both bars. Mozaic skins and no skin give null.
     */
    public static final Drawable getBackgroundHeaderPicture() {
        switch (skin_flag0) {
            case SKIN_DEFAULT_9PNG_BLACK:
            case SKIN_DEFAULT_9PNG_WHITE:
                return pict_background_header;
            case SKIN_CUSTOM:
                if ((pict_background_header == null) && (pict_background_status != null)) return pict_background_status;
                else return pict_background_header;
        }
        return  null;
    }

    /**
     * Only the nine-patch and custom skins have a back image; for a custom skin it stays null
     * unless one of the textback files was loaded.
     */
    public static final Drawable getBackgroundBackPicture() {
        switch (skin_flag0) {
            case SKIN_DEFAULT_9PNG_BLACK:
            case SKIN_DEFAULT_9PNG_WHITE:
            case SKIN_CUSTOM:
                return pict_background_back;
        }
        return  null;
    }

    /**
     * Mirror of getBackgroundHeaderPicture: a custom skin with no status image uses the header
     * image instead.
     */
    public static final Drawable getBackgroundStatusPicture() {
        switch (skin_flag0) {
            case SKIN_DEFAULT_9PNG_BLACK:
            case SKIN_DEFAULT_9PNG_WHITE:
                return pict_background_status;
            case SKIN_CUSTOM:
                if ((pict_background_status == null) && (pict_background_header != null)) return pict_background_header;
                else  return pict_background_status;
        }
        return  null;
    }

    private ProfileManager() {
    }
    
    /**
     * Startup load: reads the saved profile number, resets it to 0 if it is not below
     * getCountProfiles(), and reloads. Passing -1 to reloadProfile marks that there is no previous
     * profile, so nothing is copied between profiles.
     */
    public static void reinit0() {
        profile = PrefManager.getInt(R.string.keyprofile_number);
        // E.g. with 2 profiles and a saved 3, profile becomes 0, and 0 is written back so later
        // starts agree.
        if (profile >= PrefManager.getCountProfiles()) {
            profile = 0;
            PrefManager.setInt(R.string.keyprofile_number, profile);
        }
        ProfileManager.reloadProfile(-1);
    }
    
    /**
     * Rebuilds the four skin drawables from skin_flag0, two_pages and skinName, so reloadProfile
     * and reloadTwoPage set those before calling it.
     */
    private static void reload_skin() {
        
    	// The old drawables are dropped and a collection is requested before new ones are decoded,
    	// which lowers peak memory when large bitmaps are replaced.
    	pict_background_main0 = null;
        pict_background_back = null;
        pict_background_header = null;
        pict_background_status = null;
        System.gc();
        
    	// On e-ink or when AlApp.isDevice0() is non-zero no images load, so every background
    	// getter returns null even if skin_flag0 is non-zero.
    	if ((PrefManager.isEink0()) || (AlApp.isDevice0() != 0)) {
            return;
        }

        switch (skin_flag0) {
        case SKIN_DEFAULT_MOZAIC_BLACK:
        case SKIN_DEFAULT_MOZAIC_WHITE:
            if (skin_flag0 == SKIN_DEFAULT_MOZAIC_WHITE) {
                pict_background_main0 = AlApp.main_resource.getDrawable(R.drawable.def_text0);
            } else {
                pict_background_main0 = AlApp.main_resource.getDrawable(R.drawable.def_text1);
            }
            // The mozaic resource is tiled in both directions to cover any size; the cast relies
            // on the resource loading as a BitmapDrawable.
            if (pict_background_main0 != null) ((BitmapDrawable)pict_background_main0).setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            break;
        case SKIN_DEFAULT_9PNG_BLACK:
        case SKIN_DEFAULT_9PNG_WHITE:
            // In two-page mode the two-page variant of the frame image is used.
            if (two_pages == 1) {
                if (skin_flag0 == SKIN_DEFAULT_9PNG_WHITE) {
                    pict_background_main0 = AlApp.main_resource.getDrawable(R.drawable.def_nine0_2);
                } else {
                    pict_background_main0 = AlApp.main_resource.getDrawable(R.drawable.def_nine1_2);
                }
            } else if (skin_flag0 == SKIN_DEFAULT_9PNG_WHITE) {
                pict_background_main0 = AlApp.main_resource.getDrawable(R.drawable.def_nine0);
            } else {
                pict_background_main0 = AlApp.main_resource.getDrawable(R.drawable.def_nine1);
            }
            // Bounds start as an empty rectangle, so the drawable draws nothing until setBounds
            // gives it a real size.
            if (pict_background_main0 != null) pict_background_main0.setBounds(0, 0, 0, 0);

            if (skin_flag0 == SKIN_DEFAULT_9PNG_WHITE) {
                pict_background_back = AlApp.main_resource.getDrawable(R.drawable.def_back0);
            } else {
                pict_background_back = AlApp.main_resource.getDrawable(R.drawable.def_back1);
            }
            if (pict_background_back != null)  ((BitmapDrawable)pict_background_back).setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

            // The same resource serves both bars, but each getDrawable call returns its own
            // Drawable object, so the two bars can receive different bounds.
            if (skin_flag0 == SKIN_DEFAULT_9PNG_WHITE) {
                pict_background_status = AlApp.main_resource.getDrawable(R.drawable.def_stat0);
                pict_background_header = AlApp.main_resource.getDrawable(R.drawable.def_stat0);
            } else {
                pict_background_status = AlApp.main_resource.getDrawable(R.drawable.def_stat1);
                pict_background_header = AlApp.main_resource.getDrawable(R.drawable.def_stat1);
            }
            if (pict_background_status != null) pict_background_status.setBounds(0, 0, 0, 0);
            if (pict_background_header != null) pict_background_header.setBounds(0, 0, 0, 0);
            break;
        // A custom skin first tries one full image; the first file found ends the search with
        // skin_flag1 = SKIN_CUSTOM_ONE, otherwise the pieces are loaded and the flag becomes
        // SKIN_CUSTOM_SELF.
        case ProfileManager.SKIN_CUSTOM:
        	skin_flag1 = ProfileManager.SKIN_CUSTOM_ONE;
            // Mozaic files are tried as bmp, jpg, then png and tiled both ways. A file that exists
            // but fails to decode still ends the search, leaving the main image null.
            File ttf = new File(ProfileManager.skinName + ProfileManager.IMAGE_CUSTOM_MOZAIC1);
            if (ttf.exists()) {
                pict_background_main0 = getCustomSkin(ttf.getPath(), TILE_XY_REPEAT);
                break;
            }

            ttf = new File(ProfileManager.skinName + ProfileManager.IMAGE_CUSTOM_MOZAIC2);
            if (ttf.exists()) {
                pict_background_main0 = getCustomSkin(ttf.getPath(), TILE_XY_REPEAT);
                break;
            }

            ttf = new File(ProfileManager.skinName + ProfileManager.IMAGE_CUSTOM_MOZAIC3);
            if (ttf.exists()) {
                pict_background_main0 = getCustomSkin(ttf.getPath(), TILE_XY_REPEAT);
                break;
            }

            // In two-page mode the two-page single image is preferred over all.9.png.
            if (ProfileManager.two_pages == 1) {
                ttf = new File(ProfileManager.skinName + ProfileManager.IMAGE_CUSTOM_PNGONE2PAGES);
                if (ttf.exists()) {
                    pict_background_main0 = getCustomSkin(ttf.getPath(), TILE_NONE);
                    break;
                }
            }

            ttf = new File(ProfileManager.skinName + ProfileManager.IMAGE_CUSTOM_PNGONE);
            if (ttf.exists()) {
                pict_background_main0 = getCustomSkin(ttf.getPath(), TILE_NONE);
                break;
            }

            // No single image was found, so the skin is assembled from separate pieces below.
            skin_flag1 = ProfileManager.SKIN_CUSTOM_SELF;

            // Back image: a file specific to the page count first, drawn without tiling; if it is
            // absent, textback.jpg or textback.png tiled both ways.
            if (ProfileManager.two_pages == 1) {
                ttf = new File(ProfileManager.skinName + ProfileManager.IMAGE_CUSTOM_PNGBACK4);
                if (ttf.exists()) {
                    pict_background_back = getCustomSkin(ttf.getPath(), TILE_NONE);
                }
            } else {
                ttf = new File(ProfileManager.skinName + ProfileManager.IMAGE_CUSTOM_PNGBACK3);
                if (ttf.exists()) {
                    pict_background_back = getCustomSkin(ttf.getPath(), TILE_NONE);
                }
            }
            if (pict_background_back == null) {
                ttf = new File(ProfileManager.skinName + ProfileManager.IMAGE_CUSTOM_PNGBACK1);
                if (ttf.exists()) {
                    pict_background_back = getCustomSkin(ttf.getPath(), TILE_XY_REPEAT);
                } else {
                    ttf = new File(ProfileManager.skinName + ProfileManager.IMAGE_CUSTOM_PNGBACK2);
                    if (ttf.exists()) {
                        pict_background_back = getCustomSkin(ttf.getPath(), TILE_XY_REPEAT);
                    }
                }
            }

            // Text frame: text2page.9.png in two-page mode, otherwise text.9.png; main0 is still
            // null here because no single image loaded.
            if (ProfileManager.two_pages == 1) {
                ttf = new File(ProfileManager.skinName + ProfileManager.IMAGE_CUSTOM_PNGTEXT2PAGES);
                if (ttf.exists()) {
                    pict_background_main0 = getCustomSkin(ttf.getPath(), TILE_NONE);
                }
            }

            if (pict_background_main0 == null) {
                ttf = new File(ProfileManager.skinName + ProfileManager.IMAGE_CUSTOM_PNGTEXT);
                if (ttf.exists()) {
                    pict_background_main0 = getCustomSkin(ttf.getPath(), TILE_NONE);
                }
            }

            // Header and status images repeat only horizontally when they are plain bitmaps; the
            // getters fall back to each other when only one of them exists.
            ttf = new File(ProfileManager.skinName + ProfileManager.IMAGE_CUSTOM_PNGHEADER);
            if (ttf.exists()) {
                pict_background_header = getCustomSkin(ttf.getPath(), TILE_X_REPEAT);
            }

            ttf = new File(ProfileManager.skinName + ProfileManager.IMAGE_CUSTOM_PNGSTATUS);
            if (ttf.exists()) {
                pict_background_status = getCustomSkin(ttf.getPath(), TILE_X_REPEAT);
            }

            break;
        }

        // A second collection hint after decoding, to release garbage left by the loads.
        System.gc();
    }

    /**
     * Decodes an image file into a drawable: a NinePatchDrawable when the bitmap carries
     * nine-patch data, otherwise a BitmapDrawable tiled as the tile flags request. Returns null
     * when decoding gives no bitmap or throws an Exception; bounds start empty either way.
     */
    private static Drawable getCustomSkin(String fn, final int tile) {
        BitmapFactory.Options options;
        Bitmap bitmap;
        Drawable result = null;
        final Rect tmp_rect = new Rect();

        tmp_rect.right = 0;
        tmp_rect.top = 0;
        tmp_rect.left = 0;
        tmp_rect.bottom = 0;


        options = new BitmapFactory.Options();

        // Bit 0 of keyoptuser_image selects ARGB_8888, four bytes per pixel with alpha, over
        // RGB_565, two bytes per pixel without alpha.
        options.inPreferredConfig = ((PrefManager.getInt(R.string.keyoptuser_image) & 1) != 0 ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);

        // The shared 16 KB tttmp buffer is reused as decode scratch space on every call instead of
        // a fresh allocation.
        options.inTempStorage = tttmp;
        options.inDither = false;
        options.inPurgeable = true;
        options.inInputShareable = true;

        try {
            bitmap = BitmapFactory.decodeFile(fn, options);
            if (bitmap != null) {
                // getNinePatchChunk is non-null only when the decoded PNG carries nine-patch data;
                // the padding rect passed with it is all zero.
                byte[] nwCk = bitmap.getNinePatchChunk();
                if (nwCk != null) {
                    result = new NinePatchDrawable(AlApp.main_resource, bitmap, nwCk, tmp_rect, null);

                    if (result != null) {
                        result.setBounds(0, 0, 0, 0);
                    }
                } else {
                    result = null;
                }

                // Bitmaps without nine-patch data, whatever their file name, become
                // BitmapDrawables.
                if (result == null) {
                    result = new BitmapDrawable(AlApp.main_resource, bitmap);
                    if (result != null) {
                        // TILE_NONE keeps the default of no tiling; otherwise each axis repeats if
                        // its bit is set and clamps if not, e.g. TILE_X_REPEAT repeats along X and
                        // clamps along Y.
                        if (tile != 0) {
                            ((BitmapDrawable)result).setTileModeXY((((tile & TILE_X_REPEAT) != 0) ? Shader.TileMode.REPEAT : Shader.TileMode.CLAMP), (((tile & TILE_Y_REPEAT) != 0) ? Shader.TileMode.REPEAT : Shader.TileMode.CLAMP));

                        }
                        result.setBounds(0, 0, 0, 0);
                    }
                }

            }
        } catch (Exception e) {
            // A failure is logged with the file path and yields null, leaving the caller's slot
            // empty rather than aborting the reload.
            result = null;

            Log.e("error load skin image", fn);
        }

        return result;
    }

    /**
     * Scratch buffer handed to BitmapFactory as inTempStorage by every getCustomSkin call.
     */
    private static byte[] tttmp = new byte[16 * 1024];

    /**
     * Loads the settings of profile into the caches. oldprofile is the profile being left, or -1
     * for a plain load; copying happens only when it is not -1 and differs from profile, and then
     * the target profile's keys are overwritten with the old profile's values before being read
     * back.
     */
    private static void reloadProfile(final int oldprofile) {
        int tmp;
        int o1_0 = 0;
        int o1_1 = 0;
        int o1_2 = 0;

        // settings are shared with the previous profile only on a real profile switch
        if (oldprofile != -1) {
            // Bit 7 (0x80) of keyoptuser_custom sets o1_0, which copies brightness; bits 5-6 set
            // o1_1 to a UNIONFONT_ value; bit 8 (0x100) sets o1_2, which copies margins. E.g.
            // 0x1E0 gives o1_0 = 1, o1_1 = 3 and o1_2 = 1.
            tmp = PrefManager.getInt(R.string.keyoptuser_custom);
            o1_0 = (tmp & 0x80) != 0 ? 1 : 0;
            o1_1 = (tmp >> 5) & 0x03;
            o1_2 = (tmp & 0x100) != 0 ? 1 : 0;
        }

        // Picture mode read from the profile's key, limited below to a known SKIN_ value.
        int o1_4 = 0;

        // Packed words of the seven fonts, decoded once after the switch for whichever profile
        // filled them.
        int f0, f1, f2, f3, f4, f5, f6;

        // Each case repeats the same sequence with its own profile's keys: colours, margins, font
        // names, font words, interline, picture mode, skin folder, scalar flags, brightness and
        // gamma.
        switch (profile) {
        case 0:
            // Keys hold 24-bit RGB; adding 0xff000000 sets full alpha, which equals an OR as long
            // as the stored value fits in 24 bits, as setColor ensures for the values it writes.
            colors[ProfileManager.COLOR_BG] = 0xff000000 + PrefManager.getInt(R.string.keycolor_01_0);
            colors[ProfileManager.COLOR_TEXT] = 0xff000000 + PrefManager.getInt(R.string.keycolor_00_0);
            colors[ProfileManager.COLOR_TITLE] = 0xff000000 + PrefManager.getInt(R.string.keycolor_02_0);
            colors[ProfileManager.COLOR_LINK] = 0xff000000 + PrefManager.getInt(R.string.keycolor_03_0);
            colors[ProfileManager.COLOR_BOLD] = 0xff000000 + PrefManager.getInt(R.string.keycolor_04_0);
            colors[ProfileManager.COLOR_ITALIC] = 0xff000000 + PrefManager.getInt(R.string.keycolor_05_0);
            colors[ProfileManager.COLOR_BOLDITALIC] = 0xff000000 + PrefManager.getInt(R.string.keycolor_06_0);
            colors[ProfileManager.COLOR_STATUSTEXT] = 0xff000000 + PrefManager.getInt(R.string.keycolor_07_0);
            colors[ProfileManager.COLOR_PROGRESSLINE] = 0xff000000 + PrefManager.getInt(R.string.keycolor_08_0);
            // Mark and selection colours get alpha 0x60, about 38% opacity, so they are drawn
            // partly transparent.
            colors[ProfileManager.COLOR_MARK] = (0x60000000 + PrefManager.getInt(R.string.keycolor_09_0));
            colors[ProfileManager.COLOR_SELECT] = (0x60000000 + PrefManager.getInt(R.string.keycolor_0a_0));
            colors[ProfileManager.COLOR_ASLINE] = 0xff000000 + PrefManager.getInt(R.string.keycolor_0b_0);
            colors[ProfileManager.COLOR_PROGRESSBATTERY] = 0xff000000 + PrefManager.getInt(R.string.keycolor_0c_0);
            colors[ProfileManager.COLOR_CLOCK] = 0xff000000 + PrefManager.getInt(R.string.keycolor_0d_0);
            colors[ProfileManager.COLOR_CUSTOM1] = 0xff000000 + PrefManager.getInt(R.string.keycolor_0e_0);
            colors[ProfileManager.COLOR_CUSTOM2] = 0xff000000 + PrefManager.getInt(R.string.keycolor_0f_0);
            colors[ProfileManager.COLOR_CUSTOM3] = 0xff000000 + PrefManager.getInt(R.string.keycolor_10_0);
            colors[ProfileManager.COLOR_CUSTOM4] = 0xff000000 + PrefManager.getInt(R.string.keycolor_11_0);
            colors[ProfileManager.COLOR_CUSTOM5] = 0xff000000 + PrefManager.getInt(R.string.keycolor_12_0);
            colors[ProfileManager.COLOR_SHADOW] = 0xff000000 + PrefManager.getInt(R.string.keycolor_13_0);
            colors[ProfileManager.COLOR_CODE] = 0xff000000 + PrefManager.getInt(R.string.keycolor_14_0);
            colors[ProfileManager.COLOR_CUSTOM6] = 0xff000000 + PrefManager.getInt(R.string.keycolor_15_0);
            colors[ProfileManager.COLOR_CUSTOM7] = 0xff000000 + PrefManager.getInt(R.string.keycolor_16_0);

            // Margin copy: the ternary picks the old profile's key, with any value other than 1 or
            // 2 selecting profile 3's key.
            if (o1_2 != 0) if (oldprofile != profile) {
                PrefManager.setInt(R.string.keyprofilemarg_top0, PrefManager.getInt((oldprofile == 1) ? R.string.keyprofilemarg_top1 : ((oldprofile == 2) ? R.string.keyprofilemarg_top2 : R.string.keyprofilemarg_top3)));
                PrefManager.setInt(R.string.keyprofilemarg_left0, PrefManager.getInt((oldprofile == 1) ? R.string.keyprofilemarg_left1 : ((oldprofile == 2) ? R.string.keyprofilemarg_left2 : R.string.keyprofilemarg_left3)));
                PrefManager.setInt(R.string.keyprofilemarg_right0, PrefManager.getInt((oldprofile == 1) ? R.string.keyprofilemarg_right1 : ((oldprofile == 2) ? R.string.keyprofilemarg_right2 : R.string.keyprofilemarg_right3)));
                PrefManager.setInt(R.string.keyprofilemarg_bottom0, PrefManager.getInt((oldprofile == 1) ? R.string.keyprofilemarg_bottom1 : ((oldprofile == 2) ? R.string.keyprofilemarg_bottom2 : R.string.keyprofilemarg_bottom3)));
            }

            // The reads come after the optional copy so the cache reflects copied values.
            marg[ProfileManager.MARG_TOP] = PrefManager.getInt(R.string.keyprofilemarg_top0);
            marg[ProfileManager.MARG_LEFT] = PrefManager.getInt(R.string.keyprofilemarg_left0);
            marg[ProfileManager.MARG_RIGHT] = PrefManager.getInt(R.string.keyprofilemarg_right0);
            marg[ProfileManager.MARG_BOTTOM] = PrefManager.getInt(R.string.keyprofilemarg_bottom0);

            // Names are carried whenever o1_1 is not UNIONFONT_NONE: fontname still holds the old
            // profile's names at this point, so they are written into this profile's keys and then
            // read back. Moving the reads above this block would lose the carry.
            if (o1_1 != 0) if (oldprofile != profile) {
                PrefManager.setString(R.string.keyfont_name0_0, fontname[ProfileManager.FONT_TEXT]);
                PrefManager.setString(R.string.keyfont_name1_0, fontname[ProfileManager.FONT_TITLE]);
                PrefManager.setString(R.string.keyfont_name2_0, fontname[ProfileManager.FONT_CODE]);
                PrefManager.setString(R.string.keyfont_name3_0, fontname[ProfileManager.FONT_STATUS]);
                PrefManager.setString(R.string.keyfont_name4_0, fontname[ProfileManager.FONT_FLET]);
                PrefManager.setString(R.string.keyfont_name5_0, fontname[ProfileManager.FONT_CUSTOM1]);
                PrefManager.setString(R.string.keyfont_name6_0, fontname[ProfileManager.FONT_CUSTOM2]);
            }
            fontname[ProfileManager.FONT_TEXT] = PrefManager.getString(R.string.keyfont_name0_0);
            fontname[ProfileManager.FONT_TITLE] = PrefManager.getString(R.string.keyfont_name1_0);
            fontname[ProfileManager.FONT_CODE] = PrefManager.getString(R.string.keyfont_name2_0);
            fontname[ProfileManager.FONT_STATUS] = PrefManager.getString(R.string.keyfont_name3_0);
            fontname[ProfileManager.FONT_FLET] = PrefManager.getString(R.string.keyfont_name4_0);
            fontname[ProfileManager.FONT_CUSTOM1] = PrefManager.getString(R.string.keyfont_name5_0);
            fontname[ProfileManager.FONT_CUSTOM2] = PrefManager.getString(R.string.keyfont_name6_0);

            // UNIONFONT_ALL copies all seven packed words unchanged and UNIONFONT_SIZE only their
            // size byte; UNIONFONT_FACE copies nothing here, only the names above.
            if ((o1_1 == ProfileManager.UNIONFONT_ALL) && (oldprofile != profile)) {
                PrefManager.setInt(R.string.keyfont_param0_0, PrefManager.getInt((oldprofile == 1) ? R.string.keyfont_param0_1 : ((oldprofile == 2) ? R.string.keyfont_param0_2 : R.string.keyfont_param0_3)));
                PrefManager.setInt(R.string.keyfont_param1_0, PrefManager.getInt((oldprofile == 1) ? R.string.keyfont_param1_1 : ((oldprofile == 2) ? R.string.keyfont_param1_2 : R.string.keyfont_param1_3)));
                PrefManager.setInt(R.string.keyfont_param2_0, PrefManager.getInt((oldprofile == 1) ? R.string.keyfont_param2_1 : ((oldprofile == 2) ? R.string.keyfont_param2_2 : R.string.keyfont_param2_3)));
                PrefManager.setInt(R.string.keyfont_param3_0, PrefManager.getInt((oldprofile == 1) ? R.string.keyfont_param3_1 : ((oldprofile == 2) ? R.string.keyfont_param3_2 : R.string.keyfont_param3_3)));
                PrefManager.setInt(R.string.keyfont_param4_0, PrefManager.getInt((oldprofile == 1) ? R.string.keyfont_param4_1 : ((oldprofile == 2) ? R.string.keyfont_param4_2 : R.string.keyfont_param4_3)));
                PrefManager.setInt(R.string.keyfont_param5_0, PrefManager.getInt((oldprofile == 1) ? R.string.keyfont_param5_1 : ((oldprofile == 2) ? R.string.keyfont_param5_2 : R.string.keyfont_param5_3)));
                PrefManager.setInt(R.string.keyfont_param6_0, PrefManager.getInt((oldprofile == 1) ? R.string.keyfont_param6_1 : ((oldprofile == 2) ? R.string.keyfont_param6_2 : R.string.keyfont_param6_3)));
            } else if ((o1_1 == ProfileManager.UNIONFONT_SIZE) && (oldprofile != profile)) {
                // Keeps this profile's bits outside 8-15 and takes the old size byte. E.g. this
                // word 0x00640E00 and old 0x00641200 give 0x00641200: size 14 becomes 18 while
                // width 100 stays.
                PrefManager.setInt(R.string.keyfont_param0_0, (PrefManager.getInt(R.string.keyfont_param0_0) & 0xffff00ff) | (PrefManager.getInt((oldprofile == 1) ? R.string.keyfont_param0_1 : ((oldprofile == 2) ? R.string.keyfont_param0_2 : R.string.keyfont_param0_3)) & 0x0000ff00));
                PrefManager.setInt(R.string.keyfont_param1_0, (PrefManager.getInt(R.string.keyfont_param1_0) & 0xffff00ff) | (PrefManager.getInt((oldprofile == 1) ? R.string.keyfont_param1_1 : ((oldprofile == 2) ? R.string.keyfont_param1_2 : R.string.keyfont_param1_3)) & 0x0000ff00));
                PrefManager.setInt(R.string.keyfont_param2_0, (PrefManager.getInt(R.string.keyfont_param2_0) & 0xffff00ff) | (PrefManager.getInt((oldprofile == 1) ? R.string.keyfont_param2_1 : ((oldprofile == 2) ? R.string.keyfont_param2_2 : R.string.keyfont_param2_3)) & 0x0000ff00));
                PrefManager.setInt(R.string.keyfont_param3_0, (PrefManager.getInt(R.string.keyfont_param3_0) & 0xffff00ff) | (PrefManager.getInt((oldprofile == 1) ? R.string.keyfont_param3_1 : ((oldprofile == 2) ? R.string.keyfont_param3_2 : R.string.keyfont_param3_3)) & 0x0000ff00));
                PrefManager.setInt(R.string.keyfont_param4_0, (PrefManager.getInt(R.string.keyfont_param4_0) & 0xffff00ff) | (PrefManager.getInt((oldprofile == 1) ? R.string.keyfont_param4_1 : ((oldprofile == 2) ? R.string.keyfont_param4_2 : R.string.keyfont_param4_3)) & 0x0000ff00));
                PrefManager.setInt(R.string.keyfont_param5_0, (PrefManager.getInt(R.string.keyfont_param5_0) & 0xffff00ff) | (PrefManager.getInt((oldprofile == 1) ? R.string.keyfont_param5_1 : ((oldprofile == 2) ? R.string.keyfont_param5_2 : R.string.keyfont_param5_3)) & 0x0000ff00));
                PrefManager.setInt(R.string.keyfont_param6_0, (PrefManager.getInt(R.string.keyfont_param6_0) & 0xffff00ff) | (PrefManager.getInt((oldprofile == 1) ? R.string.keyfont_param6_1 : ((oldprofile == 2) ? R.string.keyfont_param6_2 : R.string.keyfont_param6_3)) & 0x0000ff00));
            }
            // The words read here already include any copy just made.
            f0 = PrefManager.getInt(R.string.keyfont_param0_0);
            f1 = PrefManager.getInt(R.string.keyfont_param1_0);
            f2 = PrefManager.getInt(R.string.keyfont_param2_0);
            f3 = PrefManager.getInt(R.string.keyfont_param3_0);
            f4 = PrefManager.getInt(R.string.keyfont_param4_0);
            f5 = PrefManager.getInt(R.string.keyfont_param5_0);
            f6 = PrefManager.getInt(R.string.keyfont_param6_0);
            // Under UNIONFONT_ALL the whole interline word is copied as well, including the
            // transparency bits above bit 14.
            if ((o1_1 == ProfileManager.UNIONFONT_ALL) && (oldprofile != profile)) {
                PrefManager.setInt(R.string.keyprofile_interl_0, PrefManager.getInt((oldprofile == 1) ? R.string.keyprofile_interl_1 : ((oldprofile == 2) ? R.string.keyprofile_interl_2 : R.string.keyprofile_interl_3)));
            }
            // Three 5-bit fields: bits 0-4 go to slot 8, bits 5-9 to slot 9, bits 10-14 to slot
            // 10.
            tmp = PrefManager.getInt(R.string.keyprofile_interl_0);
            fontinter[8] = (tmp & 0x01f);
            fontinter[9] = ((tmp >> 5) & 0x01f);
            fontinter[10] = ((tmp >> 10) & 0x01f);
            // bits 15+ select the text alpha mask
            text_transparent = 0xffffffff;
            // tmp >> 15 picks the alpha: 1, 2 and 3 give 0xe5, 0xcc and 0xb3, while 0 or anything
            // larger keeps 0xff. E.g. 0x10000 >> 15 = 2, so 0xcc.
            switch (tmp >> 15) {
            case 1:
                text_transparent = 0xe5ffffff;
                break;
            case 2:
                text_transparent = 0xccffffff;
                break;
            case 3:
                text_transparent = 0xb3ffffff;
                break;
            }

            // Any mode outside the listed skins becomes SKIN_NONE, so reload_skin sees only values
            // it handles.
            tmp = PrefManager.getInt(R.string.keyprofile_picturemode0);
            switch (tmp) {
            case ProfileManager.SKIN_DEFAULT_9PNG_BLACK:
            case ProfileManager.SKIN_DEFAULT_9PNG_WHITE:
            case ProfileManager.SKIN_DEFAULT_MOZAIC_BLACK:
            case ProfileManager.SKIN_DEFAULT_MOZAIC_WHITE:
            case ProfileManager.SKIN_CUSTOM:
                o1_4 = tmp;
                break;
            default:
                o1_4 = ProfileManager.SKIN_NONE;
                break;
            }

            // A null key gives the placeholder "None"; otherwise the name is joined to
            // keymain_catalog and a fixed subfolder without adding a separator, so keymain_catalog
            // has to end with one.
            ProfileManager.skinName = PrefManager.getString(R.string.keyprofile_skin0);
            if (ProfileManager.skinName == null) {
                ProfileManager.skinName = "None";
            } else {
                ProfileManager.skinName = PrefManager.getString(R.string.keymain_catalog) + "AlReader/" + ProfileManager.skinName;
            }


            // Per-profile scalars are read directly; two_pages may still be 2 here and is resolved
            // after the switch.
            ProfileManager.clock_under_text = PrefManager.getBool(R.string.keyprofile_clock0);
            ProfileManager.two_pages = PrefManager.getInt(R.string.keyprofile_twocolumn0);
            ProfileManager.use_cleartype = PrefManager.getBool(R.string.keyfont_antial_0);
            ProfileManager.first_letter = PrefManager.getInt(R.string.keyprofile_firstletter_0);
            ProfileManager.is_transpimage = PrefManager.getBool(R.string.keyprofile_transpimage_0);
            // Brightness is copied from the old profile only when o1_0 is set, then read back into
            // the cache.
            if (o1_0 != 0) if (oldprofile != profile) {
                PrefManager.setInt(R.string.keyprofile_brightness00, PrefManager.getInt((oldprofile == 1) ? R.string.keyprofile_brightness10 : ((oldprofile == 2) ? R.string.keyprofile_brightness20 : R.string.keyprofile_brightness30)));
            }
            ProfileManager.brightness = PrefManager.getInt(R.string.keyprofile_brightness00);
            // Profile 0 uses the lowest byte of the shared gamma word.
            ProfileManager.gamma = PrefManager.getInt(R.string.keyoptuser_gamma) & 0xff;
            break;
        // Profile 1 follows the same steps with the _1 keys; its font-name check compares
        // oldprofile with 1, the same test as oldprofile != profile here.
        case 1:
        	ProfileManager.colors[ProfileManager.COLOR_BG] = 0xff000000 + PrefManager.getInt(R.string.keycolor_01_1);
            ProfileManager.colors[ProfileManager.COLOR_TEXT] = 0xff000000 + PrefManager.getInt(R.string.keycolor_00_1);
            ProfileManager.colors[ProfileManager.COLOR_TITLE] = 0xff000000 + PrefManager.getInt(R.string.keycolor_02_1);
            ProfileManager.colors[ProfileManager.COLOR_LINK] = 0xff000000 + PrefManager.getInt(R.string.keycolor_03_1);
            ProfileManager.colors[ProfileManager.COLOR_BOLD] = 0xff000000 + PrefManager.getInt(R.string.keycolor_04_1);
            ProfileManager.colors[ProfileManager.COLOR_ITALIC] = 0xff000000 + PrefManager.getInt(R.string.keycolor_05_1);
            ProfileManager.colors[ProfileManager.COLOR_BOLDITALIC] = 0xff000000 + PrefManager.getInt(R.string.keycolor_06_1);
            ProfileManager.colors[ProfileManager.COLOR_STATUSTEXT] = 0xff000000 + PrefManager.getInt(R.string.keycolor_07_1);
            ProfileManager.colors[ProfileManager.COLOR_PROGRESSLINE] = 0xff000000 + PrefManager.getInt(R.string.keycolor_08_1);
            ProfileManager.colors[ProfileManager.COLOR_MARK] = (0x60000000 + PrefManager.getInt(R.string.keycolor_09_1));
            ProfileManager.colors[ProfileManager.COLOR_SELECT] = (0x60000000 + PrefManager.getInt(R.string.keycolor_0a_1));
            ProfileManager.colors[ProfileManager.COLOR_ASLINE] = 0xff000000 + PrefManager.getInt(R.string.keycolor_0b_1);
            ProfileManager.colors[ProfileManager.COLOR_PROGRESSBATTERY] = 0xff000000 + PrefManager.getInt(R.string.keycolor_0c_1);
            ProfileManager.colors[ProfileManager.COLOR_CLOCK] = 0xff000000 + PrefManager.getInt(R.string.keycolor_0d_1);
            ProfileManager.colors[ProfileManager.COLOR_CUSTOM1] = 0xff000000 + PrefManager.getInt(R.string.keycolor_0e_1);
            ProfileManager.colors[ProfileManager.COLOR_CUSTOM2] = 0xff000000 + PrefManager.getInt(R.string.keycolor_0f_1);
            ProfileManager.colors[ProfileManager.COLOR_CUSTOM3] = 0xff000000 + PrefManager.getInt(R.string.keycolor_10_1);
            ProfileManager.colors[ProfileManager.COLOR_CUSTOM4] = 0xff000000 + PrefManager.getInt(R.string.keycolor_11_1);
            ProfileManager.colors[ProfileManager.COLOR_CUSTOM5] = 0xff000000 + PrefManager.getInt(R.string.keycolor_12_1);
            ProfileManager.colors[ProfileManager.COLOR_SHADOW] = 0xff000000 + PrefManager.getInt(R.string.keycolor_13_1);
            ProfileManager.colors[ProfileManager.COLOR_CODE] = 0xff000000 + PrefManager.getInt(R.string.keycolor_14_1);
            ProfileManager.colors[ProfileManager.COLOR_CUSTOM6] = 0xff000000 + PrefManager.getInt(R.string.keycolor_15_1);
            ProfileManager.colors[ProfileManager.COLOR_CUSTOM7] = 0xff000000 + PrefManager.getInt(R.string.keycolor_16_1);

            if (o1_2 != 0) if (oldprofile != profile) {
                PrefManager.setInt(R.string.keyprofilemarg_top1, PrefManager.getInt((oldprofile == 0) ? R.string.keyprofilemarg_top0 : ((oldprofile == 2) ? R.string.keyprofilemarg_top2 : R.string.keyprofilemarg_top3)));
                PrefManager.setInt(R.string.keyprofilemarg_left1, PrefManager.getInt((oldprofile == 0) ? R.string.keyprofilemarg_left0 : ((oldprofile == 2) ? R.string.keyprofilemarg_left2 : R.string.keyprofilemarg_left3)));
                PrefManager.setInt(R.string.keyprofilemarg_right1, PrefManager.getInt((oldprofile == 0) ? R.string.keyprofilemarg_right0 : ((oldprofile == 2) ? R.string.keyprofilemarg_right2 : R.string.keyprofilemarg_right3)));
                PrefManager.setInt(R.string.keyprofilemarg_bottom1, PrefManager.getInt((oldprofile == 0) ? R.string.keyprofilemarg_bottom0 : ((oldprofile == 2) ? R.string.keyprofilemarg_bottom2 : R.string.keyprofilemarg_bottom3)));
            }

            marg[ProfileManager.MARG_TOP] = PrefManager.getInt(R.string.keyprofilemarg_top1);
            marg[ProfileManager.MARG_LEFT] = PrefManager.getInt(R.string.keyprofilemarg_left1);
            marg[ProfileManager.MARG_RIGHT] = PrefManager.getInt(R.string.keyprofilemarg_right1);
            marg[ProfileManager.MARG_BOTTOM] = PrefManager.getInt(R.string.keyprofilemarg_bottom1);

            if (o1_1 != ProfileManager.UNIONFONT_NONE) if (oldprofile != 1) {
                PrefManager.setString(R.string.keyfont_name0_1, fontname[ProfileManager.FONT_TEXT]);
                PrefManager.setString(R.string.keyfont_name1_1, fontname[ProfileManager.FONT_TITLE]);
                PrefManager.setString(R.string.keyfont_name2_1, fontname[ProfileManager.FONT_CODE]);
                PrefManager.setString(R.string.keyfont_name3_1, fontname[ProfileManager.FONT_STATUS]);
                PrefManager.setString(R.string.keyfont_name4_1, fontname[ProfileManager.FONT_FLET]);
                PrefManager.setString(R.string.keyfont_name5_1, fontname[ProfileManager.FONT_CUSTOM1]);
                PrefManager.setString(R.string.keyfont_name6_1, fontname[ProfileManager.FONT_CUSTOM2]);
            }
            fontname[ProfileManager.FONT_TEXT] = PrefManager.getString(R.string.keyfont_name0_1);
            fontname[ProfileManager.FONT_TITLE] = PrefManager.getString(R.string.keyfont_name1_1);
            fontname[ProfileManager.FONT_CODE] = PrefManager.getString(R.string.keyfont_name2_1);
            fontname[ProfileManager.FONT_STATUS] = PrefManager.getString(R.string.keyfont_name3_1);
            fontname[ProfileManager.FONT_FLET] = PrefManager.getString(R.string.keyfont_name4_1);
            fontname[ProfileManager.FONT_CUSTOM1] = PrefManager.getString(R.string.keyfont_name5_1);
            fontname[ProfileManager.FONT_CUSTOM2] = PrefManager.getString(R.string.keyfont_name6_1);

            if ((o1_1 == ProfileManager.UNIONFONT_ALL) && (oldprofile != profile)) {
                PrefManager.setInt(R.string.keyfont_param0_1, PrefManager.getInt((oldprofile == 0) ? R.string.keyfont_param0_0 : ((oldprofile == 2) ? R.string.keyfont_param0_2 : R.string.keyfont_param0_3)));
                PrefManager.setInt(R.string.keyfont_param1_1, PrefManager.getInt((oldprofile == 0) ? R.string.keyfont_param1_0 : ((oldprofile == 2) ? R.string.keyfont_param1_2 : R.string.keyfont_param1_3)));
                PrefManager.setInt(R.string.keyfont_param2_1, PrefManager.getInt((oldprofile == 0) ? R.string.keyfont_param2_0 : ((oldprofile == 2) ? R.string.keyfont_param2_2 : R.string.keyfont_param2_3)));
                PrefManager.setInt(R.string.keyfont_param3_1, PrefManager.getInt((oldprofile == 0) ? R.string.keyfont_param3_0 : ((oldprofile == 2) ? R.string.keyfont_param3_2 : R.string.keyfont_param3_3)));
                PrefManager.setInt(R.string.keyfont_param4_1, PrefManager.getInt((oldprofile == 0) ? R.string.keyfont_param4_0 : ((oldprofile == 2) ? R.string.keyfont_param4_2 : R.string.keyfont_param4_3)));
                PrefManager.setInt(R.string.keyfont_param5_1, PrefManager.getInt((oldprofile == 0) ? R.string.keyfont_param5_0 : ((oldprofile == 2) ? R.string.keyfont_param5_2 : R.string.keyfont_param5_3)));
                PrefManager.setInt(R.string.keyfont_param6_1, PrefManager.getInt((oldprofile == 0) ? R.string.keyfont_param6_0 : ((oldprofile == 2) ? R.string.keyfont_param6_2 : R.string.keyfont_param6_3)));
            } else if ((o1_1 == ProfileManager.UNIONFONT_SIZE) && (oldprofile != profile)) {
                PrefManager.setInt(R.string.keyfont_param0_1, (PrefManager.getInt(R.string.keyfont_param0_1) & 0xffff00ff) | (PrefManager.getInt((oldprofile == 0) ? R.string.keyfont_param0_0 : ((oldprofile == 2) ? R.string.keyfont_param0_2 : R.string.keyfont_param0_3)) & 0x0000ff00));
                PrefManager.setInt(R.string.keyfont_param1_1, (PrefManager.getInt(R.string.keyfont_param1_1) & 0xffff00ff) | (PrefManager.getInt((oldprofile == 0) ? R.string.keyfont_param1_0 : ((oldprofile == 2) ? R.string.keyfont_param1_2 : R.string.keyfont_param1_3)) & 0x0000ff00));
                PrefManager.setInt(R.string.keyfont_param2_1, (PrefManager.getInt(R.string.keyfont_param2_1) & 0xffff00ff) | (PrefManager.getInt((oldprofile == 0) ? R.string.keyfont_param2_0 : ((oldprofile == 2) ? R.string.keyfont_param2_2 : R.string.keyfont_param2_3)) & 0x0000ff00));
                PrefManager.setInt(R.string.keyfont_param3_1, (PrefManager.getInt(R.string.keyfont_param3_1) & 0xffff00ff) | (PrefManager.getInt((oldprofile == 0) ? R.string.keyfont_param3_0 : ((oldprofile == 2) ? R.string.keyfont_param3_2 : R.string.keyfont_param3_3)) & 0x0000ff00));
                PrefManager.setInt(R.string.keyfont_param4_1, (PrefManager.getInt(R.string.keyfont_param4_1) & 0xffff00ff) | (PrefManager.getInt((oldprofile == 0) ? R.string.keyfont_param4_0 : ((oldprofile == 2) ? R.string.keyfont_param4_2 : R.string.keyfont_param4_3)) & 0x0000ff00));
                PrefManager.setInt(R.string.keyfont_param5_1, (PrefManager.getInt(R.string.keyfont_param5_1) & 0xffff00ff) | (PrefManager.getInt((oldprofile == 0) ? R.string.keyfont_param5_0 : ((oldprofile == 2) ? R.string.keyfont_param5_2 : R.string.keyfont_param5_3)) & 0x0000ff00));
                PrefManager.setInt(R.string.keyfont_param6_1, (PrefManager.getInt(R.string.keyfont_param6_1) & 0xffff00ff) | (PrefManager.getInt((oldprofile == 0) ? R.string.keyfont_param6_0 : ((oldprofile == 2) ? R.string.keyfont_param6_2 : R.string.keyfont_param6_3)) & 0x0000ff00));
            }
            f0 = PrefManager.getInt(R.string.keyfont_param0_1);
            f1 = PrefManager.getInt(R.string.keyfont_param1_1);
            f2 = PrefManager.getInt(R.string.keyfont_param2_1);
            f3 = PrefManager.getInt(R.string.keyfont_param3_1);
            f4 = PrefManager.getInt(R.string.keyfont_param4_1);
            f5 = PrefManager.getInt(R.string.keyfont_param5_1);
            f6 = PrefManager.getInt(R.string.keyfont_param6_1);
            if ((o1_1 == ProfileManager.UNIONFONT_ALL) && (oldprofile != profile)) {
                PrefManager.setInt(R.string.keyprofile_interl_1, PrefManager.getInt((oldprofile == 0) ? R.string.keyprofile_interl_0 : ((oldprofile == 2) ? R.string.keyprofile_interl_2 : R.string.keyprofile_interl_3)));
            }
            tmp = PrefManager.getInt(R.string.keyprofile_interl_1);
            fontinter[8] = (tmp & 0x01f);
            fontinter[9] = ((tmp >> 5) & 0x01f);
            fontinter[10] = ((tmp >> 10) & 0x01f);

            text_transparent = 0xffffffff;
            switch (tmp >> 15) {
            case 1:
                text_transparent = 0xe5ffffff;
                break;
            case 2:
                text_transparent = 0xccffffff;
                break;
            case 3:
                text_transparent = 0xb3ffffff;
                break;
            }

            tmp = PrefManager.getInt(R.string.keyprofile_picturemode1);
            switch (tmp) {
            case ProfileManager.SKIN_DEFAULT_9PNG_BLACK:
            case ProfileManager.SKIN_DEFAULT_9PNG_WHITE:
            case ProfileManager.SKIN_DEFAULT_MOZAIC_BLACK:
            case ProfileManager.SKIN_DEFAULT_MOZAIC_WHITE:
            case ProfileManager.SKIN_CUSTOM:
                o1_4 = tmp;
                break;
            default:
                o1_4 = ProfileManager.SKIN_NONE;
                break;
            }
            ProfileManager.skinName = PrefManager.getString(R.string.keyprofile_skin1);
            if (ProfileManager.skinName == null) {
                ProfileManager.skinName = "None";
            } else {
                ProfileManager.skinName = PrefManager.getString(R.string.keymain_catalog) + "AlReader/" + ProfileManager.skinName;
            }

            ProfileManager.clock_under_text = PrefManager.getBool(R.string.keyprofile_clock1);
            ProfileManager.two_pages = PrefManager.getInt(R.string.keyprofile_twocolumn1);
            ProfileManager.use_cleartype = PrefManager.getBool(R.string.keyfont_antial_1);
            ProfileManager.first_letter = PrefManager.getInt(R.string.keyprofile_firstletter_1);
            ProfileManager.is_transpimage = PrefManager.getBool(R.string.keyprofile_transpimage_1);
            if (o1_0 != 0) if (oldprofile != profile) {
                PrefManager.setInt(R.string.keyprofile_brightness10, PrefManager.getInt((oldprofile == 0) ? R.string.keyprofile_brightness00 : ((oldprofile == 2) ? R.string.keyprofile_brightness20 : R.string.keyprofile_brightness30)));
            }
            ProfileManager.brightness = PrefManager.getInt(R.string.keyprofile_brightness10);
            // Profile 1's gamma lives in bits 8-15.
            ProfileManager.gamma = (PrefManager.getInt(R.string.keyoptuser_gamma) >> 8) & 0xff;
            break;
        // Profile 2 follows the same steps with the _2 keys and gamma bits 16-23.
        case 2:
            colors[ProfileManager.COLOR_BG] = 0xff000000 + PrefManager.getInt(R.string.keycolor_01_2);
            colors[ProfileManager.COLOR_TEXT] = 0xff000000 + PrefManager.getInt(R.string.keycolor_00_2);
            colors[ProfileManager.COLOR_TITLE] = 0xff000000 + PrefManager.getInt(R.string.keycolor_02_2);
            colors[ProfileManager.COLOR_LINK] = 0xff000000 + PrefManager.getInt(R.string.keycolor_03_2);
            colors[ProfileManager.COLOR_BOLD] = 0xff000000 + PrefManager.getInt(R.string.keycolor_04_2);
            colors[ProfileManager.COLOR_ITALIC] = 0xff000000 + PrefManager.getInt(R.string.keycolor_05_2);
            colors[ProfileManager.COLOR_BOLDITALIC] = 0xff000000 + PrefManager.getInt(R.string.keycolor_06_2);
            colors[ProfileManager.COLOR_STATUSTEXT] = 0xff000000 + PrefManager.getInt(R.string.keycolor_07_2);
            colors[ProfileManager.COLOR_PROGRESSLINE] = 0xff000000 + PrefManager.getInt(R.string.keycolor_08_2);
            colors[ProfileManager.COLOR_MARK] = (0x60000000 + PrefManager.getInt(R.string.keycolor_09_2));
            colors[ProfileManager.COLOR_SELECT] = (0x60000000 + PrefManager.getInt(R.string.keycolor_0a_2));
            colors[ProfileManager.COLOR_ASLINE] = 0xff000000 + PrefManager.getInt(R.string.keycolor_0b_2);
            colors[ProfileManager.COLOR_PROGRESSBATTERY] = 0xff000000 + PrefManager.getInt(R.string.keycolor_0c_2);
            colors[ProfileManager.COLOR_CLOCK] = 0xff000000 + PrefManager.getInt(R.string.keycolor_0d_2);
            colors[ProfileManager.COLOR_CUSTOM1] = 0xff000000 + PrefManager.getInt(R.string.keycolor_0e_2);
            colors[ProfileManager.COLOR_CUSTOM2] = 0xff000000 + PrefManager.getInt(R.string.keycolor_0f_2);
            colors[ProfileManager.COLOR_CUSTOM3] = 0xff000000 + PrefManager.getInt(R.string.keycolor_10_2);
            colors[ProfileManager.COLOR_CUSTOM4] = 0xff000000 + PrefManager.getInt(R.string.keycolor_11_2);
            colors[ProfileManager.COLOR_CUSTOM5] = 0xff000000 + PrefManager.getInt(R.string.keycolor_12_2);
            colors[ProfileManager.COLOR_SHADOW] = 0xff000000 + PrefManager.getInt(R.string.keycolor_13_2);
            colors[ProfileManager.COLOR_CODE] = 0xff000000 + PrefManager.getInt(R.string.keycolor_14_2);
            colors[ProfileManager.COLOR_CUSTOM6] = 0xff000000 + PrefManager.getInt(R.string.keycolor_15_2);
            colors[ProfileManager.COLOR_CUSTOM7] = 0xff000000 + PrefManager.getInt(R.string.keycolor_16_2);

            if (o1_2 != 0) if (oldprofile != profile) {
                PrefManager.setInt(R.string.keyprofilemarg_top2, PrefManager.getInt((oldprofile == 0) ? R.string.keyprofilemarg_top0 : ((oldprofile == 1) ? R.string.keyprofilemarg_top1 : R.string.keyprofilemarg_top3)));
                PrefManager.setInt(R.string.keyprofilemarg_left2, PrefManager.getInt((oldprofile == 0) ? R.string.keyprofilemarg_left0 : ((oldprofile == 1) ? R.string.keyprofilemarg_left1 : R.string.keyprofilemarg_left3)));
                PrefManager.setInt(R.string.keyprofilemarg_right2, PrefManager.getInt((oldprofile == 0) ? R.string.keyprofilemarg_right0 : ((oldprofile == 1) ? R.string.keyprofilemarg_right1 : R.string.keyprofilemarg_right3)));
                PrefManager.setInt(R.string.keyprofilemarg_bottom2, PrefManager.getInt((oldprofile == 0) ? R.string.keyprofilemarg_bottom0 : ((oldprofile == 1) ? R.string.keyprofilemarg_bottom1 : R.string.keyprofilemarg_bottom3)));
            }

            marg[ProfileManager.MARG_TOP] = PrefManager.getInt(R.string.keyprofilemarg_top2);
            marg[ProfileManager.MARG_LEFT] = PrefManager.getInt(R.string.keyprofilemarg_left2);
            marg[ProfileManager.MARG_RIGHT] = PrefManager.getInt(R.string.keyprofilemarg_right2);
            marg[ProfileManager.MARG_BOTTOM] = PrefManager.getInt(R.string.keyprofilemarg_bottom2);

            if (o1_1 != ProfileManager.UNIONFONT_NONE) if (oldprofile != 2) {
                PrefManager.setString(R.string.keyfont_name0_2, fontname[ProfileManager.FONT_TEXT]);
                PrefManager.setString(R.string.keyfont_name1_2, fontname[ProfileManager.FONT_TITLE]);
                PrefManager.setString(R.string.keyfont_name2_2, fontname[ProfileManager.FONT_CODE]);
                PrefManager.setString(R.string.keyfont_name3_2, fontname[ProfileManager.FONT_STATUS]);
                PrefManager.setString(R.string.keyfont_name4_2, fontname[ProfileManager.FONT_FLET]);
                PrefManager.setString(R.string.keyfont_name5_2, fontname[ProfileManager.FONT_CUSTOM1]);
                PrefManager.setString(R.string.keyfont_name6_2, fontname[ProfileManager.FONT_CUSTOM2]);
            }
            fontname[ProfileManager.FONT_TEXT] = PrefManager.getString(R.string.keyfont_name0_2);
            fontname[ProfileManager.FONT_TITLE] = PrefManager.getString(R.string.keyfont_name1_2);
            fontname[ProfileManager.FONT_CODE] = PrefManager.getString(R.string.keyfont_name2_2);
            fontname[ProfileManager.FONT_STATUS] = PrefManager.getString(R.string.keyfont_name3_2);
            fontname[ProfileManager.FONT_FLET] = PrefManager.getString(R.string.keyfont_name4_2);
            fontname[ProfileManager.FONT_CUSTOM1] = PrefManager.getString(R.string.keyfont_name5_2);
            fontname[ProfileManager.FONT_CUSTOM2] = PrefManager.getString(R.string.keyfont_name6_2);

            if ((o1_1 == ProfileManager.UNIONFONT_ALL) && (oldprofile != profile)) {
                PrefManager.setInt(R.string.keyfont_param0_2, PrefManager.getInt((oldprofile == 0) ? R.string.keyfont_param0_0 : ((oldprofile == 1) ? R.string.keyfont_param0_1 : R.string.keyfont_param0_3)));
                PrefManager.setInt(R.string.keyfont_param1_2, PrefManager.getInt((oldprofile == 0) ? R.string.keyfont_param1_0 : ((oldprofile == 1) ? R.string.keyfont_param1_1 : R.string.keyfont_param1_3)));
                PrefManager.setInt(R.string.keyfont_param2_2, PrefManager.getInt((oldprofile == 0) ? R.string.keyfont_param2_0 : ((oldprofile == 1) ? R.string.keyfont_param2_1 : R.string.keyfont_param2_3)));
                PrefManager.setInt(R.string.keyfont_param3_2, PrefManager.getInt((oldprofile == 0) ? R.string.keyfont_param3_0 : ((oldprofile == 1) ? R.string.keyfont_param3_1 : R.string.keyfont_param3_3)));
                PrefManager.setInt(R.string.keyfont_param4_2, PrefManager.getInt((oldprofile == 0) ? R.string.keyfont_param4_0 : ((oldprofile == 1) ? R.string.keyfont_param4_1 : R.string.keyfont_param4_3)));
                PrefManager.setInt(R.string.keyfont_param5_2, PrefManager.getInt((oldprofile == 0) ? R.string.keyfont_param5_0 : ((oldprofile == 1) ? R.string.keyfont_param5_1 : R.string.keyfont_param5_3)));
                PrefManager.setInt(R.string.keyfont_param6_2, PrefManager.getInt((oldprofile == 0) ? R.string.keyfont_param6_0 : ((oldprofile == 1) ? R.string.keyfont_param6_1 : R.string.keyfont_param6_3)));
            } else if ((o1_1 == ProfileManager.UNIONFONT_SIZE) && (oldprofile != profile)) {
                PrefManager.setInt(R.string.keyfont_param0_2, (PrefManager.getInt(R.string.keyfont_param0_2) & 0xffff00ff) | (PrefManager.getInt((oldprofile == 0) ? R.string.keyfont_param0_0 : ((oldprofile == 1) ? R.string.keyfont_param0_1 : R.string.keyfont_param0_3)) & 0x0000ff00));
                PrefManager.setInt(R.string.keyfont_param1_2, (PrefManager.getInt(R.string.keyfont_param1_2) & 0xffff00ff) | (PrefManager.getInt((oldprofile == 0) ? R.string.keyfont_param1_0 : ((oldprofile == 1) ? R.string.keyfont_param1_1 : R.string.keyfont_param1_3)) & 0x0000ff00));
                PrefManager.setInt(R.string.keyfont_param2_2, (PrefManager.getInt(R.string.keyfont_param2_2) & 0xffff00ff) | (PrefManager.getInt((oldprofile == 0) ? R.string.keyfont_param2_0 : ((oldprofile == 1) ? R.string.keyfont_param2_1 : R.string.keyfont_param2_3)) & 0x0000ff00));
                PrefManager.setInt(R.string.keyfont_param3_2, (PrefManager.getInt(R.string.keyfont_param3_2) & 0xffff00ff) | (PrefManager.getInt((oldprofile == 0) ? R.string.keyfont_param3_0 : ((oldprofile == 1) ? R.string.keyfont_param3_1 : R.string.keyfont_param3_3)) & 0x0000ff00));
                PrefManager.setInt(R.string.keyfont_param4_2, (PrefManager.getInt(R.string.keyfont_param4_2) & 0xffff00ff) | (PrefManager.getInt((oldprofile == 0) ? R.string.keyfont_param4_0 : ((oldprofile == 1) ? R.string.keyfont_param4_1 : R.string.keyfont_param4_3)) & 0x0000ff00));
                PrefManager.setInt(R.string.keyfont_param5_2, (PrefManager.getInt(R.string.keyfont_param5_2) & 0xffff00ff) | (PrefManager.getInt((oldprofile == 0) ? R.string.keyfont_param5_0 : ((oldprofile == 1) ? R.string.keyfont_param5_1 : R.string.keyfont_param5_3)) & 0x0000ff00));
                PrefManager.setInt(R.string.keyfont_param6_2, (PrefManager.getInt(R.string.keyfont_param6_2) & 0xffff00ff) | (PrefManager.getInt((oldprofile == 0) ? R.string.keyfont_param6_0 : ((oldprofile == 1) ? R.string.keyfont_param6_1 : R.string.keyfont_param6_3)) & 0x0000ff00));
            }
            f0 = PrefManager.getInt(R.string.keyfont_param0_2);
            f1 = PrefManager.getInt(R.string.keyfont_param1_2);
            f2 = PrefManager.getInt(R.string.keyfont_param2_2);
            f3 = PrefManager.getInt(R.string.keyfont_param3_2);
            f4 = PrefManager.getInt(R.string.keyfont_param4_2);
            f5 = PrefManager.getInt(R.string.keyfont_param5_2);
            f6 = PrefManager.getInt(R.string.keyfont_param6_2);
            if ((o1_1 == ProfileManager.UNIONFONT_ALL) && (oldprofile != profile)) {
                PrefManager.setInt(R.string.keyprofile_interl_2, PrefManager.getInt((oldprofile == 0) ? R.string.keyprofile_interl_0 : ((oldprofile == 1) ? R.string.keyprofile_interl_1 : R.string.keyprofile_interl_3)));
            }
            tmp = PrefManager.getInt(R.string.keyprofile_interl_2);
            fontinter[8] = (tmp & 0x01f);
            fontinter[9] = ((tmp >> 5) & 0x01f);
            fontinter[10] = ((tmp >> 10) & 0x01f);

            text_transparent = 0xffffffff;
            switch (tmp >> 15) {
            case 1:
                text_transparent = 0xe5ffffff;
                break;
            case 2:
                text_transparent = 0xccffffff;
                break;
            case 3:
                text_transparent = 0xb3ffffff;
                break;
            }

            tmp = PrefManager.getInt(R.string.keyprofile_picturemode2);
            switch (tmp) {
            case ProfileManager.SKIN_DEFAULT_9PNG_BLACK:
            case ProfileManager.SKIN_DEFAULT_9PNG_WHITE:
            case ProfileManager.SKIN_DEFAULT_MOZAIC_BLACK:
            case ProfileManager.SKIN_DEFAULT_MOZAIC_WHITE:
            case ProfileManager.SKIN_CUSTOM:
                o1_4 = tmp;
                break;
            default:
                o1_4 = ProfileManager.SKIN_NONE;
                break;
            }
            ProfileManager.skinName = PrefManager.getString(R.string.keyprofile_skin2);
            if (ProfileManager.skinName == null) {
                ProfileManager.skinName = "None";
            } else {
                ProfileManager.skinName = PrefManager.getString(R.string.keymain_catalog) + "AlReader/" + ProfileManager.skinName;
            }

            ProfileManager.clock_under_text = PrefManager.getBool(R.string.keyprofile_clock2);
            ProfileManager.two_pages = PrefManager.getInt(R.string.keyprofile_twocolumn2);
            ProfileManager.use_cleartype = PrefManager.getBool(R.string.keyfont_antial_2);
            ProfileManager.first_letter = PrefManager.getInt(R.string.keyprofile_firstletter_2);
            ProfileManager.is_transpimage = PrefManager.getBool(R.string.keyprofile_transpimage_2);
            if (o1_0 != 0) if (oldprofile != profile) {
                PrefManager.setInt(R.string.keyprofile_brightness20, PrefManager.getInt((oldprofile == 0) ? R.string.keyprofile_brightness00 : ((oldprofile == 1) ? R.string.keyprofile_brightness10 : R.string.keyprofile_brightness30)));
            }
            ProfileManager.brightness = PrefManager.getInt(R.string.keyprofile_brightness20);
            ProfileManager.gamma = (PrefManager.getInt(R.string.keyoptuser_gamma) >> 16) & 0xff;
            break;
        // Profile 3 follows the same steps with the _3 keys and gamma bits 24-31.
        case 3:
            colors[ProfileManager.COLOR_BG] = 0xff000000 + PrefManager.getInt(R.string.keycolor_01_3);
            colors[ProfileManager.COLOR_TEXT] = 0xff000000 + PrefManager.getInt(R.string.keycolor_00_3);
            colors[ProfileManager.COLOR_TITLE] = 0xff000000 + PrefManager.getInt(R.string.keycolor_02_3);
            colors[ProfileManager.COLOR_LINK] = 0xff000000 + PrefManager.getInt(R.string.keycolor_03_3);
            colors[ProfileManager.COLOR_BOLD] = 0xff000000 + PrefManager.getInt(R.string.keycolor_04_3);
            colors[ProfileManager.COLOR_ITALIC] = 0xff000000 + PrefManager.getInt(R.string.keycolor_05_3);
            colors[ProfileManager.COLOR_BOLDITALIC] = 0xff000000 + PrefManager.getInt(R.string.keycolor_06_3);
            colors[ProfileManager.COLOR_STATUSTEXT] = 0xff000000 + PrefManager.getInt(R.string.keycolor_07_3);
            colors[ProfileManager.COLOR_PROGRESSLINE] = 0xff000000 + PrefManager.getInt(R.string.keycolor_08_3);
            colors[ProfileManager.COLOR_MARK] = (0x60000000 + PrefManager.getInt(R.string.keycolor_09_3));
            colors[ProfileManager.COLOR_SELECT] = (0x60000000 + PrefManager.getInt(R.string.keycolor_0a_3));
            colors[ProfileManager.COLOR_ASLINE] = 0xff000000 + PrefManager.getInt(R.string.keycolor_0b_3);
            colors[ProfileManager.COLOR_PROGRESSBATTERY] = 0xff000000 + PrefManager.getInt(R.string.keycolor_0c_3);
            colors[ProfileManager.COLOR_CLOCK] = 0xff000000 + PrefManager.getInt(R.string.keycolor_0d_3);
            colors[ProfileManager.COLOR_CUSTOM1] = 0xff000000 + PrefManager.getInt(R.string.keycolor_0e_3);
            colors[ProfileManager.COLOR_CUSTOM2] = 0xff000000 + PrefManager.getInt(R.string.keycolor_0f_3);
            colors[ProfileManager.COLOR_CUSTOM3] = 0xff000000 + PrefManager.getInt(R.string.keycolor_10_3);
            colors[ProfileManager.COLOR_CUSTOM4] = 0xff000000 + PrefManager.getInt(R.string.keycolor_11_3);
            colors[ProfileManager.COLOR_CUSTOM5] = 0xff000000 + PrefManager.getInt(R.string.keycolor_12_3);
            colors[ProfileManager.COLOR_SHADOW] = 0xff000000 + PrefManager.getInt(R.string.keycolor_13_3);
            colors[ProfileManager.COLOR_CODE] = 0xff000000 + PrefManager.getInt(R.string.keycolor_14_3);
            colors[ProfileManager.COLOR_CUSTOM6] = 0xff000000 + PrefManager.getInt(R.string.keycolor_15_3);
            colors[ProfileManager.COLOR_CUSTOM7] = 0xff000000 + PrefManager.getInt(R.string.keycolor_16_3);

            if (o1_2 != 0) if (oldprofile != profile) {
                PrefManager.setInt(R.string.keyprofilemarg_top3, PrefManager.getInt((oldprofile == 0) ? R.string.keyprofilemarg_top0 : ((oldprofile == 1) ? R.string.keyprofilemarg_top1 : R.string.keyprofilemarg_top2)));
                PrefManager.setInt(R.string.keyprofilemarg_left3, PrefManager.getInt((oldprofile == 0) ? R.string.keyprofilemarg_left0 : ((oldprofile == 1) ? R.string.keyprofilemarg_left1 : R.string.keyprofilemarg_left2)));
                PrefManager.setInt(R.string.keyprofilemarg_right3, PrefManager.getInt((oldprofile == 0) ? R.string.keyprofilemarg_right0 : ((oldprofile == 1) ? R.string.keyprofilemarg_right1 : R.string.keyprofilemarg_right2)));
                PrefManager.setInt(R.string.keyprofilemarg_bottom3, PrefManager.getInt((oldprofile == 0) ? R.string.keyprofilemarg_bottom0 : ((oldprofile == 1) ? R.string.keyprofilemarg_bottom1 : R.string.keyprofilemarg_bottom2)));
            }

            marg[ProfileManager.MARG_TOP] = PrefManager.getInt(R.string.keyprofilemarg_top3);
            marg[ProfileManager.MARG_LEFT] = PrefManager.getInt(R.string.keyprofilemarg_left3);
            marg[ProfileManager.MARG_RIGHT] = PrefManager.getInt(R.string.keyprofilemarg_right3);
            marg[ProfileManager.MARG_BOTTOM] = PrefManager.getInt(R.string.keyprofilemarg_bottom3);

            if (o1_1 != ProfileManager.UNIONFONT_NONE) if (oldprofile != 3) {
                PrefManager.setString(R.string.keyfont_name0_3, fontname[ProfileManager.FONT_TEXT]);
                PrefManager.setString(R.string.keyfont_name1_3, fontname[ProfileManager.FONT_TITLE]);
                PrefManager.setString(R.string.keyfont_name2_3, fontname[ProfileManager.FONT_CODE]);
                PrefManager.setString(R.string.keyfont_name3_3, fontname[ProfileManager.FONT_STATUS]);
                PrefManager.setString(R.string.keyfont_name4_3, fontname[ProfileManager.FONT_FLET]);
                PrefManager.setString(R.string.keyfont_name5_3, fontname[ProfileManager.FONT_CUSTOM1]);
                PrefManager.setString(R.string.keyfont_name6_3, fontname[ProfileManager.FONT_CUSTOM2]);
            }
            fontname[ProfileManager.FONT_TEXT] = PrefManager.getString(R.string.keyfont_name0_3);
            fontname[ProfileManager.FONT_TITLE] = PrefManager.getString(R.string.keyfont_name1_3);
            fontname[ProfileManager.FONT_CODE] = PrefManager.getString(R.string.keyfont_name2_3);
            fontname[ProfileManager.FONT_STATUS] = PrefManager.getString(R.string.keyfont_name3_3);
            fontname[ProfileManager.FONT_FLET] = PrefManager.getString(R.string.keyfont_name4_3);
            fontname[ProfileManager.FONT_CUSTOM1] = PrefManager.getString(R.string.keyfont_name5_3);
            fontname[ProfileManager.FONT_CUSTOM2] = PrefManager.getString(R.string.keyfont_name6_3);

            if ((o1_1 == ProfileManager.UNIONFONT_ALL) && (oldprofile != profile)) {
                PrefManager.setInt(R.string.keyfont_param0_3, PrefManager.getInt((oldprofile == 0) ? R.string.keyfont_param0_0 : ((oldprofile == 1) ? R.string.keyfont_param0_1 : R.string.keyfont_param0_2)));
                PrefManager.setInt(R.string.keyfont_param1_3, PrefManager.getInt((oldprofile == 0) ? R.string.keyfont_param1_0 : ((oldprofile == 1) ? R.string.keyfont_param1_1 : R.string.keyfont_param1_2)));
                PrefManager.setInt(R.string.keyfont_param2_3, PrefManager.getInt((oldprofile == 0) ? R.string.keyfont_param2_0 : ((oldprofile == 1) ? R.string.keyfont_param2_1 : R.string.keyfont_param2_2)));
                PrefManager.setInt(R.string.keyfont_param3_3, PrefManager.getInt((oldprofile == 0) ? R.string.keyfont_param3_0 : ((oldprofile == 1) ? R.string.keyfont_param3_1 : R.string.keyfont_param3_2)));
                PrefManager.setInt(R.string.keyfont_param4_3, PrefManager.getInt((oldprofile == 0) ? R.string.keyfont_param4_0 : ((oldprofile == 1) ? R.string.keyfont_param4_1 : R.string.keyfont_param4_2)));
                PrefManager.setInt(R.string.keyfont_param5_3, PrefManager.getInt((oldprofile == 0) ? R.string.keyfont_param5_0 : ((oldprofile == 1) ? R.string.keyfont_param5_1 : R.string.keyfont_param5_2)));
                PrefManager.setInt(R.string.keyfont_param6_3, PrefManager.getInt((oldprofile == 0) ? R.string.keyfont_param6_0 : ((oldprofile == 1) ? R.string.keyfont_param6_1 : R.string.keyfont_param6_2)));
            } else if ((o1_1 == ProfileManager.UNIONFONT_SIZE) && (oldprofile != profile)) {
                PrefManager.setInt(R.string.keyfont_param0_3, (PrefManager.getInt(R.string.keyfont_param0_3) & 0xffff00ff) | (PrefManager.getInt((oldprofile == 0) ? R.string.keyfont_param0_0 : ((oldprofile == 1) ? R.string.keyfont_param0_1 : R.string.keyfont_param0_2)) & 0x0000ff00));
                PrefManager.setInt(R.string.keyfont_param1_3, (PrefManager.getInt(R.string.keyfont_param1_3) & 0xffff00ff) | (PrefManager.getInt((oldprofile == 0) ? R.string.keyfont_param1_0 : ((oldprofile == 1) ? R.string.keyfont_param1_1 : R.string.keyfont_param1_2)) & 0x0000ff00));
                PrefManager.setInt(R.string.keyfont_param2_3, (PrefManager.getInt(R.string.keyfont_param2_3) & 0xffff00ff) | (PrefManager.getInt((oldprofile == 0) ? R.string.keyfont_param2_0 : ((oldprofile == 1) ? R.string.keyfont_param2_1 : R.string.keyfont_param2_2)) & 0x0000ff00));
                PrefManager.setInt(R.string.keyfont_param3_3, (PrefManager.getInt(R.string.keyfont_param3_3) & 0xffff00ff) | (PrefManager.getInt((oldprofile == 0) ? R.string.keyfont_param3_0 : ((oldprofile == 1) ? R.string.keyfont_param3_1 : R.string.keyfont_param3_2)) & 0x0000ff00));
                PrefManager.setInt(R.string.keyfont_param4_3, (PrefManager.getInt(R.string.keyfont_param4_3) & 0xffff00ff) | (PrefManager.getInt((oldprofile == 0) ? R.string.keyfont_param4_0 : ((oldprofile == 1) ? R.string.keyfont_param4_1 : R.string.keyfont_param4_2)) & 0x0000ff00));
                PrefManager.setInt(R.string.keyfont_param5_3, (PrefManager.getInt(R.string.keyfont_param5_3) & 0xffff00ff) | (PrefManager.getInt((oldprofile == 0) ? R.string.keyfont_param5_0 : ((oldprofile == 1) ? R.string.keyfont_param5_1 : R.string.keyfont_param5_2)) & 0x0000ff00));
                PrefManager.setInt(R.string.keyfont_param6_3, (PrefManager.getInt(R.string.keyfont_param6_3) & 0xffff00ff) | (PrefManager.getInt((oldprofile == 0) ? R.string.keyfont_param6_0 : ((oldprofile == 1) ? R.string.keyfont_param6_1 : R.string.keyfont_param6_2)) & 0x0000ff00));
            }
            f0 = PrefManager.getInt(R.string.keyfont_param0_3);
            f1 = PrefManager.getInt(R.string.keyfont_param1_3);
            f2 = PrefManager.getInt(R.string.keyfont_param2_3);
            f3 = PrefManager.getInt(R.string.keyfont_param3_3);
            f4 = PrefManager.getInt(R.string.keyfont_param4_3);
            f5 = PrefManager.getInt(R.string.keyfont_param5_3);
            f6 = PrefManager.getInt(R.string.keyfont_param6_3);
            if ((o1_1 == ProfileManager.UNIONFONT_ALL) && (oldprofile != profile)) {
                PrefManager.setInt(R.string.keyprofile_interl_3, PrefManager.getInt((oldprofile == 0) ? R.string.keyprofile_interl_0 : ((oldprofile == 1) ? R.string.keyprofile_interl_1 : R.string.keyprofile_interl_2)));
            }
            tmp = PrefManager.getInt(R.string.keyprofile_interl_3);
            fontinter[8] = (tmp & 0x01f);
            fontinter[9] = ((tmp >> 5) & 0x01f);
            fontinter[10] = ((tmp >> 10) & 0x01f);

            text_transparent = 0xffffffff;
            switch (tmp >> 15) {
            case 1:
                text_transparent = 0xe5ffffff;
                break;
            case 2:
                text_transparent = 0xccffffff;
                break;
            case 3:
                text_transparent = 0xb3ffffff;
                break;
            }

            tmp = PrefManager.getInt(R.string.keyprofile_picturemode3);
            switch (tmp) {
            case ProfileManager.SKIN_DEFAULT_9PNG_BLACK:
            case ProfileManager.SKIN_DEFAULT_9PNG_WHITE:
            case ProfileManager.SKIN_DEFAULT_MOZAIC_BLACK:
            case ProfileManager.SKIN_DEFAULT_MOZAIC_WHITE:
            case ProfileManager.SKIN_CUSTOM:
                o1_4 = tmp;
                break;
            default:
                o1_4 = ProfileManager.SKIN_NONE;
                break;
            }
            ProfileManager.skinName = PrefManager.getString(R.string.keyprofile_skin3);
            if (ProfileManager.skinName == null) {
                ProfileManager.skinName = "None";
            } else {
                ProfileManager.skinName = PrefManager.getString(R.string.keymain_catalog) + "AlReader/" + ProfileManager.skinName;
            }

            ProfileManager.clock_under_text = PrefManager.getBool(R.string.keyprofile_clock3);
            ProfileManager.two_pages = PrefManager.getInt(R.string.keyprofile_twocolumn3);
            ProfileManager.use_cleartype = PrefManager.getBool(R.string.keyfont_antial_3);
            ProfileManager.first_letter = PrefManager.getInt(R.string.keyprofile_firstletter_3);
            ProfileManager.is_transpimage = PrefManager.getBool(R.string.keyprofile_transpimage_3);
            if (o1_0 != 0) if (oldprofile != profile) {
                PrefManager.setInt(R.string.keyprofile_brightness30, PrefManager.getInt((oldprofile == 0) ? R.string.keyprofile_brightness00 : ((oldprofile == 1) ? R.string.keyprofile_brightness10 : R.string.keyprofile_brightness20)));
            }
            ProfileManager.brightness = PrefManager.getInt(R.string.keyprofile_brightness30);
            // >> keeps the sign, so a top byte of 0x80 or more gives a negative int; the & 0xff
            // restores 0..255, e.g. 0xC8000000 gives 200.
            ProfileManager.gamma = (PrefManager.getInt(R.string.keyoptuser_gamma) >> 24) & 0xff;
            break;
        // A profile number outside 0..3 clears the font words and the skin, but colours, margins,
        // names and the other caches keep the previous profile's values.
        default:
            f0 = 0;
            f1 = 0;
            f2 = 0;
            f3 = 0;
            f4 = 0;
            f5 = 0;
            f6 = 0;

            o1_4 = ProfileManager.SKIN_NONE;
            break;
        }

        // Checks o1_4 once more before it becomes skin_flag0; each branch of the switch above
        // already yields one of the listed values.
        switch (o1_4) {
        case ProfileManager.SKIN_NONE:
        case ProfileManager.SKIN_DEFAULT_9PNG_BLACK:
        case ProfileManager.SKIN_DEFAULT_9PNG_WHITE:
        case ProfileManager.SKIN_DEFAULT_MOZAIC_BLACK:
        case ProfileManager.SKIN_DEFAULT_MOZAIC_WHITE:
        case ProfileManager.SKIN_CUSTOM:
        	ProfileManager.skin_flag0 = o1_4;
        	break;
        default:
        	ProfileManager.skin_flag0 = ProfileManager.SKIN_NONE;
        	break;
        }

        // classicFirstLetter follows bit 2 of first_letter, e.g. 5 gives true and 3 gives false.
        ProfileManager.classicFirstLetter = ((ProfileManager.first_letter & 4) != 0);
        // The value 2 follows the screen: wider than tall gives 1, otherwise 0, measured from
        // AlApp.main_metrics at this moment; reloadTwoPage repeats this later when called.
        if (ProfileManager.two_pages == 2) {
            ProfileManager.two_pages = (AlApp.main_metrics.widthPixels > AlApp.main_metrics.heightPixels ? 1 : 0);
        }

        // The white theme turns the skin off after validation and leaves the colours unchanged.
        if (PrefManager.isNeedWhiteTheme()) {
        	ProfileManager.skin_flag0 = ProfileManager.SKIN_NONE;
        }

        // E-ink replaces every named colour with black, white or gray regardless of the stored
        // keys, which stay untouched; COLOR_CLOCK becomes 0, fully transparent.
        if (PrefManager.isEink0()) {
            ProfileManager.colors[ProfileManager.COLOR_BG] = 0xffffffff;
            ProfileManager.colors[ProfileManager.COLOR_TEXT] = 0xff000000;
            ProfileManager.colors[ProfileManager.COLOR_TITLE] = 0xff000000;
            ProfileManager.colors[ProfileManager.COLOR_LINK] = 0xff000000;
            ProfileManager.colors[ProfileManager.COLOR_BOLD] = 0xff000000;
            ProfileManager.colors[ProfileManager.COLOR_ITALIC] = 0xff000000;
            ProfileManager.colors[ProfileManager.COLOR_BOLDITALIC] = 0xff000000;
            ProfileManager.colors[ProfileManager.COLOR_STATUSTEXT] = 0xff000000;
            ProfileManager.colors[ProfileManager.COLOR_PROGRESSLINE] = 0xff000000;
            ProfileManager.colors[ProfileManager.COLOR_PROGRESSBATTERY] = 0xff000000;
            ProfileManager.colors[ProfileManager.COLOR_MARK] = 0xff808080;
            ProfileManager.colors[ProfileManager.COLOR_SELECT] = 0xffa0a0a0;
            ProfileManager.colors[ProfileManager.COLOR_ASLINE] = 0xff808080;
            ProfileManager.colors[ProfileManager.COLOR_CLOCK] = 0;
            ProfileManager.colors[ProfileManager.COLOR_CUSTOM1] = 0xff000000;
            ProfileManager.colors[ProfileManager.COLOR_CUSTOM2] = 0xff000000;
            ProfileManager.colors[ProfileManager.COLOR_CUSTOM3] = 0xff000000;
            ProfileManager.colors[ProfileManager.COLOR_CUSTOM4] = 0xff000000;
            ProfileManager.colors[ProfileManager.COLOR_CUSTOM5] = 0xff000000;
            ProfileManager.colors[ProfileManager.COLOR_SHADOW] = 0xff000000;
            ProfileManager.colors[ProfileManager.COLOR_CODE] = 0xff000000;
            ProfileManager.colors[ProfileManager.COLOR_CUSTOM6] = 0xffffffff;
            ProfileManager.colors[ProfileManager.COLOR_CUSTOM7] = 0xff000000;
            
            // Profile 3 on e-ink inverts RGB while keeping alpha, e.g. 0xffffffff ^ 0x00ffffff =
            // 0xff000000, turning the background black and the text white.
            if (profile == 3) {
                ProfileManager.colors[ProfileManager.COLOR_BG] = ProfileManager.colors[ProfileManager.COLOR_BG]   ^ 0x00ffffff;
                ProfileManager.colors[ProfileManager.COLOR_TEXT] = ProfileManager.colors[ProfileManager.COLOR_TEXT]   ^ 0x00ffffff;
                ProfileManager.colors[ProfileManager.COLOR_TITLE] = ProfileManager.colors[ProfileManager.COLOR_TITLE]  ^ 0x00ffffff;
                ProfileManager.colors[ProfileManager.COLOR_LINK] = ProfileManager.colors[ProfileManager.COLOR_LINK]   ^ 0x00ffffff;
                ProfileManager.colors[ProfileManager.COLOR_BOLD] = ProfileManager.colors[ProfileManager.COLOR_BOLD]   ^ 0x00ffffff;
                ProfileManager.colors[ProfileManager.COLOR_ITALIC] = ProfileManager.colors[ProfileManager.COLOR_ITALIC]   ^ 0x00ffffff;
                ProfileManager.colors[ProfileManager.COLOR_BOLDITALIC] = ProfileManager.colors[ProfileManager.COLOR_BOLDITALIC]   ^ 0x00ffffff;
                ProfileManager.colors[ProfileManager.COLOR_STATUSTEXT] = ProfileManager.colors[ProfileManager.COLOR_STATUSTEXT]   ^ 0x00ffffff;
                ProfileManager.colors[ProfileManager.COLOR_PROGRESSLINE] = ProfileManager.colors[ProfileManager.COLOR_PROGRESSLINE]   ^ 0x00ffffff;
                ProfileManager.colors[ProfileManager.COLOR_PROGRESSBATTERY] = ProfileManager.colors[ProfileManager.COLOR_PROGRESSBATTERY]   ^ 0x00ffffff;
                ProfileManager.colors[ProfileManager.COLOR_MARK] = ProfileManager.colors[ProfileManager.COLOR_MARK]   ^ 0x00ffffff;
                ProfileManager.colors[ProfileManager.COLOR_SELECT] = ProfileManager.colors[ProfileManager.COLOR_SELECT]   ^ 0x00ffffff;
                ProfileManager.colors[ProfileManager.COLOR_ASLINE] = ProfileManager.colors[ProfileManager.COLOR_ASLINE]   ^ 0x00ffffff;
                ProfileManager.colors[ProfileManager.COLOR_CLOCK] = ProfileManager.colors[ProfileManager.COLOR_CLOCK]   ^ 0x00ffffff;
                ProfileManager.colors[ProfileManager.COLOR_CUSTOM1] = ProfileManager.colors[ProfileManager.COLOR_CUSTOM1]   ^ 0x00ffffff;
                ProfileManager.colors[ProfileManager.COLOR_CUSTOM2] = ProfileManager.colors[ProfileManager.COLOR_CUSTOM2]   ^ 0x00ffffff;
                ProfileManager.colors[ProfileManager.COLOR_CUSTOM3] = ProfileManager.colors[ProfileManager.COLOR_CUSTOM3]   ^ 0x00ffffff;
                ProfileManager.colors[ProfileManager.COLOR_CUSTOM4] = ProfileManager.colors[ProfileManager.COLOR_CUSTOM4]   ^ 0x00ffffff;
                ProfileManager.colors[ProfileManager.COLOR_CUSTOM5] = ProfileManager.colors[ProfileManager.COLOR_CUSTOM5]   ^ 0x00ffffff;
                ProfileManager.colors[ProfileManager.COLOR_SHADOW] = ProfileManager.colors[ProfileManager.COLOR_SHADOW]   ^ 0x00ffffff;
                ProfileManager.colors[ProfileManager.COLOR_CODE] = ProfileManager.colors[ProfileManager.COLOR_CODE]   ^ 0x00ffffff;
                ProfileManager.colors[ProfileManager.COLOR_CUSTOM6] = ProfileManager.colors[ProfileManager.COLOR_CUSTOM6]   ^ 0x00ffffff;
                ProfileManager.colors[ProfileManager.COLOR_CUSTOM7] = ProfileManager.colors[ProfileManager.COLOR_CUSTOM7]   ^ 0x00ffffff;
            }
        }
        
        
        // Text font word: bits 0-1 bold and italic, bits 2-6 the fontinter field, bits 8-15
        // absolute size, bits 16-23 width percent, bits 24-26 weight, bits 27-30 spacing steps.
        ProfileManager.fontsize[0] = (f0 & 0x0000ff00) >> 8;
        ProfileManager.fontwidth[0] = (f0 & 0x00ff0000) >> 16;
        ProfileManager.fontbold[0] = (f0 & 0x00000001) != 0;
        ProfileManager.fontitalic[0] = (f0 & 0x00000002) != 0;
        ProfileManager.fontweigth[0] = (f0 & 0x07000000) >> 24;
        // Each spacing step takes off 5%: a field of 2 gives (100 - 10) / 100 = 0.9, a field of 0
        // gives 1.0.
        ProfileManager.fontspace[0] = (1F * (100 - (((f0 & 0x78000000) >> 27)) * 5)) / 100F;
        ProfileManager.fontinter[0] = (f0 & 0x0000007c) >> 2;

        // sizes of the other fonts are stored as signed offsets from the text size
        ProfileManager.fontsize[1] = (f1 & 0x00007F00) >> 8;
        // Offset-based fonts use bits 8-14 for the magnitude and bit 15 as sign, e.g. 0x8300 gives
        // -3.
        if ((f1 & 0x00008000) != 0) ProfileManager.fontsize[1] = -1 * ProfileManager.fontsize[1];
        ProfileManager.fontwidth[1] = (f1 & 0x00ff0000) >> 16;
        ProfileManager.fontbold[1] = (f1 & 0x00000001) != 0;
        ProfileManager.fontitalic[1] = (f1 & 0x00000002) != 0;
        ProfileManager.fontweigth[1] = (f1 & 0x07000000) >> 24;
        ProfileManager.fontspace[1] = 1F;
        ProfileManager.fontinter[1] = (f1 & 0x0000007c) >> 2;

        ProfileManager.fontsize[2] = (f2 & 0x00007F00) >> 8;
        if ((f2 & 0x00008000) != 0) ProfileManager.fontsize[2] = -1 * ProfileManager.fontsize[2];
        ProfileManager.fontwidth[2] = (f2 & 0x00ff0000) >> 16;
        ProfileManager.fontbold[2] = (f2 & 0x00000001) != 0;
        ProfileManager.fontitalic[2] = (f2 & 0x00000002) != 0;
        ProfileManager.fontweigth[2] = (f2 & 0x07000000) >> 24;
        ProfileManager.fontspace[2] = 1F;
        ProfileManager.fontinter[2] = (f2 & 0x0000007c) >> 2;

        // The status font keeps a full 8-bit absolute size and is not offset from the text size.
        ProfileManager.fontsize[3] = (f3 & 0x0000ff00) >> 8;
        ProfileManager.fontwidth[3] = (f3 & 0x00ff0000) >> 16;
        ProfileManager.fontbold[3] = (f3 & 0x00000001) != 0;
        ProfileManager.fontitalic[3] = (f3 & 0x00000002) != 0;
        ProfileManager.fontweigth[3] = (f3 & 0x07000000) >> 24;
        ProfileManager.fontspace[3] = 1F;
        ProfileManager.fontinter[3] = (f3 & 0x0000007c) >> 2;

        ProfileManager.fontsize[4] = (f4 & 0x00007F00) >> 8;
        if ((f4 & 0x00008000) != 0) ProfileManager.fontsize[4] = -1 * ProfileManager.fontsize[4];
        ProfileManager.fontwidth[4] = (f4 & 0x00ff0000) >> 16;
        ProfileManager.fontbold[4] = (f4 & 0x00000001) != 0;
        ProfileManager.fontitalic[4] = (f4 & 0x00000002) != 0;
        ProfileManager.fontweigth[4] = (f4 & 0x07000000) >> 24;
        ProfileManager.fontspace[4] = 1F;
        ProfileManager.fontinter[4] = (f4 & 0x0000007c) >> 2;

        ProfileManager.fontsize[5] = (f5 & 0x00007F00) >> 8;
        if ((f5 & 0x00008000) != 0) ProfileManager.fontsize[5] = -1 * ProfileManager.fontsize[5];
        ProfileManager.fontwidth[5] = (f5 & 0x00ff0000) >> 16;
        ProfileManager.fontbold[5] = (f5 & 0x00000001) != 0;
        ProfileManager.fontitalic[5] = (f5 & 0x00000002) != 0;
        ProfileManager.fontweigth[5] = (f5 & 0x07000000) >> 24;
        ProfileManager.fontspace[5] = 1F;
        ProfileManager.fontinter[5] = (f5 & 0x0000007c) >> 2;

        ProfileManager.fontsize[6] = (f6 & 0x00007F00) >> 8;
        if ((f6 & 0x00008000) != 0) ProfileManager.fontsize[6] = -1 * ProfileManager.fontsize[6];
        ProfileManager.fontwidth[6] = (f6 & 0x00ff0000) >> 16;
        ProfileManager.fontbold[6] = (f6 & 0x00000001) != 0;
        ProfileManager.fontitalic[6] = (f6 & 0x00000002) != 0;
        ProfileManager.fontweigth[6] = (f6 & 0x07000000) >> 24;
        ProfileManager.fontspace[6] = 1F;
        ProfileManager.fontinter[6] = (f6 & 0x0000007c) >> 2;

        // Offsets become sizes with a floor of 5, e.g. text 20 with offset -3 gives 17, text 6
        // with offset -3 gives 5.
        ProfileManager.fontsize[1] += ProfileManager.fontsize[0];
        if (ProfileManager.fontsize[1] < 5) ProfileManager.fontsize[1] = 5;

        ProfileManager.fontsize[2] += ProfileManager.fontsize[0];
        if (ProfileManager.fontsize[2] < 5) ProfileManager.fontsize[2] = 5;

        ProfileManager.fontsize[4] += ProfileManager.fontsize[0];
        if (ProfileManager.fontsize[4] < 5) ProfileManager.fontsize[4] = 5;

        ProfileManager.fontsize[5] += ProfileManager.fontsize[0];
        if (ProfileManager.fontsize[5] < 5) ProfileManager.fontsize[5] = 5;

        ProfileManager.fontsize[6] += ProfileManager.fontsize[0];
        if (ProfileManager.fontsize[6] < 5) ProfileManager.fontsize[6] = 5;

        // Skin loading must come after the assignments above because it reads skin_flag0,
        // two_pages and skinName; changeProfile is called last, once every cache is updated.
        reload_skin();
        AlApp.ourInstance.changeProfile();

    }
    
    /**
     * Re-resolves two_pages from the current screen shape when the profile's key asks to follow
     * it; reload_skin and changeProfile run only when the value actually changes, so unchanged
     * shapes cause no image reload.
     */
    public static void reloadTwoPage() {
    	if (getAutoTwoPageMode()) {
            if (ProfileManager.two_pages != ((AlApp.main_metrics.widthPixels > AlApp.main_metrics.heightPixels) ? 1 : 0)) {
            	ProfileManager.two_pages = ((AlApp.main_metrics.widthPixels > AlApp.main_metrics.heightPixels) ? 1 : 0);
                reload_skin();
                AlApp.ourInstance.changeProfile();
            }
        }
    }
    
    /**
     * Steps interline slot 8 up or down and saves it in the low five bits of the profile's
     * interline key; false means the code is at its limit and nothing changed. Profiles outside
     * 0..3 change nothing yet return true.
     */
    public static boolean incInterline(final boolean incBool) {
        int tmp;
        int rest;

        switch (profile) {
        case 0:
            // rest keeps bits 5 and up, i.e. the other two fields and the transparency bits, so
            // only bits 0-4 are replaced.
            rest = PrefManager.getInt(R.string.keyprofile_interl_0) & 0xffffffe0;
            tmp = (incBool ? getII(ProfileManager.fontinter[8]) : getDI(ProfileManager.fontinter[8]));
            // getII and getDI return their input at a limit, which is how the end of the range is
            // detected.
            if (tmp == (ProfileManager.fontinter[8])) return false;
            ProfileManager.fontinter[8] = tmp;
            PrefManager.setInt(R.string.keyprofile_interl_0, tmp | rest);
            break;
        case 1:
            rest = PrefManager.getInt(R.string.keyprofile_interl_1) & 0xffffffe0;
            tmp = (incBool ? getII(ProfileManager.fontinter[8]) : getDI(ProfileManager.fontinter[8]));
            if (tmp == (ProfileManager.fontinter[8])) return false;
            ProfileManager.fontinter[8] = tmp;
            PrefManager.setInt(R.string.keyprofile_interl_1, tmp | rest);
            break;
        case 2:
            rest = PrefManager.getInt(R.string.keyprofile_interl_2) & 0xffffffe0;
            tmp = (incBool ? getII(ProfileManager.fontinter[8]) : getDI(ProfileManager.fontinter[8]));
            if (tmp == (ProfileManager.fontinter[8])) return false;
            ProfileManager.fontinter[8] = tmp;
            PrefManager.setInt(R.string.keyprofile_interl_2, tmp | rest);
            break;
        case 3:
            rest = PrefManager.getInt(R.string.keyprofile_interl_3) & 0xffffffe0;
            tmp = (incBool ? getII(ProfileManager.fontinter[8]) : getDI(ProfileManager.fontinter[8]));
            if (tmp == (ProfileManager.fontinter[8])) return false;
            ProfileManager.fontinter[8] = tmp;
            PrefManager.setInt(R.string.keyprofile_interl_3, tmp | rest);
            break;
        }

        return true;
    }

    /**
     * Moves the encoded interline one step down: codes 1..6 drop by one, 0 moves to 11 (-1), and
     * 11..18 move one step further negative, reaching at most 19 (-9). Codes 7..10 and 19 and
     * above come back unchanged, which incInterline reports as false.
     */
    private static final int getDI(final int inter) {
        switch (inter) {
            case 0:
                return 11;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                return inter - 1;
            default:
                switch (inter) {
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                        return inter + 1;
                    default:
                        return inter;
                }
        }
    }

    /**
     * Moves the encoded interline one step up: 0..5 rise to at most 6, 11 (-1) returns to 0, and
     * 12..19 move one step toward 0, e.g. 13 (-3) becomes 12 (-2). Codes 6..10 and 20 and above
     * come back unchanged.
     */
    private static final int getII(final int inter) {
        switch (inter) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                return inter + 1;
            default:
                switch (inter) {
                    case 11:
                        return 0;
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                        return inter - 1;
                    default:
                        return inter;
                }
        }
    }


    /**
     * Sets slot 8 directly; val is OR-ed without a mask, so it must fit in five bits (0..31) to
     * keep the key's other fields intact. Returns false when val already matches; profiles outside
     * 0..3 return true without any change.
     */
    public static boolean setInterline(final int val) {
        switch (profile) {
            case 0:
                if (val == ProfileManager.fontinter[8]) return false;
                ProfileManager.fontinter[8] = val;
                PrefManager.setInt(R.string.keyprofile_interl_0, val | (PrefManager.getInt(R.string.keyprofile_interl_0) & 0xffffffe0));
                break;
            case 1:
                if (val == ProfileManager.fontinter[8]) return false;
                ProfileManager.fontinter[8] = val;
                PrefManager.setInt(R.string.keyprofile_interl_1, val | (PrefManager.getInt(R.string.keyprofile_interl_1) & 0xffffffe0));
                break;
            case 2:
                if (val == ProfileManager.fontinter[8]) return false;
                ProfileManager.fontinter[8] = val;
                PrefManager.setInt(R.string.keyprofile_interl_2, val | (PrefManager.getInt(R.string.keyprofile_interl_2) & 0xffffffe0));
                break;
            case 3:
                if (val == ProfileManager.fontinter[8]) return false;
                ProfileManager.fontinter[8] = val;
                PrefManager.setInt(R.string.keyprofile_interl_3, val | (PrefManager.getInt(R.string.keyprofile_interl_3) & 0xffffffe0));
                break;
        }

        return true;
    }

    /**
     * Writes 0 or 1 to the profile's twocolumn key, which replaces the follow-the-screen value 2;
     * no skin reload happens here.
     */
    public static void setTwoPage(final boolean val) {
    	ProfileManager.two_pages = (val ? 1 : 0);
        switch (profile) {
            case 0:
                PrefManager.setInt(R.string.keyprofile_twocolumn0, ProfileManager.two_pages);
                break;
            case 1:
                PrefManager.setInt(R.string.keyprofile_twocolumn1, ProfileManager.two_pages);
                break;
            case 2:
                PrefManager.setInt(R.string.keyprofile_twocolumn2, ProfileManager.two_pages);
                break;
            case 3:
                PrefManager.setInt(R.string.keyprofile_twocolumn3, ProfileManager.two_pages);
                break;
        }
    }

    /**
     * Rereads the profile's byte of keyoptuser_gamma into gamma, then raises it by 10 while it is
     * below 200 and writes it back. E.g. 190 becomes 200 and returns true, and the next call
     * returns false; gamma is refreshed even when false is returned.
     */
    public static boolean incGamma() {
        int tmp = PrefManager.getInt(R.string.keyoptuser_gamma);

        switch (profile) {
        case 0:
            gamma = tmp & 0x000000ff;
            break;
        case 1:
            gamma = (tmp & 0x0000ff00) >> 8;
            break;
        case 2:
            gamma = (tmp & 0x00ff0000) >> 16;
            break;
        case 3:
            // Same sign handling as in reloadProfile: the mask clears the bits that >> copied from
            // bit 31.
            gamma = (tmp & 0xff000000) >> 24;
            gamma = gamma & 0xff;
            break;
        }

        if (gamma < 200) {
            gamma += 10;
            switch (profile) {
            case 0:
                tmp = (tmp & 0xffffff00) | gamma;
                break;
            case 1:
                tmp = (tmp & 0xffff00ff) | (gamma << 8);
                break;
            case 2:
                tmp = (tmp & 0xff00ffff) | (gamma << 16);
                break;
            case 3:
                // Shifting 200 left by 24 sets bit 31, which is harmless because the word is only
                // ever split again with masks.
                tmp = (tmp & 0x00ffffff) | (gamma << 24);
                break;
            }
            PrefManager.setInt(R.string.keyoptuser_gamma, tmp);
            return true;
        } else
            return false;
    }

    /**
     * Lowers gamma by 10 while it is above 50, e.g. 60 becomes 50 and the next call returns false;
     * like incGamma it reloads the byte from the key first.
     */
    public static boolean decGamma() {
        int tmp = PrefManager.getInt(R.string.keyoptuser_gamma);

        switch (profile) {
        case 0:
            gamma = tmp & 0x000000ff;
            break;
        case 1:
            gamma = (tmp & 0x0000ff00) >> 8;
            break;
        case 2:
            gamma = (tmp & 0x00ff0000) >> 16;
            break;
        case 3:
            gamma = (tmp & 0xff000000) >> 24;
            gamma = gamma & 0xff;
            break;
        }

        if (gamma > 50) {
            gamma -= 10;
            switch (profile) {
            case 0:
                tmp = (tmp & 0xffffff00) | gamma;
                break;
            case 1:
                tmp = (tmp & 0xffff00ff) | (gamma << 8);
                break;
            case 2:
                tmp = (tmp & 0xff00ffff) | (gamma << 16);
                break;
            case 3:
                tmp = (tmp & 0x00ffffff) | (gamma << 24);
                break;
            }
            PrefManager.setInt(R.string.keyoptuser_gamma, tmp);
            return true;
        } else
            return false;
    }

    /**
     * Text weight ranges over 0..7, the width of bits 24-26; the mask 0xf8ffffff clears only those
     * bits before the new value goes in, e.g. raising 3 to 4 writes 0x04000000 into that field.
     */
    public static boolean incWeight() {
        if (ProfileManager.fontweigth[ProfileManager.FONT_TEXT] >= 7) {
            return false;
        }
        ProfileManager.fontweigth[ProfileManager.FONT_TEXT]++;

        switch (profile) {
        case 0:
            PrefManager.setInt(R.string.keyfont_param0_0, (PrefManager.getInt(R.string.keyfont_param0_0) & 0xf8ffffff)
                    | (ProfileManager.fontweigth[ProfileManager.FONT_TEXT] << 24));
            break;
        case 1:
            PrefManager.setInt(R.string.keyfont_param0_1, (PrefManager.getInt(R.string.keyfont_param0_1) & 0xf8ffffff)
                    | (ProfileManager.fontweigth[ProfileManager.FONT_TEXT] << 24));
            break;
        case 2:
            PrefManager.setInt(R.string.keyfont_param0_2, (PrefManager.getInt(R.string.keyfont_param0_2) & 0xf8ffffff)
                    | (ProfileManager.fontweigth[ProfileManager.FONT_TEXT] << 24));
            break;
        case 3:
            PrefManager.setInt(R.string.keyfont_param0_3, (PrefManager.getInt(R.string.keyfont_param0_3) & 0xf8ffffff)
                    | (ProfileManager.fontweigth[ProfileManager.FONT_TEXT] << 24));
            break;
        }

        return true;
    }

    /**
     * Stops at 0; otherwise stores the value in bits 24-26 exactly as incWeight does.
     */
    public static boolean decWeight() {
        if (ProfileManager.fontweigth[ProfileManager.FONT_TEXT] <= 0) {
            return false;
        }
        ProfileManager.fontweigth[ProfileManager.FONT_TEXT]--;

        switch (profile) {
        case 0:
            PrefManager.setInt(R.string.keyfont_param0_0, (PrefManager.getInt(R.string.keyfont_param0_0) & 0xf8ffffff)
                    | (ProfileManager.fontweigth[ProfileManager.FONT_TEXT] << 24));
            break;
        case 1:
            PrefManager.setInt(R.string.keyfont_param0_1, (PrefManager.getInt(R.string.keyfont_param0_1) & 0xf8ffffff)
                    | (ProfileManager.fontweigth[ProfileManager.FONT_TEXT] << 24));
            break;
        case 2:
            PrefManager.setInt(R.string.keyfont_param0_2, (PrefManager.getInt(R.string.keyfont_param0_2) & 0xf8ffffff)
                    | (ProfileManager.fontweigth[ProfileManager.FONT_TEXT] << 24));
            break;
        case 3:
            PrefManager.setInt(R.string.keyfont_param0_3, (PrefManager.getInt(R.string.keyfont_param0_3) & 0xf8ffffff)
                    | (ProfileManager.fontweigth[ProfileManager.FONT_TEXT] << 24));
            break;
        }

        return true;
    }

    /**
     * Width follows a fixed ladder 50, 60, 70, 75, 80 and so on by fives to 130, then 140 and 150;
     * at 150 it returns false. A width not on the ladder, e.g. 103, is reset to 100 and saved,
     * still returning true.
     */
    public static boolean incWidth() {
        if (ProfileManager.fontwidth[ProfileManager.FONT_TEXT] == 150) {
            return false;
        }

        switch (ProfileManager.fontwidth[ProfileManager.FONT_TEXT]) {
            case 50:
                ProfileManager.fontwidth[ProfileManager.FONT_TEXT] = 60;
                break;
            case 60:
                ProfileManager.fontwidth[ProfileManager.FONT_TEXT] = 70;
                break;
            case 70:
                ProfileManager.fontwidth[ProfileManager.FONT_TEXT] = 75;
                break;
            case 75:
                ProfileManager.fontwidth[ProfileManager.FONT_TEXT] = 80;
                break;
            case 80:
                ProfileManager.fontwidth[ProfileManager.FONT_TEXT] = 85;
                break;
            case 85:
                ProfileManager.fontwidth[ProfileManager.FONT_TEXT] = 90;
                break;
            case 90:
                ProfileManager.fontwidth[ProfileManager.FONT_TEXT] = 95;
                break;
            case 95:
                ProfileManager.fontwidth[ProfileManager.FONT_TEXT] = 100;
                break;
            case 100:
                ProfileManager.fontwidth[ProfileManager.FONT_TEXT] = 105;
                break;
            case 105:
                ProfileManager.fontwidth[ProfileManager.FONT_TEXT] = 110;
                break;
            case 110:
                ProfileManager.fontwidth[ProfileManager.FONT_TEXT] = 115;
                break;
            case 115:
                ProfileManager.fontwidth[ProfileManager.FONT_TEXT] = 120;
                break;
            case 120:
                ProfileManager.fontwidth[ProfileManager.FONT_TEXT] = 125;
                break;
            case 125:
                ProfileManager.fontwidth[ProfileManager.FONT_TEXT] = 130;
                break;
            case 130:
                ProfileManager.fontwidth[ProfileManager.FONT_TEXT] = 140;
                break;
            case 140:
                ProfileManager.fontwidth[ProfileManager.FONT_TEXT] = 150;
                break;
            default:
                ProfileManager.fontwidth[ProfileManager.FONT_TEXT] = 100;
                break;
        }

        // Width occupies bits 16-23, and the largest ladder value, 150, fits in that byte.
        switch (profile) {
        case 0:
            PrefManager.setInt(R.string.keyfont_param0_0, (PrefManager.getInt(R.string.keyfont_param0_0) & 0xff00ffff)
                    | (ProfileManager.fontwidth[ProfileManager.FONT_TEXT] << 16));
            break;
        case 1:
            PrefManager.setInt(R.string.keyfont_param0_1, (PrefManager.getInt(R.string.keyfont_param0_1) & 0xff00ffff)
                    | (ProfileManager.fontwidth[ProfileManager.FONT_TEXT] << 16));
            break;
        case 2:
            PrefManager.setInt(R.string.keyfont_param0_2, (PrefManager.getInt(R.string.keyfont_param0_2) & 0xff00ffff)
                    | (ProfileManager.fontwidth[ProfileManager.FONT_TEXT] << 16));
            break;
        case 3:
            PrefManager.setInt(R.string.keyfont_param0_3, (PrefManager.getInt(R.string.keyfont_param0_3) & 0xff00ffff)
                    | (ProfileManager.fontwidth[ProfileManager.FONT_TEXT] << 16));
            break;
        }

        return true;
    }

    /**
     * Walks the same ladder downward and stops at 50; widths not on the ladder also reset to 100.
     */
    public static boolean decWidth() {
        if (ProfileManager.fontwidth[ProfileManager.FONT_TEXT] == 50) {
            return false;
        }

        switch (ProfileManager.fontwidth[ProfileManager.FONT_TEXT]) {
            case 60:
                ProfileManager.fontwidth[ProfileManager.FONT_TEXT] = 50;
                break;
            case 70:
                ProfileManager.fontwidth[ProfileManager.FONT_TEXT] = 60;
                break;
            case 75:
                ProfileManager.fontwidth[ProfileManager.FONT_TEXT] = 70;
                break;
            case 80:
                ProfileManager.fontwidth[ProfileManager.FONT_TEXT] = 75;
                break;
            case 85:
                ProfileManager.fontwidth[ProfileManager.FONT_TEXT] = 80;
                break;
            case 90:
                ProfileManager.fontwidth[ProfileManager.FONT_TEXT] = 85;
                break;
            case 95:
                ProfileManager.fontwidth[ProfileManager.FONT_TEXT] = 90;
                break;
            case 100:
                ProfileManager.fontwidth[ProfileManager.FONT_TEXT] = 95;
                break;
            case 105:
                ProfileManager.fontwidth[ProfileManager.FONT_TEXT] = 100;
                break;
            case 110:
                ProfileManager.fontwidth[ProfileManager.FONT_TEXT] = 105;
                break;
            case 115:
                ProfileManager.fontwidth[ProfileManager.FONT_TEXT] = 110;
                break;
            case 120:
                ProfileManager.fontwidth[ProfileManager.FONT_TEXT] = 115;
                break;
            case 125:
                ProfileManager.fontwidth[ProfileManager.FONT_TEXT] = 120;
                break;
            case 130:
                ProfileManager.fontwidth[ProfileManager.FONT_TEXT] = 125;
                break;
            case 140:
                ProfileManager.fontwidth[ProfileManager.FONT_TEXT] = 130;
                break;
            case 150:
                ProfileManager.fontwidth[ProfileManager.FONT_TEXT] = 140;
                break;
            default:
                ProfileManager.fontwidth[ProfileManager.FONT_TEXT] = 100;
                break;
        }

        switch (profile) {
        case 0:
            PrefManager.setInt(R.string.keyfont_param0_0, (PrefManager.getInt(R.string.keyfont_param0_0) & 0xff00ffff)
                    | (ProfileManager.fontwidth[ProfileManager.FONT_TEXT] << 16));
            break;
        case 1:
            PrefManager.setInt(R.string.keyfont_param0_1, (PrefManager.getInt(R.string.keyfont_param0_1) & 0xff00ffff)
                    | (ProfileManager.fontwidth[ProfileManager.FONT_TEXT] << 16));
            break;
        case 2:
            PrefManager.setInt(R.string.keyfont_param0_2, (PrefManager.getInt(R.string.keyfont_param0_2) & 0xff00ffff)
                    | (ProfileManager.fontwidth[ProfileManager.FONT_TEXT] << 16));
            break;
        case 3:
            PrefManager.setInt(R.string.keyfont_param0_3, (PrefManager.getInt(R.string.keyfont_param0_3) & 0xff00ffff)
                    | (ProfileManager.fontwidth[ProfileManager.FONT_TEXT] << 16));
            break;
        }

        return true;
    }

    /**
     * Flips bit 0 of the stored word and the cached flag separately, so they agree afterwards only
     * if they agreed before; it always returns true.
     */
    public static boolean toggleBold() {
        int tmp;
        switch (profile) {
            case 0:
                tmp = PrefManager.getInt(R.string.keyfont_param0_0);
                if ((tmp & 0x00000001) == 0)
                    PrefManager.setInt(R.string.keyfont_param0_0, tmp | 0x00000001);
                else
                    PrefManager.setInt(R.string.keyfont_param0_0, tmp & 0xfffffffe);
                break;
            case 1:
                tmp = PrefManager.getInt(R.string.keyfont_param0_1);
                if ((tmp & 0x00000001) == 0)
                    PrefManager.setInt(R.string.keyfont_param0_1, tmp | 0x00000001);
                else
                    PrefManager.setInt(R.string.keyfont_param0_1, tmp & 0xfffffffe);
                break;
            case 2:
                tmp = PrefManager.getInt(R.string.keyfont_param0_2);
                if ((tmp & 0x00000001) == 0)
                    PrefManager.setInt(R.string.keyfont_param0_2, tmp | 0x00000001);
                else
                    PrefManager.setInt(R.string.keyfont_param0_2, tmp & 0xfffffffe);
                break;
            case 3:
                tmp = PrefManager.getInt(R.string.keyfont_param0_3);
                if ((tmp & 0x00000001) == 0)
                    PrefManager.setInt(R.string.keyfont_param0_3, tmp | 0x00000001);
                else
                    PrefManager.setInt(R.string.keyfont_param0_3, tmp & 0xfffffffe);
                break;
        }

        ProfileManager.fontbold[ProfileManager.FONT_TEXT] = !ProfileManager.fontbold[ProfileManager.FONT_TEXT];

        return true;
    }

    /**
     * The XOR flips bit 1 in one step, followed by the same separate cache flip as in toggleBold.
     */
    public static boolean toggleItalic() {
        switch (profile) {
            case 0:
                PrefManager.setInt(R.string.keyfont_param0_0, (PrefManager.getInt(R.string.keyfont_param0_0) ^ 0x00000002));
                break;
            case 1:
                PrefManager.setInt(R.string.keyfont_param0_1, (PrefManager.getInt(R.string.keyfont_param0_1) ^ 0x00000002));
                break;
            case 2:
                PrefManager.setInt(R.string.keyfont_param0_2, (PrefManager.getInt(R.string.keyfont_param0_2) ^ 0x00000002));
                break;
            case 3:
                PrefManager.setInt(R.string.keyfont_param0_3, (PrefManager.getInt(R.string.keyfont_param0_3) ^ 0x00000002));
                break;
        }
        ProfileManager.fontitalic[ProfileManager.FONT_TEXT] = !ProfileManager.fontitalic[ProfileManager.FONT_TEXT];

        return true;
    }

    /**
     * Sets all four margins from a preset: SMALL gives -1, NORMAL -3 and BIG -7; any other value
     * returns false and changes nothing.
     */
    public static boolean toggleMargins(final int val) {
        int mv;

        switch (val) {
        case ProfileManager.MARGIN_SMALL:
            mv = -1;
            break;
        case ProfileManager.MARGIN_NORMAL:
            mv = -3;
            break;
        case ProfileManager.MARGIN_BIG:
            mv = -7;
            break;
        default:
            return false;
        }

        marg[ProfileManager.MARG_TOP] = mv;
        marg[ProfileManager.MARG_LEFT] = mv;
        marg[ProfileManager.MARG_RIGHT] = mv;
        marg[ProfileManager.MARG_BOTTOM] = mv;

        // The keys get mv for top and bottom and mv - 1 for left and right, e.g. MARGIN_NORMAL
        // stores -3 and -4, while the cache above holds mv for all four until reloadProfile
        // rereads the keys.
        switch (profile) {
        case 0:
            PrefManager.setInt(R.string.keyprofilemarg_top0, mv);
            PrefManager.setInt(R.string.keyprofilemarg_left0, mv-1);
            PrefManager.setInt(R.string.keyprofilemarg_right0, mv-1);
            PrefManager.setInt(R.string.keyprofilemarg_bottom0, mv);
            break;
        case 1:
            PrefManager.setInt(R.string.keyprofilemarg_top1, mv);
            PrefManager.setInt(R.string.keyprofilemarg_left1, mv-1);
            PrefManager.setInt(R.string.keyprofilemarg_right1, mv-1);
            PrefManager.setInt(R.string.keyprofilemarg_bottom1, mv);
            break;
        case 2:
            PrefManager.setInt(R.string.keyprofilemarg_top2, mv);
            PrefManager.setInt(R.string.keyprofilemarg_left2, mv-1);
            PrefManager.setInt(R.string.keyprofilemarg_right2, mv-1);
            PrefManager.setInt(R.string.keyprofilemarg_bottom2, mv);
            break;
        case 3:
            PrefManager.setInt(R.string.keyprofilemarg_top3, mv);
            PrefManager.setInt(R.string.keyprofilemarg_left3, mv-1);
            PrefManager.setInt(R.string.keyprofilemarg_right3, mv-1);
            PrefManager.setInt(R.string.keyprofilemarg_bottom3, mv);
            break;
        }

        return true;
    }

    /**
     * Raises the text size by one up to 150 and moves the offset-based fonts along so their
     * offsets stay the same; the status font's absolute size is left alone.
     */
    public static boolean incFont() {
        if (ProfileManager.fontsize[ProfileManager.FONT_TEXT] >= 150) return false;

        ProfileManager.fontsize[ProfileManager.FONT_TEXT]++;
        ProfileManager.fontsize[ProfileManager.FONT_TITLE]++;
        ProfileManager.fontsize[ProfileManager.FONT_CODE]++;
        ProfileManager.fontsize[ProfileManager.FONT_FLET]++;
        ProfileManager.fontsize[ProfileManager.FONT_CUSTOM1]++;
        ProfileManager.fontsize[ProfileManager.FONT_CUSTOM2]++;

        // Only the text word's size byte is persisted, because the other fonts are stored as
        // offsets that did not change.
        switch (profile) {
        case 0:
            PrefManager.setInt(R.string.keyfont_param0_0, (PrefManager.getInt(R.string.keyfont_param0_0) & 0xffff00ff)
                    | (ProfileManager.fontsize[ProfileManager.FONT_TEXT] << 8));
            break;
        case 1:
            PrefManager.setInt(R.string.keyfont_param0_1, (PrefManager.getInt(R.string.keyfont_param0_1) & 0xffff00ff)
                    | (ProfileManager.fontsize[ProfileManager.FONT_TEXT] << 8));
            break;
        case 2:
            PrefManager.setInt(R.string.keyfont_param0_2, (PrefManager.getInt(R.string.keyfont_param0_2) & 0xffff00ff)
                    | (ProfileManager.fontsize[ProfileManager.FONT_TEXT] << 8));
            break;
        case 3:
            PrefManager.setInt(R.string.keyfont_param0_3, (PrefManager.getInt(R.string.keyfont_param0_3) & 0xffff00ff)
                    | (ProfileManager.fontsize[ProfileManager.FONT_TEXT] << 8));
            break;
        }

        return true;
    }

    /**
     * Lowers the text size by one, not below 5; each offset-based font drops too unless it is
     * already at 5, so after reaching that floor its cached size can differ from text plus offset
     * until reloadProfile recomputes it.
     */
    public static boolean decFont() {
        if (ProfileManager.fontsize[ProfileManager.FONT_TEXT] <= 5) return false;

        ProfileManager.fontsize[ProfileManager.FONT_TEXT]--;
        if (ProfileManager.fontsize[ProfileManager.FONT_TITLE] > 5) ProfileManager.fontsize[ProfileManager.FONT_TITLE]--;
        if (ProfileManager.fontsize[ProfileManager.FONT_CODE] > 5) ProfileManager.fontsize[ProfileManager.FONT_CODE]--;
        if (ProfileManager.fontsize[ProfileManager.FONT_FLET] > 5) ProfileManager.fontsize[ProfileManager.FONT_FLET]--;
        if (ProfileManager.fontsize[ProfileManager.FONT_CUSTOM1] > 5) ProfileManager.fontsize[ProfileManager.FONT_CUSTOM1]--;
        if (ProfileManager.fontsize[ProfileManager.FONT_CUSTOM2] > 5) ProfileManager.fontsize[ProfileManager.FONT_CUSTOM2]--;

        switch (profile) {
            case 0:
                PrefManager.setInt(R.string.keyfont_param0_0, (PrefManager.getInt(R.string.keyfont_param0_0) & 0xffff00ff)
                        | (ProfileManager.fontsize[ProfileManager.FONT_TEXT] << 8));
                break;
            case 1:
                PrefManager.setInt(R.string.keyfont_param0_1, (PrefManager.getInt(R.string.keyfont_param0_1) & 0xffff00ff)
                        | (ProfileManager.fontsize[ProfileManager.FONT_TEXT] << 8));
                break;
            case 2:
                PrefManager.setInt(R.string.keyfont_param0_2, (PrefManager.getInt(R.string.keyfont_param0_2) & 0xffff00ff)
                        | (ProfileManager.fontsize[ProfileManager.FONT_TEXT] << 8));
                break;
            case 3:
                PrefManager.setInt(R.string.keyfont_param0_3, (PrefManager.getInt(R.string.keyfont_param0_3) & 0xffff00ff)
                        | (ProfileManager.fontsize[ProfileManager.FONT_TEXT] << 8));
                break;
        }

        return true;
    }


    /**
     * Moves to the next profile, wrapping to 0 at getCountProfiles(), saves the number and reloads
     * with the old number so the copy flags apply. With a single profile it reloads profile 0 and
     * copies nothing, since old and new match.
     */
    public static void changeProfileNext0() {
        final int oldprofile;

        // The start and end of the switch are logged at error level with the profile number.
        Log.e("start changeProfile", Integer.toString(profile));
        oldprofile = profile;

        profile++;
        if (profile >= PrefManager.getCountProfiles()) {
            profile = 0;
        }
        PrefManager.setInt(R.string.keyprofile_number, profile);
        ProfileManager.reloadProfile(oldprofile);
        Log.e("end changeProfile", Integer.toString(profile));
    }

    /**
     * Moves to the previous profile, wrapping from 0 to getCountProfiles() - 1, then saves and
     * reloads like changeProfileNext0.
     */
    public static void changeProfilePrev0() {
        final int oldprofile;

        oldprofile = profile;

        profile--;
        if (profile < 0) {
            profile = PrefManager.getCountProfiles() - 1;
        }

        PrefManager.setInt(R.string.keyprofile_number, profile);
        ProfileManager.reloadProfile(oldprofile);
    }

    /**
     * Empty body; a call only triggers the class's static initialization if it has not yet
     * happened.
     */
    public static void emptycall() {
    }

}
