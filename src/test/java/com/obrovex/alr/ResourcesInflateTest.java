/*
 * Checks that every resource file under src/main/res/layout, menu and xml inflates under
 * Robolectric, finding each file's id by reflection on the generated R class through ids. Layouts
 * and menus are inflated against a built but not created reader activity, and each preference file
 * is loaded into its own fresh Prefs activity. Beyond plain inflation, a few checks pin down the
 * view parents, layout params and menu item positions that the reader code casts or indexes.
 */
package com.obrovex.alr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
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

	/**
	 * A bare host for addPreferencesFromResource; it adds nothing, so a failure comes from the XML
	 * itself.
	 */
	public static class Prefs extends PreferenceActivity {
	}

	/**
	 * Maps each file name to the static int field of the same name in the given R class, for
	 * example "main_slide.xml" to R.layout.main_slide; the regex strips everything from the first
	 * dot. A file without a matching field throws NoSuchFieldException and fails the test. The
	 * path is relative, so the tests must run with the module root as working directory.
	 */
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
		// Gives each inflated root FrameLayout params without attaching it, since attachToRoot is
		// false.
		FrameLayout parent = new FrameLayout(act);
		for (int id : ids("layout", R.layout.class))
			assertNotNull(LayoutInflater.from(act).inflate(id, parent, false));

		// The reader moves header and status bar within vis_all1, and casts the drawer's params.
		View main = LayoutInflater.from(act).inflate(R.layout.main_slide, parent, false);
		assertEquals(main.findViewById(R.id.vis_all1), main.findViewById(R.id.header_layout).getParent());
		assertEquals(main.findViewById(R.id.vis_all1), main.findViewById(R.id.status_layout).getParent());
		assertTrue(main.findViewById(R.id.left_drawer).getLayoutParams() instanceof DrawerLayout.LayoutParams);
		assertTrue(LayoutInflater.from(act).inflate(R.layout.openfile, parent, false).findViewById(android.R.id.list) instanceof ListView);
	}

	@Test
	public void everyMenuInflates() throws Exception {
		AlReader3Activity act = Robolectric.buildActivity(AlReader3Activity.class).get();
		// Each menu must hold at least one item.
		for (int id : ids("menu", R.menu.class))
			assertTrue(menu(act, id).size() > 0);

		// Items the code addresses by index.
		assertEquals(6, menu(act, R.menu.openmenu).getItem(0).getSubMenu().size());
		assertEquals(6, menu(act, R.menu.recentmenu).getItem(0).getSubMenu().size());
		assertEquals(6, menu(act, R.menu.globalmenu).getItem(0).getSubMenu().size());
		assertEquals(R.id.recentmenu_removedeleted, menu(act, R.menu.netlibrarymenu).getItem(6).getItemId());
		assertEquals(R.id.slideaction_b6, menu(act, R.menu.mainmenu2_slide).getItem(6).getItemId());
		assertTrue(menu(act, R.menu.mainmenu2).size() > 7);
	}

	/**
	 * PopupMenu supplies a menu inflater bound to the activity; the anchor view is never shown.
	 */
	private static Menu menu(AlReader3Activity act, int id) {
		PopupMenu popup = new PopupMenu(act, new FrameLayout(act));
		popup.inflate(id);
		return popup.getMenu();
	}

	@SuppressWarnings("deprecation")
	@Test
	public void everyPreferenceScreenInflates() throws Exception {
		for (int id : ids("xml", R.xml.class)) {
			if (id == R.xml.file_paths) continue;
			// A new activity for each file, so preferences from an earlier file cannot add to the
			// count.
			Prefs prefs = Robolectric.buildActivity(Prefs.class).create().get();
			prefs.addPreferencesFromResource(id);
			assertTrue(prefs.getPreferenceScreen().getPreferenceCount() > 0);
		}
	}
}
