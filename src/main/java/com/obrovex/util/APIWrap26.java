package com.obrovex.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;

/**
 * Home-screen shortcut, which APIWrap uses from API 26 on. The caller's name of the shortcut is
 * both its id and its label. False when the launcher cannot pin shortcuts.
 */
public class APIWrap26 {
	public static final boolean addShortCut(Context context, Intent intent, Icon icon, String shortcutId) {
		ShortcutManager sm = context.getSystemService(ShortcutManager.class);
		if (sm == null || !sm.isRequestPinShortcutSupported())
			return false;
		ShortcutInfo si = new ShortcutInfo.Builder(context, shortcutId)
				.setShortLabel(shortcutId)
				.setIcon(icon)
				.setIntent(intent)
				.build();
		return sm.requestPinShortcut(si, null);
	}
}
