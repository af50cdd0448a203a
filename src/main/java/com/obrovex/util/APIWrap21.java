package com.obrovex.util;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.Drawable;

import com.obrovex.alr.AlApp;
import com.obrovex.alr.PrefManager;

/**
 * Material-era calls, which APIWrap uses from API 21 on.
 */
public class APIWrap21 {
	/** Flat action bar, without the elevation shadow over the page. */
	public static final void disableShadow(Activity activity) {
		ActionBar ab = activity.getActionBar();
		if (ab != null)
			ab.setElevation(0);
	}

	/** Dialogs in the light material style for the inverse and white themes, else the dark one. */
	public static final AlertDialog.Builder getAlertBuilder(Activity act) {
		return new AlertDialog.Builder(act, AlApp.isInverse || PrefManager.isNeedWhiteTheme()
				? android.R.style.Theme_Material_Light_Dialog_Alert : android.R.style.Theme_Material_Dialog_Alert);
	}

	/** The drawer indicator in place of the home-as-up arrow. */
	public static final void setSlideIndicator(Activity activity, Drawable dd) {
		ActionBar ab = activity.getActionBar();
		if (ab != null)
			ab.setHomeAsUpIndicator(dd);
	}
}
