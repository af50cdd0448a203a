/*
 * Builds a settings screen as a tree of preferences loaded from XML resources. The resource set is
 * picked by the level from PrefManager.isSimple, the stored profile number, AlApp.is_touch and
 * AlApp.isDevice0. Three entries have no page of their own: clicking one closes the screen with a
 * result code that the caller must act on. Each summary shows its preference's current value. The
 * summaries are filled in onResume and then kept current by a listener that is registered in
 * onResume and removed in onPause. When AlApp.isDevice0() is 1, two raw scan codes scroll the
 * list.
 */
package com.obrovex.alr;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.WindowManager;

import com.obrovex.util.APIWrap;
import com.reader.implement.R;

import java.util.Map;

public class AlReader3Options extends PreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Dialog background from APIWrap.getDialogDrawable, read once in onCreate. When it is
     * non-null, it also becomes the background of a nested screen's dialog in
     * onPreferenceTreeClick.
     */
    private Drawable draw = null;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        APIWrap.verifyLocale(this);
        // The mask argument limits the change to the hardware-acceleration flag, which is set when
        // APIWrap.isHardware0 is true and cleared otherwise.
        if (AlApp.IS_API >= 11) {
            getWindow().setFlags(APIWrap.isHardware0 ? WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED : 0,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }

        // Runs before super.onCreate so that its changes to the activity are in place before any
        // preference view is built.
        APIWrap.setWhiteTheme(this);

        super.onCreate(savedInstanceState);

        if (AlApp.IS_API >= 11 && getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setHomeButtonEnabled(true);
        }

        AlFont.reinitExternalFont();

        // Level 2 loads the full files, level 1 the _simple files and any other value the _simple0
        // files. Within each level, profile number 1, 2 or 3 picks its own profile file, and any
        // other number falls back to profile 0.
        int l = PrefManager.isSimple();

        if (l == 2) {
            addPreferencesFromResource(R.xml.preference1);

            switch (PrefManager.getInt(R.string.keyprofile_number)) {
                case 1:
                    addPreferencesFromResource(R.xml.profile1);
                    break;
                case 2:
                    addPreferencesFromResource(R.xml.profile2);
                    break;
                case 3:
                    addPreferencesFromResource(R.xml.profile3);
                    break;
                default:
                    addPreferencesFromResource(R.xml.profile0);
                    break;
            }

            addPreferencesFromResource(R.xml.preference_style);
            addPreferencesFromResource(AlApp.is_touch ? R.xml.preference_touch
                    : R.xml.preference_touch_wotouch);
            // isDevice0() returning 0 selects preference_tune and any other value selects the
            // _einc file. Both simpler levels use the same preference_tune_simple pair.
            addPreferencesFromResource(AlApp.isDevice0() == 0 ? R.xml.preference_tune
                    : R.xml.preference_tune_einc);
        } else {
            if (PrefManager.isSimple() == 1) {
                addPreferencesFromResource(R.xml.preference1_simple);

                switch (PrefManager.getInt(R.string.keyprofile_number)) {
                    case 1:
                        addPreferencesFromResource(R.xml.profile1_simple);
                        break;
                    case 2:
                        addPreferencesFromResource(R.xml.profile2_simple);
                        break;
                    case 3:
                        addPreferencesFromResource(R.xml.profile3_simple);
                        break;
                    default:
                        addPreferencesFromResource(R.xml.profile0_simple);
                        break;
                }

                addPreferencesFromResource(AlApp.is_touch ? R.xml.preference_touch_simple
                        : R.xml.preference_touch_wotouch);
                addPreferencesFromResource(AlApp.isDevice0() == 0 ? R.xml.preference_tune_simple
                        : R.xml.preference_tune_simple_einc);
            } else {
                addPreferencesFromResource(R.xml.preference1_simple0);

                switch (PrefManager.getInt(R.string.keyprofile_number)) {
                    case 1:
                        addPreferencesFromResource(R.xml.profile1_simple0);
                        break;
                    case 2:
                        addPreferencesFromResource(R.xml.profile2_simple0);
                        break;
                    case 3:
                        addPreferencesFromResource(R.xml.profile3_simple0);
                        break;
                    default:
                        addPreferencesFromResource(R.xml.profile0_simple0);
                        break;
                }

                addPreferencesFromResource(AlApp.is_touch ? R.xml.preference_touch_simple0
                        : R.xml.preference_touch_wotouch);
                addPreferencesFromResource(AlApp.isDevice0() == 0 ? R.xml.preference_tune_simple
                        : R.xml.preference_tune_simple_einc);
            }
        }

        // Added after every level's files, so it is always the last group in the tree.
        addPreferencesFromResource(R.xml.preference_level);

        // findPreference returns null when the loaded tree has no such key, so each hookup is
        // skipped in that case. The result codes are 1 for code page, 3 for tune format and 2 for
        // backup/restore.
        Preference p1 = getPreferenceManager().findPreference(
                AlApp.main_resource.getString(R.string.keyscreen_codepage));
        if (p1 != null) {
            p1.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference arg0) {
                    setResult(1);
                    finish();
                    return true;
                }
            });
            // Shown but disabled when the application reports that the code page can't be changed.
            // canChangeTune does the same below for the tune entry.
            p1.setEnabled(AlApp.ourInstance.canChangeCodePage());
        }

        p1 = getPreferenceManager().findPreference(
                AlApp.main_resource.getString(R.string.keyscreen_tuneformat));
        if (p1 != null) {
            p1.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference arg0) {
                    setResult(3);
                    finish();
                    return true;
                }
            });
            p1.setEnabled(AlApp.ourInstance.canChangeTune());
        }

        p1 = getPreferenceManager().findPreference(
                AlApp.main_resource.getString(R.string.keyscreen_backuprestore));
        if (p1 != null) {
            p1.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference arg0) {
                    setResult(2);
                    finish();
                    return true;
                }
            });
        }

        draw = APIWrap.getDialogDrawable();

        // The dialog drawable takes priority. Without it, only API levels below 14 with a white or
        // inverse theme get a solid AlApp.colorMainBack; otherwise the window background is left
        // alone.
        if (draw != null) {
            getWindow().setBackgroundDrawable(draw);
        } else {
            if (AlApp.IS_API < 14
                    && (PrefManager.isNeedWhiteTheme() || PrefManager
                    .isThemeInverse(false))) {
                getWindow().setBackgroundDrawable(
                        new ColorDrawable(AlApp.colorMainBack));
            }
        }

        setTitle(getApplicationFingerprint(this));
    }

    /**
     * Returns versionName followed by versionCode in parentheses. Any exception, such as the
     * package not being found, is printed and the application name is returned instead.
     */
    public static String getApplicationFingerprint(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionName
                    + " ("
                    + context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionCode + ")";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return AlApp.main_resource.getString(R.string.app_name);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        // Updates the summary of a value changed while the screen is visible. A key with no
        // preference in this tree yields null, which fails every instanceof test, so nothing
        // changes.
        Preference pref = findPreference(key);

        if (pref instanceof AlIntListPreference) {
            // integer lists keep their own summary
        } else if (pref instanceof ListPreference) {
            // Set summary to be the user-description for the selected value
            pref.setSummary(((ListPreference) pref).getEntry());
        } else if (pref instanceof EditTextPreference) {
            pref.setSummary(((EditTextPreference) pref).getText());
        } else if (pref instanceof AlFontPref) {
            pref.setSummary(((AlFontPref) pref).getText());
        } else if (pref instanceof AlSkinPref) {
            pref.setSummary(((AlSkinPref) pref).getText());
        }
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen g, final Preference arg) {
        // A nested PreferenceScreen shows its items in its own Dialog. On API 11+ that dialog is
        // passed to APIWrap.setHardBacklightPreferency when it already exists.
        if (AlApp.IS_API >= 11) {
            if (arg != null && arg instanceof PreferenceScreen)
                if (((PreferenceScreen) arg).getDialog() != null) {
                    Dialog td = ((PreferenceScreen) arg).getDialog();

                    if (td != null) {
                        APIWrap.setHardBacklightPreferency(td);
                    }


                }

        }

        // Gives the nested dialog's decor view the same background as this window. Any exception
        // while reaching it is swallowed so the click still reaches super.
        try {
            if (arg != null && draw != null && arg instanceof PreferenceScreen
                    && ((PreferenceScreen) arg).getDialog() != null) {
                if (draw != null) {
                    ((PreferenceScreen) arg).getDialog().getWindow().getDecorView()
                            .setBackgroundDrawable(draw);
                }
            }
        } catch (Exception e) {

        }
        return super.onPreferenceTreeClick(g, arg);
    }

    @Override
    protected void onResume() {
        super.onResume();
        APIWrap.setOnResume(this, true);

        APIWrap.verifyLocale(this);

        // Show the current values as summaries
        for (Map.Entry<String, ?> i : getPreferenceScreen().getSharedPreferences()
                .getAll().entrySet()) {
            // Walks every stored key, not just the displayed ones. Keys with no preference here
            // are skipped, and so are AlIntListPreference entries, which keep their own summary as
            // in onSharedPreferenceChanged.
            Preference pref = findPreference(i.getKey());
            if (pref == null | pref instanceof AlIntListPreference) continue;
            else if (pref instanceof ListPreference) {
                // Set summary to be the user-description for the selected value
                pref.setSummary(((ListPreference) pref).getEntry());
            } else if (pref instanceof EditTextPreference) {
                pref.setSummary(((EditTextPreference) pref).getText());
            } else if (pref instanceof AlFontPref) {
                pref.setSummary(((AlFontPref) pref).getText());
            } else if (pref instanceof AlSkinPref) {
                pref.setSummary(((AlSkinPref) pref).getText());
            }
        }

        // Registered only after the summaries are filled and removed again in onPause. Changes are
        // therefore tracked only while this activity is resumed.
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        // Unregister the listener
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
        AlApp.ourInstance.resetArchiveName();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Puts the last visible row at the top of the list. For example, if rows 10 to 17 are visible,
     * row 17 becomes the first. Nothing moves when the last visible row is the final item.
     */
    private void scrollToNext() {
        int i = getListView().getLastVisiblePosition();

        if (i < getListView().getCount() - 1)
            getListView().setSelectionFromTop(i, 0);
    }

    /**
     * Takes the row after the first visible one, clamped to the last index. It is placed with a
     * top offset equal to the list height. With 12 items and row 10 first visible, i becomes 11,
     * which is also the clamp limit.
     */
    private void scrollToPrevious() {
        int i = getListView().getFirstVisiblePosition() + 1;
        if (i >= getListView().getCount() - 1)
            i = getListView().getCount() - 1;

        getListView().setSelectionFromTop(i, getListView().getHeight());
    }

    /**
     * Swallows key-up for the same two scan codes that onKeyDown consumes, so the default key-up
     * handling never sees half of a consumed press.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (AlApp.isDevice0() == 1 && keyCode == 0) {
            switch (event.getScanCode()) {
                case 105:
                case 106:
                    return true;
                default:
                    break;
            }
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flagP = false;
        boolean flagN = false;

        // keyCode 0 is KeyEvent.KEYCODE_UNKNOWN, so only the raw scan code identifies these keys.
        // Scan code 105 calls scrollToPrevious and 106 calls scrollToNext. Every other key goes to
        // super.
        if (AlApp.isDevice0() == 1 && keyCode == 0) {
            switch (event.getScanCode()) {
                case 105:
                    flagN = true;
                    break;
                case 106:
                    flagP = true;
                    break;
                default:
                    break;
            }
        }

        if (flagN) {
            scrollToPrevious();
            return true;
        } else if (flagP) {
            scrollToNext();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Result 0 equals Activity.RESULT_CANCELED. It is distinct from the codes 1 to 3
                // set by the entries in onCreate.
                setResult(0, null);
                finish();
                return true;
            default:
                break;
        }

        // Any other item is reported unhandled directly, without calling super.
        return false;
    }


}
