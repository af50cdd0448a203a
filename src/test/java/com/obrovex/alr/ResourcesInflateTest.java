package com.obrovex.alr;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceActivity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.PopupMenu;

import com.reader.implement.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Inflates every layout, menu and preference screen of src/main/res, each looked up in R by its
 * file name.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourcesInflateTest {

	public static class Prefs extends PreferenceActivity {
	}

	private static int[] ids(String dir, Class<?> r) throws Exception {
		File[] files = new File("src/main/res/" + dir).listFiles();
		int[] ids = new int[files.length];
		for (int i = 0; i < files.length; i++)
			ids[i] = r.getField(files[i].getName().replaceFirst("\\..*$", "")).getInt(null);
		return ids;
	}

	@Test
	public void everyLayoutInflates() throws Exception {
		// The header and status bar views cast their context to the reader activity.
		AlReader3Activity act = Robolectric.buildActivity(AlReader3Activity.class).get();
		FrameLayout parent = new FrameLayout(act);
		for (int id : ids("layout", R.layout.class))
			assertNotNull(LayoutInflater.from(act).inflate(id, parent, false));
	}

	@Test
	public void everyMenuInflates() throws Exception {
		AlReader3Activity act = Robolectric.buildActivity(AlReader3Activity.class).get();
		for (int id : ids("menu", R.menu.class)) {
			PopupMenu popup = new PopupMenu(act, new FrameLayout(act));
			popup.inflate(id);
			assertTrue(popup.getMenu().size() > 0);
		}
	}

	@SuppressWarnings("deprecation")
	@Test
	public void everyPreferenceScreenInflates() throws Exception {
		for (int id : ids("xml", R.xml.class)) {
			if (id == R.xml.file_paths) continue;
			Prefs prefs = Robolectric.buildActivity(Prefs.class).create().get();
			prefs.addPreferencesFromResource(id);
			assertTrue(prefs.getPreferenceScreen().getPreferenceCount() > 0);
		}
	}
}
