/*
 * Routes platform-dependent calls by the API level in AlApp.IS_API, passing them to per-level
 * helper classes (APIWrap5 through APIWrap26) or returning a fixed fallback on older levels. The
 * static initializer runs once at class load and derives three shared flags: disableActionBar,
 * modeActionBar and detectSoftPanel0. It uses a preference, the API level, the device code from
 * AlApp.isDevice0() and whether a hardware menu key exists. The later full-screen, action-bar and
 * slide-indicator methods are steered by those flags. The class also tints icons by theme and a
 * custom user color, and maps stored brightness values to window brightness. It maps a rotation
 * preference to an orientation and drives device-specific front lights through the Onyx SDK or
 * reflection. setWrapOnCreate0 is the fixed sequence an activity runs while it is being created.
 */
package com.obrovex.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.media.AudioManager;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import com.obrovex.alr.AlApp;
import com.obrovex.alr.PrefManager;
import com.obrovex.alr.ProfileManager;
import com.onyx.android.sdk.device.DeviceInfo;
import com.onyx.android.sdk.device.FrontLightController;
import com.reader.implement.R;

import java.io.File;
import java.lang.reflect.Method;

public class APIWrap {
    /**
     * True when the action bar is used for menus; set by the static initializer and read by the
     * full-screen, slide-indicator and action-bar toggle methods.
     */
    public static boolean modeActionBar = false;

    /**
     * Starts true and is cleared at the end of the static initializer, so the mode flags are
     * computed once per class load.
     */
    private static boolean needInit = true;

    /**
     * Chooses whether setWrapOnCreate0 sets or clears FLAG_HARDWARE_ACCELERATED on API 11 and
     * above; the mask in that call means false actively clears the flag.
     */
    public static boolean isHardware0 = false;
    private static boolean disableActionBar = false;
    /**
     * True on API 11–13, and on API 14+ only when there is no hardware menu key; setWrapFullScreen
     * uses it to pick the APIWrap11 path when action bar mode is off.
     */
    public static boolean detectSoftPanel0 = false;

    static {
        if (needInit) {
            // Preference 1 forces the action bar on and 3 forces it off. 2 and any other value
            // decide by API level: off below 11, on for 11–13, and on 14+ off only when a hardware
            // menu key exists. Case 3 being written after default does not matter, because a
            // switch matches labels, not order.
            switch (PrefManager.isDisableActionBar0) {
            case 1:
                disableActionBar = false;
                break;
            case 2:
            default:
                if (AlApp.IS_API < 11) {
                    disableActionBar = true;
                } else if (AlApp.IS_API >= 11 && AlApp.IS_API < 14) {
                    disableActionBar = false;
                } else if (AlApp.IS_API >= 14) {
                    disableActionBar = APIWrap14.isHasMenuKey();
                }
                break;
            case 3:
                disableActionBar = true;
            }
            
            // Any nonzero device code overrides the preference and disables the action bar.
            if (AlApp.isDevice0() != 0) {
                disableActionBar = true;
            }
            // Below API 11 action bar mode is always off; on higher levels it is the inverse of
            // disableActionBar, so a nonzero device code always ends with modeActionBar false.
            if (AlApp.IS_API < 11) {
                modeActionBar = false;
            } else if (AlApp.IS_API >= 11 && AlApp.IS_API < 14) {
                modeActionBar = !disableActionBar;
                detectSoftPanel0 = true;
            } else if (AlApp.IS_API >= 14) {
                detectSoftPanel0 = !APIWrap14.isHasMenuKey();
                modeActionBar = !disableActionBar;
            }

            needInit = false;
        }
    }
    
    /**
     * Reflective handles for PowerManager.setBacklight, in the (int, Context) form and the (int)
     * form; setTexetBacklight looks them up lazily and keeps them for later calls.
     */
    private static Method texetBacklight0, texetBacklight1;

    /**
     * Opaque ARGB icon tints chosen by getIconColor: the light grey when the display is not
     * inverse, the darker grey when it is.
     */
    private final static int colorIconBlack = 0xFFCCCCCC; //-3355444;
    private final static int colorIconWhite = 0xFF666666; //-10066330;
    
    
    /**
     * Caches the tiled dialog texture once it has been decoded; getDialogDrawable returns this
     * same instance on every later call.
     */
    private static Drawable dialogDrawable = null;
    
    public static final Intent getOpenFileIntent(Activity activity, String filename) {
        Intent intent;
        if (AlApp.IS_API < 24) {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(AlApp.linkPressed.lnk), "image/*");
        } else {
            intent = APIWrap24.getOpenFileIntent(activity, filename);
        }
        return intent;
    }
    
    
    /**
     * Does nothing below API 19, so no persistable permission is taken on older systems.
     */
    public static final void takePersistableUriPermission(ContentResolver resolver, Uri uri, int flags) {
        if (AlApp.IS_API >= 19) {
            APIWrap19.takePersistableUriPermission(resolver, uri, flags);
        }
    }    

    /**
     * A nonzero device code uses the plain builder even on API 21+, like any system below 21.
     */
    public static final AlertDialog.Builder getAlertBuilder(Activity act) {
        if (AlApp.IS_API < 21 || AlApp.isDevice0() != 0) {
            return new AlertDialog.Builder(act);
        } else {
            return APIWrap21.getAlertBuilder(act);
        }
    }

    /**
     * Runtime permissions start at API 23, so older levels report granted without asking.
     */
    public static final boolean verifyPermission(Activity activity) {
        if (AlApp.IS_API < 23) {
            return true;
        } else {
            return APIWrap23.verifyPermission(activity);
        }
    }
    
    /**
     * Same API 23 split as verifyPermission, delegating to the helper's own test on newer systems.
     */
    public static final boolean testPermission(Activity activity) {
        if (AlApp.IS_API < 23) {
            return true;
        } else {
            return APIWrap23.testPermission(activity);
        }
    }
    
    /**
     * Below API 9 this returns an Integer of 1 instead of calling APIWrap11, so callers get a
     * non-null Object on both paths.
     */
    public static final Object initCookies() {
        if (AlApp.IS_API < 9) {
            return new Integer(1);
        } else {
            return APIWrap11.initCookies();
        }
    }
    
    /**
     * Below API 9 the string is returned unchanged.
     */
    public static final String getNormalizeUnicode(String str) {
        if (AlApp.IS_API < 9) {
            return str;
        } else return APIWrap9.getNormalizeUnicode(str);
    }
    
    /**
     * Only acts in action bar mode, since on other layouts there is no action bar to adjust.
     */
    public static final void setActionBright(Activity activity) {
        if (AlApp.IS_API >= 11 && modeActionBar) {
            APIWrap11.setActionBright(activity);
        }
    }

    
    /**
     * Both steps run on API 21+: the bar color is set first, then the shadow is disabled.
     */
    public static final void setActionBarColor(Activity activity) {
        if (AlApp.IS_API >= 11) {
            APIWrap11.setActionBarColor(activity);
        }
        if (AlApp.IS_API >= 21) {
            APIWrap21.disableShadow(activity);
        }
    }
    
    /**
     * Reports 0 below API 11, where there is no action bar above the content.
     */
    public static final int getActionBarTopRectangle(Activity activity) {
        if (AlApp.IS_API < 11) {
            return 0;
        } else {
            return APIWrap11.getActionBarTopRectangle(activity);
        }
    }
    
    
    /**
     * Returns null for nonzero device codes, the white theme or API below 14. Otherwise it loads
     * the texture from the catalog path preference plus "AlReader/dialog_texture.jpg", so that
     * preference must end with a path separator. A missing, unreadable or undecodable file returns
     * null without caching, so the file is checked again on the next call.
     */
    public static final Drawable getDialogDrawable() {
        if (AlApp.isDevice0() != 0 || PrefManager.isNeedWhiteTheme() || AlApp.IS_API < 14) {
            return null;
        }
        
        if (dialogDrawable != null) {
            return dialogDrawable;
        }
        
        String fn = PrefManager.getString(R.string.keymain_catalog) + "AlReader/dialog_texture.jpg";
        File f = new File(fn);
        if (!f.exists() || !f.canRead()) {
            return null;
        }
        
        Bitmap bb = BitmapFactory.decodeFile(fn);
        if (bb == null) {
            return null;
        }
        
        dialogDrawable = new BitmapDrawable(AlApp.main_resource, bb);
        
        // REPEAT on both axes makes the bitmap tile across the window background instead of
        // stretching.
        if (dialogDrawable != null) {
            ((BitmapDrawable) dialogDrawable).setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            dialogDrawable.setBounds(0,0,0,0);
        } else {
            return null;
        }

        return dialogDrawable;
    }    
    
    public static boolean getActionBarMode() {
        return modeActionBar;
    }
    
    
    /**
     * Below API 11 the space is always reported as not low.
     */
    public static boolean getLowFreeSpace(File sdCardDirectory, int need) {
        if (AlApp.IS_API < 11) {
            return false;
        } else {
            return APIWrap11.getLowFreeSpace(sdCardDirectory, need);
        }
    }

    /**
     * Below API 11 this returns 0 instead of a column count.
     */
    public static int getNumColumns(GridView grid) {
        if (AlApp.IS_API < 11) {
            return 0;
        } else {
            return APIWrap11.getNumColumns(grid);
        }
    }

    /**
     * Below API 11 the deprecated android.text.ClipboardManager from the application context is
     * used; newer levels delegate.
     */
    @SuppressWarnings("deprecation")
    public static void copy2Clipboard(String st) {
        if (AlApp.IS_API < 11) {
            android.text.ClipboardManager clip = (android.text.ClipboardManager) AlApp.ourInstance.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
            clip.setText(st);
        } else {
            APIWrap11.copy2Clipboard(st);
        }
    }

    public static void invalidateMenu(Activity activity) {
        if (AlApp.IS_API >= 11) {
            APIWrap11.invalidateMenu(activity);
        }
    }
    
    /**
     * Picks the tint by AlApp.isInverse, so it follows the inverse display state, not the chosen
     * theme.
     */
    public static final int getIconColor() {
        if (!AlApp.isInverse) {
            return colorIconBlack;
        } else {
            return colorIconWhite;
        }
    }
    
    /**
     * Last tint applied to the slide indicator. It starts equal to the default of denisty_color,
     * so the indicator is reloaded only when the computed color differs. While denisty_color keeps
     * that default (white theme, no icons, or the cleared pre-14 path), no reload happens.
     */
    private static int older_color = 0x00110000;
    
    /**
     * Tints every menu icon with a fixed precedence. The white theme gives black, except device
     * codes 3, 4, 6, 7, 8 and 10, which keep their own color. Otherwise the custom-color bit
     * 0x08000000 gives the user color, API 14+ gives getIconColor, and older levels clear the
     * filter. denisty_color ends as the color of the last tinted icon.
     */
    public static void setMenuColor(Activity activity, Menu mm, boolean setSlideIndicators) {
        int denisty_color = 0x00110000;

        if (mm != null) {
            for (int i = 0; i < mm.size(); i++) {
                MenuItem item = mm.getItem(i);
                if (item != null) {
                    Drawable dd = item.getIcon();
                    if (dd != null) {
                        if (PrefManager.isNeedWhiteTheme()) {
                            switch (AlApp.isDevice0()) {
                            case 3:
                            case 4:
                            case 6:
                            case 7:
                            case 8:
                            case 10:                            
                                // nothing - standart color for E-INK
                                break;
                            default:
                                dd.setColorFilter(0xFF000000, PorterDuff.Mode.SRC_ATOP);
                                break;
                            }
                        }
                        else if ((PrefManager.getInt(R.string.keyoptuser_custom) & 0x08000000) != 0) {
                            // OR-ing in 0xFF000000 forces full alpha, so a stored 0x336699 becomes
                            // 0xFF336699 and the tint is always opaque.
                            denisty_color = 0xFF000000 | PrefManager.getInt(R.string.keycolor_menuicon);
                            dd.setColorFilter(denisty_color, PorterDuff.Mode.SRC_ATOP);
                        } else if (AlApp.IS_API >= 14) {
                            denisty_color = getIconColor();
                            dd.setColorFilter(denisty_color, PorterDuff.Mode.SRC_ATOP);
                        } else {
                            dd.clearColorFilter();
                            denisty_color = 0x00110000;
                        }
                    }
                }
            }
        }

        // The indicator is only refreshed when the caller asks for it, the slide menu preference
        // is on, action bar mode is active and the API is 14 or above.
        if (setSlideIndicators && PrefManager.useSlideMenu() && modeActionBar && (AlApp.IS_API >= 14)) {
            if (denisty_color != older_color) {
                // The indicator drawable gets the same precedence as the menu icons through
                // setFilterCustomMenu before it is handed to the API 21 or API 11 helper.
                Drawable dd = AlApp.main_resource.getDrawable(R.drawable.tb023);

                setFilterCustomMenu(dd);

                if (AlApp.IS_API >= 21) {
                    APIWrap21.setSlideIndicator(activity, dd);
                } else {
                    APIWrap11.setSlideIndicator(activity, dd);
                }

                older_color = denisty_color;
            }
        }
    }
    
    /**
     * Same tint as setFilterCustomMenu under another name.
     */
    public static void setFilterDrawable(Drawable dd) {
        setFilterCustomMenu(dd);
    }
    
    /**
     * Applies the setMenuColor precedence to a single drawable without recording the color; a null
     * drawable is ignored.
     */
    public static void setFilterCustomMenu(Drawable dd) {
        if (dd != null  ) {
            if (PrefManager.isNeedWhiteTheme()) {
                switch (AlApp.isDevice0()) {
                case 3:
                case 4:
                case 6:
                case 7:
                case 8:
                case 10:                
                    // nothing - standart color for E-INK
                    break;
                default:
                    dd.setColorFilter(0xFF000000, PorterDuff.Mode.SRC_ATOP);
                    break;
                }
            } else if ((PrefManager.getInt(R.string.keyoptuser_custom) & 0x08000000) != 0) {
                dd.setColorFilter(0xFF000000 | PrefManager.getInt(R.string.keycolor_menuicon), PorterDuff.Mode.SRC_ATOP);
            } else if (AlApp.IS_API >= 14) {
                dd.setColorFilter(getIconColor(), PorterDuff.Mode.SRC_ATOP);
            } else {
                dd.clearColorFilter();
            }
        }
    }

    /**
     * Same tint as setFilterToolbar under another name.
     */
    public static void setFilterImageView(ImageView ii) {
        setFilterToolbar(ii);
    }

    /**
     * Same precedence as setFilterCustomMenu, applied through ImageView.setColorFilter; null is
     * ignored.
     */
    public static void setFilterToolbar(ImageView ii) {
        if (ii != null) {
            if (PrefManager.isNeedWhiteTheme()) {
                switch (AlApp.isDevice0()) {
                case 3:
                case 4:
                case 6:
                case 7:
                case 8:
                case 10:
                    // nothing - standart color for E-INK
                    break;
                default:
                    ii.setColorFilter(0xFF000000, PorterDuff.Mode.SRC_ATOP);
                    break;
                }
            } else if ((PrefManager.getInt(R.string.keyoptuser_custom) & 0x08000000) != 0) {
                ii.setColorFilter(0xFF000000 | PrefManager.getInt(R.string.keycolor_menuicon), PorterDuff.Mode.SRC_ATOP);
            } else if (AlApp.IS_API >= 14) {
                ii.setColorFilter(getIconColor(), PorterDuff.Mode.SRC_ATOP);
            } else {
                ii.clearColorFilter();
            }
        }
    }

    /**
     * Same precedence again for an ImageButton; null is ignored.
     */
    public static void setFilterMenuButton(ImageButton ii) {
        if (ii != null) {
            if (PrefManager.isNeedWhiteTheme()) {
                switch (AlApp.isDevice0()) {
                case 3:
                case 4:
                case 6:
                case 7:
                case 8:
                case 10:
                    // nothing - standart color for E-INK
                    break;
                default:
                    ii.setColorFilter(0xFF000000, PorterDuff.Mode.SRC_ATOP);
                    break;
                }
            } else if ((PrefManager.getInt(R.string.keyoptuser_custom) & 0x08000000) != 0) {
                ii.setColorFilter(0xFF000000 | PrefManager.getInt(R.string.keycolor_menuicon), PorterDuff.Mode.SRC_ATOP);
            } else if (AlApp.IS_API >= 14) {
                ii.setColorFilter(getIconColor(), PorterDuff.Mode.SRC_ATOP);
            } else {
                ii.clearColorFilter();
            }
        }
    }
    
    
    
    /**
     * White theme wins over inverse, and inverse over the main theme; Android expects setTheme
     * before the views are inflated.
     */
    public static void setWhiteTheme(Activity activity) {
        if (PrefManager.isNeedWhiteTheme()) {
            activity.setTheme(R.style.ThemeALREINK);
        } else if (PrefManager.isThemeInverse(false)) {
            activity.setTheme(R.style.ThemeALRInverse);
        } else {
            activity.setTheme(R.style.ThemeALRMain);
        }
    }
    
    
    
    /**
     * False below API 11 and true on 11–13. On API 14+ the smaller screen side in pixels is
     * compared with a threshold per density band: 288 up to 0.75, 384 up to 1.0, 576 up to 1.5,
     * 768 up to 2.0, 1152 up to 3.0 and 1536 up to 4.0, and false above 4.0. For example, density
     * 2.0 with a 800 px side passes (800 ≥ 768), while density 2.625 with 1080 px fails (1080 <
     * 1152).
     */
    public static boolean isShowAllMenuPoint()  {
        if (AlApp.IS_API < 11) {
            return false;
        } else {
            float ss = Math.min(AlApp.main_metrics.heightPixels, AlApp.main_metrics.widthPixels);

            return (AlApp.IS_API < 14) || 
                        (
                            (AlApp.main_metrics.density > 0.75) ? 
                                    ((AlApp.main_metrics.density > 1.0) ? 
                                            ((AlApp.main_metrics.density > 1.5) ? 
                                                    ((AlApp.main_metrics.density > 2.0) ? 
                                                            ((AlApp.main_metrics.density > 3.0) ? 
                                                                    ((AlApp.main_metrics.density > 4.0) ? 
                                                                            false : 
                                                                            (ss >= 1536)
                                                                    ) : 
                                                                    (ss >= 1152)
                                                            ) : 
                                                            (ss >= 768)
                                                    ) : 
                                                    (ss >= 576)
                                            ) : 
                                            (ss >= 384)
                                    ) :
                                    (ss >= 288)
                        );
        }
    }
    
    /**
     * Does nothing below API 11, where menu items have no action-bar placement.
     */
    public static void showAsAction(MenuItem item, int param) {
        if (AlApp.IS_API >= 11) {
            APIWrap11.showAsAction(item, param);
        }
    }

    /**
     * Does nothing below API 11.
     */
    public static void setWrapFastScrollAlwaysVisible(ListView list) {
        if (AlApp.IS_API >= 11) {
            APIWrap11.setWrapFastScrollAlwaysVisible(list);            
        }    
    }
    /**
     * GridView overload with the same API 11 gate.
     */
    public static void setWrapFastScrollAlwaysVisible(GridView grid) {
        if (AlApp.IS_API >= 11) {
            APIWrap11.setWrapFastScrollAlwaysVisible(grid);            
        }    
    }

    public static void setOldMenu(Activity activity) {
    }

    /**
     * Delegates to the application object, which sets the locale on this activity.
     */
    public static void verifyLocale(Activity activity) {
        AlApp.ourInstance.verifyAndSetLocale(activity);
    }
    
    /**
     * Does nothing below API 11.
     */
    public static void prepareSlideMenu(Activity activity) {
        if (AlApp.IS_API >= 11) {
            APIWrap11.prepareSlideMenu(activity);
        }
    }
    
    /**
     * Runs in a fixed order. The locale comes first, then the hardware-acceleration flag, then the
     * window features, which Android accepts only before setContentView. The content view is set
     * next, and after it the left icon drawable on old full-screen systems. Last come the theme
     * colors, the window background and the action bar color.
     */
    public static void setWrapOnCreate0(Activity activity, Window window, int id, boolean full_screen) {
        verifyLocale(activity);

        if (AlApp.IS_API >= 11) {
            activity.getWindow().setFlags(isHardware0 ? WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED : 0,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }

        
        
        if (needInit) {
            if (AlApp.IS_API < 11) {
                modeActionBar = false;
            } else if (AlApp.IS_API >= 11 && AlApp.IS_API < 14) {
                modeActionBar = true;
            } else if (AlApp.IS_API >= 14) {
                modeActionBar = !APIWrap14.isHasMenuKey();
            }
            needInit = false;
        }

        // Without action bar mode, a non-full-screen window loses its title, and a full-screen
        // window below API 11 gets a left-icon title filled in after setContentView. All other
        // cases, including full screen without action bar on API 11+, go to APIWrap11.
        if (!modeActionBar && (!full_screen || AlApp.IS_API < 11)) {
            if (!full_screen) {
                activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
            } else {
                activity.requestWindowFeature(Window.FEATURE_LEFT_ICON);
            }
        } else {
            APIWrap11.setWrapOnCreate0(activity, full_screen);
        }
        
        
        // Device code 8 applies the stored full-screen state (AlApp.in_fullscreen equal to 1)
        // before the content view is set.
        if (AlApp.isDevice0() == 8) {
            APIWrap.setActivityFullScreen(activity, AlApp.in_fullscreen == 1);
        }
        
        activity.setContentView(id);
        
        if (full_screen && AlApp.IS_API < 11) {
            window.setFeatureDrawableResource(
                    Window.FEATURE_LEFT_ICON,
                    R.drawable.icon);
        }

        try {
            TypedArray aa;
            int color;

            // Reads the background from index 0 of the first styled array and the text color from
            // index 2 of the second, with the current AlApp values as defaults. An exception stops
            // the update at that point, so either color may keep its earlier value.
            aa = activity.obtainStyledAttributes(R.attr.mainBackColor, com.obrovex.alreader.R.styleable.allThemeColor);
            color = aa.getColor(0, AlApp.colorMainBack);
            aa.recycle();
            AlApp.colorMainBack = color;

            aa = activity.obtainStyledAttributes(R.attr.mainTextColor, com.obrovex.alreader.R.styleable.allThemeColor);
            color = aa.getColor(2, AlApp.colorMainText);
            aa.recycle();
            AlApp.colorMainText = color;
        } catch (Exception ee) {
        }
        
        // The dialog texture, when available, replaces the plain background color just read from
        // the theme.
        Drawable d0 = APIWrap.getDialogDrawable();
        if (d0 != null) {
            window.setBackgroundDrawable(d0);
        } else {
            window.setBackgroundDrawable(new ColorDrawable(AlApp.colorMainBack));
        }
        
        setActionBarColor(activity);
    }    

    
    /**
     * Returns early only when the device controller reports no front light. An exception in that
     * check is ignored and the adjustment still runs, and any later exception abandons the change
     * silently.
     */
    public static void setOnyxBacklight(Activity activity, boolean plus) {
        try {
            if (!DeviceInfo.singleton().getDeviceController()
                    .hasFrontLight(activity)) {
                return;
            }
        } catch (Exception e) {
        }

        try {
            boolean fllag = FrontLightController.isLightOn(activity);
            // A light that is off is only switched on when increasing; a decrease continues from
            // the stored brightness.
            if (!fllag) {
                if (plus)
                    FrontLightController.turnOn(activity);
            }
            int brightness = FrontLightController.getBrightness(activity);
            Log.e("onyx brightness", Integer.toString(brightness));

            // The step grows with the level. Increasing: 80 or more adds 10, 5–79 adds 5, and
            // below 5 adds 1. Decreasing: above 80 subtracts 10, 6–80 subtracts 5, and 5 or less
            // subtracts 1. So 80 goes up to 90 but down to 75, and 1 goes down to 0.
            if (plus) {
                if (brightness >= 80) {
                    brightness += 10;
                } else if (brightness >= 5) {
                    brightness += 5;
                } else {
                    ++brightness;
                }
            } else {
                if (brightness > 80) {
                    brightness -= 10;
                } else if (brightness > 5) {
                    brightness -= 5;
                } else {
                    --brightness;
                }

            }
            // Reaching 0 or below turns the light off instead of setting a brightness; values
            // above 255 are clamped.
            if (brightness <= 0) {
                FrontLightController.turnOff(activity);
                return;
            }
            if (brightness > 255)
                brightness = 255;

            FrontLightController.setBrightness(activity, brightness);
        } catch (Exception e) {
        }
    }

    /**
     * Reads the system SCREEN_BRIGHTNESS and moves it by 10, clamped to 0..255. On device codes 7
     * and 10 an increase raises the value; on every other device the direction is reversed, so an
     * increase lowers it. For example, 250 plus on device 7 gives 260, clamped to 255.
     */
    public static void setTexetBacklight(Activity activity, boolean plus) {
        try {
            int val = Settings.System.getInt(activity.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS);

            if (AlApp.isDevice0() == 7 || AlApp.isDevice0() == 10) {
                if (plus)
                    val += 10;
                else
                    val -= 10;
            } else {
                if (plus)
                    val -= 10;
                else
                    val += 10;
            }

            if (val < 0)
                val = 0;
            if (val > 255)
                val = 255;

            PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);

            try {
                // Tries the two-argument setBacklight first; the one-argument form is looked up
                // only when neither handle has been found, and both lookups repeat on each call
                // until one succeeds.
                if (texetBacklight0 == null && texetBacklight1 == null) {
                    Class<?>[] parameters = new Class<?>[2];
                    parameters[0] = Integer.TYPE;
                    parameters[1] = Context.class;
                    texetBacklight0 = PowerManager.class.getMethod("setBacklight", parameters);
                }
            } catch (Exception ee) {
            }

            try {
                if (texetBacklight0 == null && texetBacklight1 == null) {
                    Class<?>[] parameters = new Class<?>[1];
                    parameters[0] = Integer.TYPE;
                    texetBacklight1 = PowerManager.class.getMethod("setBacklight", parameters);
                }
            } catch (Exception ee) {
            }

            // Failure of the reflective call is only logged; the inner catch lets the new value
            // still be written to the system settings.
            try {
                if (texetBacklight0 != null) {
                    Object[] parameters = new Object[2];
                    parameters[0] = Integer.valueOf(val);
                    parameters[1] = activity;
                    texetBacklight0.invoke(powerManager, parameters);
                } else if (texetBacklight1 != null) {
                    Object[] parameters = new Object[1];
                    parameters[0] = Integer.valueOf(val);
                    texetBacklight1.invoke(powerManager, parameters);
                } else
                    Log.e("texet backlight", "not found");
            } catch (Exception ee) {
                ee.printStackTrace();
                Log.e("texet backlight", "error");
            }

            // Reached whenever the initial read succeeds, so the settings value follows the
            // backlight change.
            Settings.System.putInt(activity.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS, val);
        } catch (Exception ee) {
            ee.printStackTrace();
            Log.e("texet backlight", "global error");
        }
    }

    /**
     * Same brightness mapping as setHardBacklight, applied to a dialog's window; only device code
     * 0 is adjusted.
     */
    public static void setHardBacklightPreferency(Dialog dialog) {
        if (AlApp.isDevice0() == 0)
            try {
                WindowManager.LayoutParams lp;
                lp = dialog.getWindow().getAttributes();
                
                int b1 = ProfileManager.getBrigthness();
                // With the top bit clear the window gets -1, which Android treats as no override,
                // so the system brightness applies.
                if ((b1 & 0x80000000) == 0) {
                    // nothing, use default light;
                    lp.screenBrightness = -1;
                } else if (ProfileManager.isBrightnessSlide()) {
                    // Slide mode takes bits 8–15, caps them at 200, raises them to the profile
                    // minimum and subtracts 100. For example, 180 gives 0.8 and 200 gives 1.0,
                    // while 100 gives 0.0 and below 100 a negative value that counts as no
                    // override.
                    b1 = (b1 & 0x0000FF00) >> 8; // vary back light

                    if (b1 > 200)
                        b1 = 200;
                    if (b1 < ProfileManager.getMinSlideBacklight()) {
                        b1 = ProfileManager.getMinSlideBacklight();
                    }

                    b1 -= 100;
                    
                    lp.screenBrightness = (float) b1 / (float) 100;
                } else {
                    // Step mode maps the low three bits through getRealBright and keeps five bits.
                    // 29 is kept as is, 30–31 become 28 and 0 becomes 1. Levels up to 10 give
                    // b/100, so 1 gives 0.01 and 10 gives 0.10. Level 29 gives 0.12, and 11–28
                    // give (b−8)/20, so 11 gives 0.15 and 28 gives 1.0.
                    b1 = PrefManager.getRealBright(b1 & 0x7);

                    b1 &= 0x1f;
                    if (b1 != 29) {
                        if (b1 > 28) {
                            b1 = 28;
                        } else if (b1 == 0) {
                            b1 = 1;
                        }
                    }
                    if (b1 <= 10) {
                        lp.screenBrightness = (float) b1 / (float) 100;
                    } else {
                        if (b1 == 29) {
                            lp.screenBrightness = 12f / 100;
                        } else {
                            b1 -= 8;
                            lp.screenBrightness = (float) b1 / (float) 20;
                        }
                    }

                }
                
                
                dialog.getWindow().setAttributes(lp);
            } catch (Exception e) {
                e.printStackTrace();
            }
    }
    
    
    
    /**
     * Maps the profile brightness onto the activity window with the rules traced in
     * setHardBacklightPreferency; only device code 0 is changed, and errors are printed and
     * ignored.
     */
    public static void setHardBacklight(Activity activity) {
        if (AlApp.isDevice0() == 0)
        try {
            WindowManager.LayoutParams lp;
            lp = activity.getWindow().getAttributes();
            
            int b1 = ProfileManager.getBrigthness();
            if ((b1 & 0x80000000) == 0) {
                // nothing, use default light;
                lp.screenBrightness = -1;
            } else if (ProfileManager.isBrightnessSlide()) {
                b1 = (b1 & 0x0000FF00) >> 8; // vary back light

                if (b1 > 200)
                    b1 = 200;
                if (b1 < ProfileManager.getMinSlideBacklight()) {
                    b1 = ProfileManager.getMinSlideBacklight();
                }

                b1 -= 100;
                
                lp.screenBrightness = (float) b1 / (float) 100;
            } else {
                b1 = PrefManager.getRealBright(b1 & 0x7);

                b1 &= 0x1f;
                if (b1 != 29) {
                    if (b1 > 28) {
                        b1 = 28;
                    } else if (b1 == 0) {
                        b1 = 1;
                    }
                }
                if (b1 <= 10) {
                    lp.screenBrightness = (float) b1 / (float) 100;
                } else {
                    if (b1 == 29) {
                        lp.screenBrightness = 12f / 100;
                    } else {
                        b1 -= 8;
                        lp.screenBrightness = (float) b1 / (float) 20;
                    }
                }

            }
            
            
            activity.getWindow().setAttributes(lp);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }  
    

    /**
     * Sets the orientation both on the activity and in the window layout parameters, then
     * reapplies the parameters so the window takes the new value.
     */
    public static void setRealRotate(Activity activity, int orient) {
        activity.setRequestedOrientation(orient);

        WindowManager.LayoutParams lp;
        lp = activity.getWindow().getAttributes();
        lp.screenOrientation = orient;

        activity.getWindow().setAttributes(lp);
    }

   
    
    public static void setOnResume(Activity activity, boolean isBoot) {
        int what = PrefManager.getInt(R.string.keymain_rotate);

        // Values outside 0..7 leave the orientation unchanged. Below API 9 the sensor and
        // reverse orientations fall back to the older constants.
        if (what >= 0 && what <= 7) {
            try {
                
                // 0 is unspecified and 1 follows the sensor in all directions. 2 and 3 follow the
                // sensor within portrait or landscape, 4 and 5 fix portrait or landscape, and 6
                // and 7 use the reverse orientations.
                switch (what) {
                case 0:
                    setRealRotate(activity, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    break;
                case 1:
                    setRealRotate(activity, (AlApp.IS_API < 9) ? ActivityInfo.SCREEN_ORIENTATION_SENSOR
                            : ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                    break;

                case 2:
                    setRealRotate(activity, (AlApp.IS_API < 9) ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                            : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    break;
                case 3:
                    setRealRotate(activity, (AlApp.IS_API < 9) ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                            : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    break;

                case 4:
                    setRealRotate(activity, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
                case 5:
                    setRealRotate(activity, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;

                case 6:
                    if (AlApp.IS_API < 9)
                        setRealRotate(activity, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    else
                        setRealRotate(activity, ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    break;

                case 7:
                    if (AlApp.IS_API < 9)
                        setRealRotate(activity, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    else
                        setRealRotate(activity, ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        // Only a boot call reapplies the hardware brightness after the orientation.
        if (isBoot) {
            APIWrap.setHardBacklight(activity);
        }
    }

    /**
     * The mask covers both FULLSCREEN and FORCE_NOT_FULLSCREEN, so setting one clears the other.
     * When full screen is asked for but screen flag 16384 is set, the window is still forced out
     * of full screen after the wrapper has run.
     */
    public static void setActivityFullScreen(Activity activity, boolean flag) {
        if (flag) {
			APIWrap.setWrapFullScreen(activity, true, true);
            if (PrefManager.getScreenFlag(16384)) {
                activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            } else {
                activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            }
        } else {
			APIWrap.setWrapFullScreen(activity, false, true);
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }
    }
    
    /**
     * Device code 8 always uses the hard-key variant. In action bar mode on API 11+ the action bar
     * is brightened, then APIWrap11 handles it. On API 14+ without action bar, a soft panel sends
     * the call to APIWrap11, otherwise to the hard-key variant. API 11–13 without action bar and
     * anything below 11 do nothing.
     */
    public static void setWrapFullScreen(Activity activity, boolean full, boolean used) {
        if (AlApp.isDevice0() == 8) {
            APIWrap14.setWrapFullScreenHardKey(activity, full);
        } else if (AlApp.IS_API >= 11 && modeActionBar) {
            setActionBright(activity);
            APIWrap11.setWrapFullScreen(activity, full, used);
        } else if (AlApp.IS_API >= 14 && !modeActionBar && detectSoftPanel0) {
            APIWrap11.setWrapFullScreen(activity, full, used);
        } else if (AlApp.IS_API >= 14 && !modeActionBar) {
            APIWrap14.setWrapFullScreenHardKey(activity, full);
        }
    }
    
    /**
     * Does nothing below API 8.
     */
    public static void setBtnBright(WindowManager.LayoutParams lp, boolean val) {
        if (AlApp.IS_API >= 8)
            APIWrap8.setBtnBright(lp, val);
    }    
    
    /**
     * Returns whether a toggle was sent; false means the caller has no action bar to toggle.
     */
    public static boolean togleActionBar(Activity activity) {
        if (AlApp.IS_API >= 11 && modeActionBar) {
            APIWrap11.togleActionBar(activity);
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Returns the helper's result in action bar mode and false otherwise.
     */
    public static boolean showIfHideActionBar(Activity activity) {
        if (AlApp.IS_API >= 11 && modeActionBar) {
            return APIWrap11.showIfHideActionBar(activity);
        } else {
            return false;
        }
    }
    
    /**
     * Multi-touch is only read above API 5; older levels report a single pointer.
     */
    public static final int getPointerCount(MotionEvent ev)	{
        if (AlApp.IS_API > 5) {
            return APIWrap5.getPointerCount(ev);
        } else {
            return 1;
        }
    }
    
    /**
     * Below API 6 the id is not used and the coordinate of the sole pointer is returned.
     */
    public static final float getX(MotionEvent ev, int id) {
        if (AlApp.IS_API > 5) {
            return APIWrap5.getX(ev, id);
        } else {
            return ev.getX();
        }
    }
    
    /**
     * Same API split as getX, for the vertical coordinate.
     */
    public static final float getY(MotionEvent ev, int id) {
        if (AlApp.IS_API > 5) {
            return APIWrap5.getY(ev, id);
        } else {
            return ev.getY();
        }
    }    

    
    /**
     * Does nothing below API 11.
     */
    public static final void registerMediaButtonEventReceiver(Activity activity, AudioManager audioManager) {
        if (AlApp.IS_API >= 11) {
            APIWrap11.registerMediaButtonEventReceiver(activity, audioManager);
        }
    }    
    
    /**
     * Mirrors registerMediaButtonEventReceiver with the same API 11 gate.
     */
    public static final void unregisterMediaButtonEventReceiver(Activity activity, AudioManager audioManager) {
        if (AlApp.IS_API >= 11) {
            APIWrap11.unregisterMediaButtonEventReceiver(activity, audioManager);
        }
    }    

    
    /**
     * Returns null below API 19, so callers must handle a missing path.
     */
    public static final String getSpecialPath(Context context, Uri uri) {
        if (AlApp.IS_API >= 19) {
            return APIWrap19.getSpecialPath(context, uri);
        } else {
            return null;
        }
    }
    
    
    /**
     * Reports false below API 26 without adding a shortcut.
     */
    public static final boolean addShortCut(Context context, Intent intent, Icon icon, String shortcutId) {
        if (AlApp.IS_API >= 26) {
            return APIWrap26.addShortCut(context, intent, icon, shortcutId);
        } else {
            return false;
        }
    }
}
