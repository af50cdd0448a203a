/*
 * Drives the reader activity's reading commands through the launcher helper, each test on a book
 * written into a temporary folder. The book is either plain text of 300 lines of 60 words, or an
 * EPUB of four chapters with a nested NCX. Actions go in as onCustomCommand codes, key events,
 * synthetic touches on the text view and preference writes. Results are read back from
 * AlApp.main_calc positions, ProfileManager and PrefManager values, the status views and rendered
 * bitmaps. Because the host draws no frames, frames() paints the window and advances the main
 * looper itself, which animations and auto-scroll need; reset() restores the static settings after
 * each test.
 */
package com.obrovex.alr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.*;
import java.nio.file.Files;
import java.time.*;
import java.util.*;
import java.util.zip.*;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;

import android.app.*;
import android.content.*;
import android.graphics.*;
import android.os.*;
import android.preference.*;
import android.view.*;
import android.widget.*;

import com.obteVo.TitleView;
import com.reader.implement.R;

/** The reading jobs of the launcher activity, each on a book the test writes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h640dp-mdpi")
public class ReadingJobsTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	static final List<String> WORDS = Arrays.asList("alpha beta gamma delta epsilon zeta eta theta iota kappa lambda omicron sigma".split(" "));
	/**
	 * Static event time that grows by one second per key press, so presses never share a
	 * timestamp, even across tests.
	 */
	static long t = 100000;
	AlReader3Activity a;

	/**
	 * PrefManager keeps its settings in static state, so the grid-menu flag and every changed
	 * value are reset before the next test runs.
	 */
	@After public void reset() { PrefManager.isDisableSlideMenu = false; PrefManager.setDefaultAll(); }

	String txt() throws IOException {
		StringBuilder sb = new StringBuilder();
		for (int p = 0; p < 300; p++, sb.append('\n'))
			for (int w = 0; w < 60; w++) sb.append(WORDS.get((p * 7 + w) % 13)).append(' ');
		// tmp.newFile fails if the name already exists, so txt() can be called once per test.
		File f = tmp.newFile("book.txt");
		Files.write(f.toPath(), sb.toString().getBytes("UTF-8"));
		return f.getPath();
	}

	/** Chapters One, Two (with Two.1 under it) and Three, several pages each, listed in an NCX. */
	String epub() throws IOException {
		File f = tmp.newFile("book.epub");
		// try-with-resources closes the zip, which ends the last entry and writes the archive's
		// directory.
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
			put(z, "mimetype", "application/epub+zip");
			put(z, "META-INF/container.xml", "<container><rootfiles><rootfile full-path='content.opf'/></rootfiles></container>");
			String[] ch = {"One", "Two", "Two.1", "Three"};
			String man = "", spine = "", nav = "";
			for (int i = 0; i < 4; i++) {
				put(z, "c" + i + ".html", "<html><body><h1>Chapter " + ch[i] + "</h1>" + ("<p>" + ("text of " + ch[i] + " ").repeat(30) + "</p>").repeat(30) + "</body></html>");
				man += "<item id='c" + i + "' href='c" + i + ".html'/>";
				spine += "<itemref idref='c" + i + "'/>";
				// Each chapter file holds 30 paragraphs of 30 repeats of its phrase. In the NCX,
				// Two's navPoint is left open at i=1, and Two.1 at i=2 closes two levels, giving
				// One, Two containing Two.1, and Three.
				nav += "<navPoint><navLabel><text>Chapter " + ch[i] + "</text></navLabel><content src='c" + i + ".html'/>" + (i == 1 ? "" : i == 2 ? "</navPoint></navPoint>" : "</navPoint>");
			}
			put(z, "content.opf", "<package><manifest>" + man + "<item id='ncx' href='toc.ncx'/></manifest><spine toc='ncx'>" + spine + "</spine></package>");
			put(z, "toc.ncx", "<ncx><navMap>" + nav + "</navMap></ncx>");
		}
		return f.getPath();
	}

	/**
	 * There is no closeEntry: putNextEntry closes the previous entry, and closing the zip ends the
	 * last one.
	 */
	static void put(ZipOutputStream z, String name, String s) throws IOException {
		z.putNextEntry(new ZipEntry(name));
		z.write(s.getBytes("UTF-8"));
	}

	static int pos() { return AlApp.main_calc.getStartPoint(); }
	static int end() { return AlApp.main_calc.getEndPoint(); }
	static int size() { return AlApp.main_book.book_size; }
	/**
	 * The page as drawn into the active buffer btm[btm_active], cut to the calculated width and
	 * height, used for bitmap comparisons.
	 */
	static Bitmap page() { return Bitmap.createBitmap(AlApp.main_calc.btm[AlApp.main_calc.btm_active], 0, 0, AlApp.main_calc.getW(), AlApp.main_calc.getH()); }
	/**
	 * The status views publish their text as content description; the + "" turns a null into
	 * "null".
	 */
	String st(int id) { return ((TitleView) a.findViewById(id)).getContentDescription() + ""; }
	static void idle() throws Exception { LauncherTest.idleUntil(50, null); }
	/**
	 * The cast throws ClassCastException if the latest dialog is not an AlertDialog.
	 */
	static AlertDialog dialog() { return (AlertDialog) ShadowDialog.getLatestDialog(); }
	/**
	 * The auto-scroll speed is the low 24 bits of keymain_as; the upper byte is masked off.
	 */
	static int speed() { return PrefManager.getInt(R.string.keymain_as) & 0xffffff; }
	boolean drawer() { return a.slide_menu.isDrawerOpen(a.slide_list0); }

	/**
	 * All codes run before a single idle, so cmd(9, 24) goes to the start and then 10 pages on.
	 */
	void cmd(int... c) throws Exception {
		for (int x : c) a.onCustomCommand(x, 0);
		idle();
	}

	void key(int code) throws Exception {
		// Down, then up 10 ms later on the event clock.
		a.onKeyDown(code, new KeyEvent(t += 1000, t, KeyEvent.ACTION_DOWN, code, 0));
		a.onKeyUp(code, new KeyEvent(t, t + 10, KeyEvent.ACTION_UP, code, 0));
		idle();
	}

	/** A finger from (x0,y0) to (x1,y1) on the page; the same point twice is a tap. */
	void touch(float x0, float y0, float x1, float y1) throws Exception {
		long d = SystemClock.uptimeMillis();
		// Sends six events 20 ms apart: down at i=0, moves at 1 to 4 and up at 5. The factor
		// min(i, 4)/4 walks the point from start to end and keeps the up at the end; from x 0 to
		// 100 the x values are 0, 25, 50, 75, 100, 100.
		for (int i = 0; i <= 5; i++)
			a.vis_text.dispatchTouchEvent(MotionEvent.obtain(d, d + 20 * i, i == 0 ? 0 : i == 5 ? 1 : 2, x0 + (x1 - x0) * Math.min(i, 4) / 4, y0 + (y1 - y0) * Math.min(i, 4) / 4, 0));
		idle();
	}

	/** A setting changed while the reader is away, as the options screen does. */
	void pref(int key, Object v) throws Exception {
		// Pausing first mirrors leaving for the options screen; the value written to the default
		// SharedPreferences, together with needRead, is picked up by onResume.
		a.onPause();
		SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(a).edit();
		(v instanceof String ? e.putString(a.getString(key), (String) v) : e.putInt(a.getString(key), (Integer) v)).commit();
		PrefManager.needRead = true;
		a.onResume();
		idle();
	}

	/** The host draws no frames: draws the window for ms of real and clock time, as the display would. */
	void frames(long ms) throws Exception {
		View root = a.getWindow().getDecorView();
		Canvas c = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
		long e = System.currentTimeMillis() + ms;
		// Runs at least ms/16 rounds and keeps going until ms of wall time have passed. Each round
		// draws the decor view offscreen, advances the main looper by 16 ms and sleeps 15 ms, so
		// 1500 ms means at least 93 rounds.
		for (int i = 0; i < ms / 16 || System.currentTimeMillis() < e; i++, Thread.sleep(15)) {
			root.draw(c);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
		}
	}

	AlReader3Options options() throws Exception {
		// Command 2 asks for the options screen for a result; the reader is paused as if covered,
		// and the options activity is built from the recorded intent.
		cmd(2);
		a.onPause();
		return Robolectric.buildActivity(AlReader3Options.class, shadowOf(a).getNextStartedActivityForResult().intent).setup().get();
	}

	void close(Activity o) throws Exception {
		o.finish();
		// Finishes the options screen and hands its result to the reader with request code 13,
		// then resumes it, as a return from options would.
		a.onActivityResult(13, shadowOf(o).getResultCode(), null);
		a.onResume();
		idle();
	}

	@Test
	public void pageAndLineNavigation() throws Exception {
		a = LauncherTest.start(txt());
		// p1 is the end of the first page, which is where the next page starts.
		int w = a.vis_text.getWidth(), h = a.vis_text.getHeight(), p1 = end();
		assertEquals(0, pos());
		touch(w - 5, h - 5, w - 5, h - 5); // tap zone 9: next page
		assertEquals(p1, pos());
		touch(5, 5, 5, 5); // zone 1: previous
		assertEquals(0, pos());
		key(KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals(p1, pos());
		key(KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(0, pos());
		key(KeyEvent.KEYCODE_DPAD_RIGHT); // next line
		int line = pos();
		// One line moves well under a quarter of a page.
		assertTrue(line > 0 && line < p1 / 4);
		key(KeyEvent.KEYCODE_DPAD_LEFT);
		assertEquals(0, pos());
		touch(w - 40, h / 2, 40, h / 2); // swipe left: next page
		assertEquals(p1, pos());
		touch(40, h / 2, w - 40, h / 2);
		assertEquals(0, pos());
		touch(w / 2, h - 60, w / 2, 60); // slide up: some lines on
		assertTrue(pos() > line && pos() < p1);
		cmd(9, 24); // +10 pages
		assertTrue(pos() > 9 * p1);
		cmd(25);
		assertEquals(0, pos());
		cmd(10);
		// Command 10 jumps to the end, where the last page ends at the book size.
		assertEquals(size(), end());
		cmd(9);
		pref(R.string.keyscreen_anim, 0x010a01); // page turns slide, in 1.1 s
		touch(w - 40, h / 2, 40, h / 2);
		assertEquals(p1, pos());
		// Right after the swipe the slide animation is still running, so the drawn view differs
		// from the final page.
		assertEquals(1, CustomAnimate.isWorkList);
		Bitmap frame = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		a.vis_text.draw(new Canvas(frame));
		assertFalse(frame.sameAs(page()));
		// After 1.5 s of frames the animation list is empty and the view shows the page.
		frames(1500);
		assertEquals(0, CustomAnimate.isWorkList);
		frame.eraseColor(0);
		a.vis_text.draw(new Canvas(frame));
		assertTrue(frame.sameAs(page()));
	}

	@Test
	public void goToPageOrPercentAndPositionHistory() throws Exception {
		a = LauncherTest.start(txt());
		int ps = a.getPageSize();
		cmd(31);
		AlertDialog d = dialog();
		EditText e = d.findViewById(R.id.edittext2);
		e.requestFocus();
		e.setText("51"); // to the first line of page 51
		idle();
		int p51 = pos();
		// Typing page 51 moves the book at once, as a preview; the position is the line start at
		// or just before 50 page sizes, within 200 characters.
		assertTrue(p51 <= 50 * ps && p51 > 50 * ps - 200);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(p51, pos());
		// The status page is the position divided by the page size, plus 1; a position of exactly
		// 50 page sizes reads 51.
		assertEquals("" + (p51 / ps + 1), st(R.id.status_page).split("/")[0]);
		cmd(31);
		d = dialog();
		e = d.findViewById(R.id.edittext1);
		e.requestFocus();
		e.setText("25");
		idle();
		// A percent of 25 previews a point within 200 characters of a quarter of the book.
		assertTrue(Math.abs(pos() - size() / 4) < 200);
		// The negative button undoes the preview and returns to p51.
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(p51, pos());
		cmd(10); // a jump, then back and forward
		int last = pos();
		cmd(27);
		assertEquals(p51, pos());
		cmd(26);
		assertEquals(last, pos());
		// The back key's menu offers the previous position as its first item.
		key(KeyEvent.KEYCODE_BACK); // the back menu's previous position
		shadowOf(dialog()).clickOnItem(0);
		idle();
		assertEquals(p51, pos());
	}

	@Test
	public void contentsTreeAndChapterSteps() throws Exception {
		a = LauncherTest.start(epub());
		List<com.obrovex.formats.AlContent> toc = AlApp.ourInstance.getContent();
		// Four entries in the flat content list; the tree folds Two.1 under Two, leaving three
		// rows.
		assertEquals(4, toc.size());
		cmd(6);
		ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		// Request code 3 is the one the tree's result is delivered under.
		assertEquals(3, r.requestCode);
		AlReader3TreeContent tc = Robolectric.buildActivity(AlReader3TreeContent.class, r.intent).setup().get();
		ListView l = tc.getListView();
		assertEquals(3, l.getCount()); // Two.1 folded under Two
		// The folding icon of row 1, which is Two, unfolds it.
		l.getAdapter().getView(1, null, l).findViewById(R.id.imageFileList).performClick();
		assertEquals(4, l.getCount());
		// Row 2 is now Two.1.
		shadowOf(l).performItemClick(2);
		assertEquals(Activity.RESULT_OK, shadowOf(tc).getResultCode());
		a.onActivityResult(3, Activity.RESULT_OK, shadowOf(tc).getResultIntent());
		idle();
		assertEquals(toc.get(2).positionS, pos());
		assertTrue(st(R.id.text_header1).contains("Chapter Two.1"));
		cmd(11);
		assertEquals(toc.get(3).positionS, pos());
		// Two steps back from Three go to Two.1, then to Two.
		cmd(12, 12);
		assertEquals(toc.get(1).positionS, pos());
	}

	@Test
	public void quickTextLookCommands() throws Exception {
		a = LauncherTest.start(txt());
		int e0 = end(), size = ProfileManager.getFontSize(0);
		cmd(14);
		assertEquals(size + 1, ProfileManager.getFontSize(0));
		// A larger font puts less text on the page; command 15 undoes it.
		assertTrue(end() < e0);
		cmd(15);
		assertEquals(e0, end());
		cmd(28);
		assertTrue(end() < e0);
		cmd(29);
		assertEquals(e0, end());
		cmd(84);
		int wide = end();
		cmd(85);
		assertTrue(wide < e0 && e0 < end());
		cmd(83, 99); // small margins
		int small = end();
		cmd(101);
		assertTrue(end() < small);
		cmd(56);
		assertEquals("1.05", ProfileManager.getPaintValueString(ProfileManager.PAINTVALUE_WIDTH));
		assertNotEquals(small, end());
		cmd(57, 99, 89);
		assertEquals(1, ProfileManager.isTwoColumn());
		cmd(88);
		assertEquals(small, end());
		// Each pair changes the page and then restores it: bold and italic toggle with the same
		// code, while weight and gamma have opposite codes.
		for (int[] c : new int[][] {{86, 86}, {98, 98}, {51, 52}, {49, 50}}) { // bold, italic, weight, gamma
			Bitmap before = page();
			cmd(c[0]);
			assertFalse("" + c[0], before.sameAs(page()));
			cmd(c[1]);
			assertTrue("" + c[1], before.sameAs(page()));
		}
		cmd(49);
		// After the gamma pair returns to the default, one more step of command 49 gives a gamma
		// of 110.
		assertEquals(110, ProfileManager.getGamma());
	}

	@Test
	public void optionsScreensOpenAndChangesReachThePage() throws Exception {
		a = LauncherTest.start(txt());
		int e0 = end(), custom = PrefManager.getInt(R.string.keyoptuser_custom);
		// Passes 0 and 1 raise the settings level to pass + 1 before closing, so each pass opens
		// the options at the next level. Pass 3 first switches profile with command 5 and keeps
		// level 2.
		for (int pass = 0; pass < 4; pass++) { // levels 0, 1, 2, then profile 1
			if (pass == 3) cmd(5);
			AlReader3Options o = options();
			assertEquals(Math.min(pass, 2), PrefManager.isSimple());
			ListView l = o.getListView();
			for (int i = 0; i < l.getAdapter().getCount(); i++) {
				Object p = l.getAdapter().getItem(i);
				if (p instanceof PreferenceScreen) {
					shadowOf(l).performItemClick(i);
					// Each nested screen opens as a dialog, which is checked and then dismissed.
					assertTrue(ShadowDialog.getLatestDialog().isShowing());
					ShadowDialog.getLatestDialog().dismiss();
				} else if (pass < 2 && p instanceof AlIntListPreference && o.getString(R.string.keyoptuser_custom).equals(((Preference) p).getKey()))
					((AlIntListPreference) p).setValue("" + (pass + 1)); // the settings level, bits 24-25
			}
			if (pass == 2) {
				((ListPreference) o.findPreference(o.getString(R.string.keyprofilemarg_top0))).setValue("-10");
				AlIntListPreference alpha = (AlIntListPreference) o.findPreference(o.getString(R.string.keyprofile_interl_0));
				alpha.setValue("2");
				// The summary shows the chosen entry.
				assertEquals(alpha.getEntries()[2], alpha.getSummary());
			}
			close(o);
			if (pass == 2) {
				// The negative top margin and the new interline put less text on the page.
				assertTrue(end() < e0);
				// keyprofile_interl_0 holds the chosen 2 in bits 15-16 and 512 in its low 15 bits.
				assertEquals(2, (PrefManager.getInt(R.string.keyprofile_interl_0) >> 15) & 3);
				assertEquals(512, PrefManager.getInt(R.string.keyprofile_interl_0) & 0x7fff);
				// Level 2 in bits 24-25 is 2 << 24 = 0x02000000, added to the rest of the original
				// value.
				assertEquals(custom | 0x02000000, PrefManager.getInt(R.string.keyoptuser_custom));
			}
		}
	}

	@Test
	public void fontsListWithAddedFonts() throws Exception {
		a = LauncherTest.start(txt());
		// Added fonts go in the fonts folder under the catalog path; the two font files come from
		// the test resources.
		File dir = new File(PrefManager.getString(R.string.keymain_catalog), "fonts");
		dir.mkdirs();
		for (String f : new String[] {"CutiveMono.ttf", "Lato-Medium.ttf"})
			Files.copy(getClass().getResourceAsStream("/fonts/" + f), new File(dir, f).toPath());
		close(options()); // the options screen scans the fonts folder
		List<String> all = Arrays.asList(AlFont.getAllFont());
		// The list holds the built-in names and the added fonts' family names.
		assertTrue(all.toString(), all.containsAll(Arrays.asList("Serif", "Monospace", "Cutive Mono", "Lato")));
		// a default font name picked again once the fonts are read becomes the value that no setting overrides
		PrefOne def = PrefOne.getPrefOne(PrefOne.PREF_TYPE_STRING, "Sans-Serif");
		def.replaceDefString("Cutive Mono");
		assertEquals("Cutive Mono", def.getString());
		// Each font is picked from the command 87 dialog, whose list has every font, and the
		// choice applies at once. The positive button keeps it, while the negative on Serif goes
		// back to Cutive Mono.
		for (String name : new String[] {"Monospace", "Cutive Mono", "Serif"}) {
			int e = end();
			cmd(87);
			ListView l = dialog().findViewById(R.id.list1);
			assertEquals(all.size(), l.getCount());
			shadowOf(l).performItemClick(all.indexOf(name));
			idle();
			assertEquals(name, ProfileManager.getFontName(0));
			assertNotEquals(name, e, end());
			dialog().getButton(name.equals("Serif") ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_POSITIVE).performClick();
		}
		idle();
		assertEquals("Cutive Mono", ProfileManager.getFontName(0));
		cmd(93);
		// Command 93 steps to the next font in list order.
		assertEquals(all.get(all.indexOf("Cutive Mono") + 1), ProfileManager.getFontName(0));
	}

	@Test
	public void dayNightProfiles() throws Exception {
		a = LauncherTest.start(txt());
		TitleView status = a.findViewById(R.id.status_page);
		int text = status.getCurrentTextColor();
		Bitmap day = page();
		assertEquals(0, ProfileManager.getProfileNumber());
		// The drawer's first button switches to profile 1, which is stored in keyprofile_number
		// and has other colors.
		a.findViewById(R.id.slide_btn1).performClick(); // the drawer's first button
		idle();
		assertEquals(1, ProfileManager.getProfileNumber());
		assertEquals(1, PrefManager.getInt(R.string.keyprofile_number));
		assertNotEquals(text, status.getCurrentTextColor());
		assertFalse(day.sameAs(page()));
		// Command 40 returns to profile 0, with the same colors and page bitmap as before.
		cmd(40);
		assertEquals(0, ProfileManager.getProfileNumber());
		assertEquals(text, status.getCurrentTextColor());
		assertTrue(day.sameAs(page()));
	}

	@Test
	public void autoScroll() throws Exception {
		a = LauncherTest.start(txt());
		int s0 = speed();
		cmd(54);
		// Auto-scroll runs as SCREEN_MODE 3 and keeps the screen on.
		assertEquals(3, AlApp.SCREEN_MODE);
		assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		int p1 = pos();
		assertTrue(p1 > 0);
		cmd(19); // slower
		// Each slower step adds 1000 to the speed.
		assertEquals(s0 + 1000, speed());
		for (int i = 0; i < 30; i++) cmd(17); // faster, down to a second a screen
		// Thirty faster steps stop at the floor of 1000.
		assertEquals(1000, speed());
		cmd(14); // refused while scrolling
		assertEquals(a.getString(R.string.message_needstopas), ShadowToast.getTextOfLatestToast());
		// The scroll only moves while frames are drawn.
		frames(2500);
		int p2 = pos();
		assertTrue(p2 > p1);
		// Command 7 toggles the pause: no movement while paused, and movement again after the
		// second 7.
		cmd(7); // pause
		frames(1500);
		assertEquals(p2, pos());
		cmd(7);
		frames(1500);
		assertTrue(pos() > p2);
		// Back ends auto-scroll: mode 0 and no scroll animation.
		key(KeyEvent.KEYCODE_BACK); // stop
		assertEquals(0, AlApp.SCREEN_MODE);
		assertFalse(CustomAnimate.isWorkAS);
	}

	@Test
	public void dictionaryLookupSendsTheWord() throws Exception {
		a = LauncherTest.start(txt());
		int x = a.vis_text.getWidth() / 2, y = a.vis_text.getHeight() / 2;
		cmd(46);
		// Command 46 enters word selection as SCREEN_MODE 1; a tap picks the word under it and
		// returns to mode 0.
		assertEquals(1, AlApp.SCREEN_MODE);
		touch(x, y, x, y);
		assertEquals(0, AlApp.SCREEN_MODE);
		// With the default dictionary setting, the word goes out as PROCESS_TEXT wrapped in a
		// chooser.
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, i.getAction());
		i = i.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_PROCESS_TEXT, i.getAction());
		String word = i.getStringExtra(Intent.EXTRA_PROCESS_TEXT);
		assertTrue(word, WORDS.contains(word));
		// With keymain_dict set to "0", the same word is sent in EXTRA_QUERY with the action shown
		// below.
		pref(R.string.keymain_dict, "0");
		cmd(46);
		touch(x, y, x, y);
		i = shadowOf(a).getNextStartedActivity();
		assertEquals("colordict.intent.action.SEARCH", i.getAction());
		assertEquals(word, i.getStringExtra("EXTRA_QUERY"));
	}

	@Test
	public void startMenuAndDrawer() throws Exception {
		a = LauncherTest.start(txt());
		key(KeyEvent.KEYCODE_MENU);
		frames(1000);
		assertTrue(drawer());
		ListView l = a.slide_list02;
		assertEquals(9, l.getCount()); // seven rows and two info rows
		shadowOf(l).performItemClick(3); // go to ...
		// Item 3 opens a submenu one row longer.
		assertEquals(10, l.getCount());
		shadowOf(l).performItemClick(6); // ... the end: the drawer stays
		frames(1000);
		assertEquals(size(), end());
		assertTrue(drawer());
		shadowOf(l).performItemClick(2); // go to percent: it closes
		frames(1000);
		assertFalse(drawer());
		assertNotNull(dialog().findViewById(R.id.edittext2));
		// Command 1 opens the drawer on its open page of six rows; command 23 closes it.
		cmd(1);
		frames(1000);
		assertTrue(drawer());
		assertEquals(6, l.getCount()); // the open page
		cmd(23);
		frames(1000);
		assertFalse(drawer());

		PrefManager.isDisableSlideMenu = true; // the menu as a grid of pages
		// With the slide menu off, command 23 shows the grid menu instead.
		cmd(23);
		frames(300);
		AlCustomMenu2 m = a.customMenu;
		assertTrue(m.isShowMenu());
		GridView g = m.findViewById(R.id.gridview);
		// The positions follow the comments: go to, then navigation, then the end; the menu stays
		// open after a jump.
		g.performItemClick(null, 1, 1); // go to
		g.performItemClick(null, 4, 4); // navigation
		g.performItemClick(null, 1, 1); // the end: the menu stays
		idle();
		assertEquals(size(), end());
		assertTrue(m.isShowMenu());
		g.performItemClick(null, 0, 0); // the start
		idle();
		assertEquals(0, pos());
		// The menu's back handling gets a null event and closes the menu.
		m.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertFalse(m.isShowMenu());
	}

	@Test
	public void statusBarShowsPagePercentClockBatteryAndChapter() throws Exception {
		a = LauncherTest.start(epub());
		// The total page count taken from the "current/total" status text.
		String pages = st(R.id.status_page).split("/")[1];
		// vis_progress is private, so it is read by reflection.
		java.lang.reflect.Field f = AlReader3Activity.class.getDeclaredField("vis_progress");
		f.setAccessible(true);
		View line = (View) f.get(a);
		Bitmap b = Bitmap.createBitmap(line.getWidth(), line.getHeight(), Bitmap.Config.ARGB_8888);
		line.draw(new Canvas(b));
		// Alpha at three quarters of the progress line while still on page 1.
		int track = Color.alpha(b.getPixel(b.getWidth() * 3 / 4, 0));
		assertEquals("1/" + pages, st(R.id.status_page));
		assertEquals(String.format("%.2f%%", 0f), st(R.id.status_percent));
		assertTrue(st(R.id.text_header1).contains("Chapter One"));
		cmd(10);
		assertEquals(pages + "/" + pages, st(R.id.status_page));
		// The percent uses two decimals of position over size.
		assertEquals(String.format("%.2f%%", 100f * pos() / size()), st(R.id.status_percent));
		assertTrue(st(R.id.text_header1).contains("Chapter Three"));
		b.eraseColor(0);
		line.draw(new Canvas(b)); // the progress line is read up to here
		// At the end, the read part covers that point and is drawn more opaque than the track.
		assertTrue(Color.alpha(b.getPixel(b.getWidth() * 3 / 4, 0)) > track);
		a.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45)
				.putExtra(BatteryManager.EXTRA_SCALE, 50).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
		idle();
		// A level of 45 on a scale of 50 shows as "~90%".
		assertEquals("~90%", st(R.id.status_battery));
		// The time reads as hours and minutes; after the clock advances 75 minutes and a tick is
		// broadcast, it shows 75 minutes later, wrapping past midnight as LocalTime does.
		LocalTime t0 = LocalTime.parse(st(R.id.status_time));
		ShadowSystemClock.advanceBy(Duration.ofMinutes(75));
		a.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		idle();
		assertEquals(t0.plusMinutes(75).toString(), st(R.id.status_time));
	}
}
