package com.obrovex.util;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.GridView;

import com.obrovex.alr.AlApp;
import com.obrovex.alr.BrightLayout;
import com.obrovex.alr.MediaButtonReceiver;
import com.obrovex.alr.PrefManager;
import com.obrovex.alr.ProfileManager;

import java.io.File;
import java.net.CookieHandler;
import java.net.CookieManager;

/**
 * Action bar, clipboard, list and system-UI calls, which APIWrap uses from API 11 on. Calls on
 * the action bar do nothing when the window has none.
 */
public class APIWrap11 {
	/** Shade alpha of the stepped brightness levels 0..7, as BrightLayout paints them. */
	private static final int[] SHADE = {0, 0x0c, 0x19, 0x2b, 0x40, 0x59, 0x80, 0xa9};

	public static final void copy2Clipboard(String st) {
		ClipboardManager clip = (ClipboardManager) AlApp.ourInstance.getSystemService(Context.CLIPBOARD_SERVICE);
		clip.setPrimaryClip(ClipData.newPlainText(null, st));
	}

	/** Height of the shown action bar, where a menu dropped from the top must start; else 0. */
	public static final int getActionBarTopRectangle(Activity activity) {
		ActionBar ab = activity.getActionBar();
		return ab != null && ab.isShowing() ? ab.getHeight() : 0;
	}

	/** True when less than need megabytes are free for the app on the volume of the folder. */
	public static final boolean getLowFreeSpace(File sdCardDirectory, int need) {
		return sdCardDirectory.getUsableSpace() < ((long) need << 20);
	}

	public static final int getNumColumns(GridView grid) {
		return grid.getNumColumns();
	}

	/** Keeps the cookies of the app's own HTTP connections between requests. */
	public static final Object initCookies() {
		CookieManager cm = new CookieManager();
		CookieHandler.setDefault(cm);
		return cm;
	}

	public static final void invalidateMenu(Activity activity) {
		activity.invalidateOptionsMenu();
	}

	/** The home button of the action bar opens the slide menu. */
	public static final void prepareSlideMenu(Activity activity) {
		ActionBar ab = activity.getActionBar();
		if (ab != null) {
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setHomeButtonEnabled(true);
		}
	}

	public static final void registerMediaButtonEventReceiver(Activity activity, AudioManager audioManager) {
		audioManager.registerMediaButtonEventReceiver(new ComponentName(activity, MediaButtonReceiver.class));
	}

	public static final void unregisterMediaButtonEventReceiver(Activity activity, AudioManager audioManager) {
		audioManager.unregisterMediaButtonEventReceiver(new ComponentName(activity, MediaButtonReceiver.class));
	}

	/** The action bar takes the menu background colour. */
	public static final void setActionBarColor(Activity activity) {
		setBarColor(activity, PrefManager.getMenuBackColor());
	}

	/**
	 * The action bar takes the menu background colour darkened by the shade the reading screen
	 * lays over the page (BrightLayout.levelBright), so both look equally bright.
	 */
	public static final void setActionBright(Activity activity) {
		int a = 0, l = BrightLayout.levelBright;
		if (l > 0 && (!PrefManager.isEink0() || AlApp.isDevice0() == 0))
			a = ProfileManager.isBrightnessSlide() ? (int) (l * 2.55) : SHADE[l & 7];
		int c = PrefManager.getMenuBackColor(), k = 255 - a;
		setBarColor(activity, (((c >> 16) & 0xff) * k / 255) << 16 | (((c >> 8) & 0xff) * k / 255) << 8 | (c & 0xff) * k / 255);
	}

	private static void setBarColor(Activity activity, int color) {
		ActionBar ab = activity.getActionBar();
		if (ab != null)
			ab.setBackgroundDrawable(new ColorDrawable(0xFF000000 | color));
	}

	/** Before API 18 the home-as-up indicator cannot be changed, so the drawer icon is the home icon. */
	public static final void setSlideIndicator(Activity activity, Drawable dd) {
		ActionBar ab = activity.getActionBar();
		if (ab != null)
			ab.setIcon(dd);
	}

	public static final void setWrapFastScrollAlwaysVisible(AbsListView list) {
		list.setFastScrollAlwaysVisible(true);
	}

	/**
	 * Full screen dims the system bars. With used, the action bar (in action-bar mode) is hidden
	 * or shown too; without it, an action bar the user brought back stays.
	 */
	public static final void setWrapFullScreen(Activity activity, boolean full, boolean used) {
		activity.getWindow().getDecorView().setSystemUiVisibility(
				full ? View.SYSTEM_UI_FLAG_LOW_PROFILE : View.SYSTEM_UI_FLAG_VISIBLE);
		ActionBar ab = activity.getActionBar();
		if (used && APIWrap.modeActionBar && ab != null) {
			if (full)
				ab.hide();
			else
				ab.show();
		}
	}

	/**
	 * Asked before setContentView: the window gets an action bar, which carries the title and
	 * icon of a secondary screen (full_screen) and the menu of the reading screen.
	 */
	public static final void setWrapOnCreate0(Activity activity, boolean full_screen) {
		activity.requestWindowFeature(Window.FEATURE_ACTION_BAR);
	}

	public static final void showAsAction(MenuItem item, int param) {
		item.setShowAsAction(param);
	}

	/** Shows a hidden action bar; true when it was hidden. */
	public static final boolean showIfHideActionBar(Activity activity) {
		ActionBar ab = activity.getActionBar();
		if (ab == null || ab.isShowing())
			return false;
		ab.show();
		return true;
	}

	public static final void togleActionBar(Activity activity) {
		ActionBar ab = activity.getActionBar();
		if (ab == null)
			return;
		if (ab.isShowing())
			ab.hide();
		else
			ab.show();
	}
}
