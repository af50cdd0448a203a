/*
 * Robolectric tests of jobs started from the reading screen, built on LauncherTest's start and
 * idle loop. Books are written into the app's cache folder, and EPUBs are zips with a container, a
 * package and one chapter per page. A screen started for a result is built by child from the
 * parent's queued intent. A copy of that intent goes into asked, so back can deliver the child's
 * result against the intent the parent sent. open pauses, sends a VIEW intent and resumes, and
 * opened then waits until the app reports that file, so tests switch books in the order the system
 * would.
 */
package com.obrovex.alr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.*;
import java.nio.file.Files;
import java.security.Permission;
import java.time.Duration;
import java.util.*;
import java.util.zip.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

import android.Manifest;
import android.app.*;
import android.content.Intent;
import android.content.pm.*;
import android.net.Uri;
import android.os.*;
import android.speech.tts.TextToSpeech;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import com.reader.implement.R;

/** Jobs started from the reading screen: permission, speech, links, notes, files, settings, exit. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h640dp-mdpi")
public class MoreJobsTest {

	static File write(String name, String text) throws Exception {
		// The cache folder of the app instance Robolectric created for the test run.
		File f = new File(AlApp.ourInstance.getCacheDir(), name);
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f;
	}

	/** An EPUB with the pages as chapters c0, c1, ... and an image im.png. */
	static File epub(String name, String... pages) throws Exception {
		File f = new File(AlApp.ourInstance.getCacheDir(), name);
		ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f));
		// items and spine grow together: page i becomes item ci with href ci.xhtml and the i-th
		// spine entry, so two pages give c0 then c1 in reading order.
		String items = "", spine = "";
		for (int i = 0; i < pages.length; i++) {
			items += "<item id='c" + i + "' href='c" + i + ".xhtml'/>";
			spine += "<itemref idref='c" + i + "'/>";
			// Each page is wrapped in an XHTML body as is, so a page may carry its own markup.
			put(z, "OEBPS/c" + i + ".xhtml", ("<html xmlns='http://www.w3.org/1999/xhtml'><body>" + pages[i] + "</body></html>").getBytes("UTF-8"));
		}
		put(z, "mimetype", "application/epub+zip".getBytes());
		// The container points at OEBPS/content.opf, where the manifest and spine are.
		put(z, "META-INF/container.xml", "<container><rootfiles><rootfile full-path='OEBPS/content.opf'/></rootfiles></container>".getBytes());
		put(z, "OEBPS/content.opf", ("<package><manifest>" + items + "<item id='im' href='im.png'/></manifest><spine>" + spine + "</spine></package>").getBytes());
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 120 by 80 image of BufferedImage type 1 (TYPE_INT_RGB), encoded as PNG with
		// javax.imageio.
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(120, 80, 1), "png", png);
		put(z, "OEBPS/im.png", png.toByteArray());
		z.close();
		return f;
	}

	static void put(ZipOutputStream z, String name, byte[] b) throws Exception {
		z.putNextEntry(new ZipEntry(name));
		// Each entry is closed after its bytes, before the next putNextEntry.
		z.write(b);
		z.closeEntry();
	}

	/** A finger taps (long-presses an image) the first spot of the page with a link of the type. */
	static void tapLink(AlReader3Activity act, int type) {
		AlLinkPressed lp = new AlLinkPressed();
		AlView v = act.vis_text;
		// Scans the view on a 3-pixel grid. At each spot it asks the layout about an image (type
		// 4) or a link, lp.res gives the kind, and the first match gets a down and an up event.
		for (int y = 0; y < v.getHeight(); y += 3)
			for (int x = 0; x < v.getWidth(); x += 3)
				if ((type == 4 ? AlApp.main_calc.getIsImage(lp, x, y, 0) : AlApp.main_calc.getIsLink(lp, x, y, 0)) && lp.res == type) {
					long t = SystemClock.uptimeMillis();
					v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
					// For an image, the up comes 900 ms after the down so it counts as a long
					// press; a link gets a 50 ms tap.
					v.dispatchTouchEvent(MotionEvent.obtain(t, t + (type == 4 ? 900 : 50), MotionEvent.ACTION_UP, x, y, 0));
					idle();
					return;
				}
		// Reached only when no spot of the visible page matches.
		fail("no link of type " + type + " on the page");
	}

	/**
	 * Copy of each child's start intent, keyed by the child activity, read by back and by checks
	 * on the extras.
	 */
	static final Map<Activity, Intent> asked = new HashMap<>();

	/** Builds the screen the parent started for a result, as Android would. */
	static <T extends Activity> T child(Activity parent, Class<T> c, int request) {
		ShadowActivity.IntentForResult r = shadowOf(parent).getNextStartedActivityForResult();
		assertEquals(c.getName(), r.intent.getComponent().getClassName());
		assertEquals(request, r.requestCode);
		Intent copy = new Intent(r.intent); // screens remove their extras
		// The child gets the original intent, while the copy made before setup still has the
		// extras.
		T t = Robolectric.buildActivity(c, r.intent).setup().get();
		asked.put(t, copy);
		return t;
	}

	static void back(Activity parent, Activity child) {
		assertTrue(child.isFinishing());
		// Delivers the child's result code and intent to the parent against the saved copy, so the
		// parent sees its request as it sent it.
		shadowOf(parent).receiveResult(asked.get(child), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		idle();
	}

	static void open(AlReader3Activity act, File f) throws Exception {
		Instrumentation in = ShadowInstrumentation.getInstrumentation();
		// Pause, new intent and resume run through Instrumentation, in the order a running
		// activity goes through when a new intent arrives.
		in.callActivityOnPause(act);
		in.callActivityOnNewIntent(act, new Intent(Intent.ACTION_VIEW, Uri.fromFile(f)));
		in.callActivityOnResume(act);
		opened(f);
	}

	static void opened(File f) throws Exception {
		// String.valueOf turns a null name into "null", so the check does not throw while no book
		// is open. startsWith lets an EPUB match, whose name continues after its path with ':' and
		// more.
		LauncherTest.idleUntil(20000, () -> String.valueOf(AlApp.ourInstance.getOpenFileName()).startsWith(f.getPath()));
		LauncherTest.idleUntil(200, null); // its end redraws the page
		assertTrue(AlApp.ourInstance.getOpenFileName().startsWith(f.getPath()));
	}

	static AlReader3Activity start(File f) throws Exception {
		// LauncherTest.start waits for any open book, and opened then checks that it is this file.
		AlReader3Activity act = LauncherTest.start(f.getPath());
		opened(f);
		return act;
	}

	static String str(int id) { return AlApp.main_resource.getString(id); }

	static String lines(String word, int n) {
		String s = "";
		// lines("Quote", 2) gives "Quote 0 of the book.\nQuote 1 of the book.\n".
		for (int i = 0; i < n; i++) s += word + " " + i + " of the book.\n";
		return s;
	}

	/** Whether r ends the process (System.exit turned into an exception). */
	static boolean exits(Runnable r) {
		SecurityManager sm = System.getSecurityManager();
		// A one-element array lets the anonymous manager set the flag.
		boolean[] exited = {false};
		// checkExit throws, which turns System.exit into an exception caught below, and
		// checkPermission allows everything else so the run goes on as usual.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission p) { }
			public void checkExit(int status) { exited[0] = true; throw new SecurityException("exit"); }
		});
		try {
			r.run();
		} catch (SecurityException e) {
		}
		// The earlier manager is put back, so later code can exit normally.
		System.setSecurityManager(sm);
		return exited[0];
	}

	/** Picks the entry of the view's context menu. */
	static void context(View v, int title) {
		// The context menu shows as an alert dialog with a list, and the entry whose title equals
		// the string resource is clicked.
		v.showContextMenu();
		idle();
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		ListView lv = d.getListView();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (((MenuItem) lv.getAdapter().getItem(i)).getTitle().equals(str(title))) {
				shadowOf(d).clickOnItem(i);
				idle();
				return;
			}
		fail("no context entry " + str(title));
	}

	static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

	/**
	 * Advances the looper's clock, so tasks posted up to ms ahead run without real waiting.
	 */
	static void idleFor(int ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

	static void ok() {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void firstRunPermissionDeniedExplainsAndExits() throws Exception {
		String[] write = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
		// Only write storage is denied, so the activity's request names exactly that permission.
		shadowOf(AlApp.ourInstance).denyPermissions(write);
		AlReader3Activity act = Robolectric.buildActivity(AlReader3Activity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		idle();
		ok(); // dialog 31: the warning before the system prompt
		// After the warning is confirmed, the keymain_permission setting reads 1.
		assertEquals(1, PrefManager.getInt(R.string.keymain_permission));
		assertArrayEquals(write, shadowOf(act).getLastRequestedPermission().requestedPermissions);
		// The denial reaches the activity as onRequestPermissionsResult with request code 1000.
		act.onRequestPermissionsResult(1000, write, new int[] {PackageManager.PERMISSION_DENIED});
		idle();
		assertEquals(str(R.string.message_after_permission_no),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ok();
		// Once the explaining dialog is confirmed, the exit happens within 400 ms of looper time.
		assertTrue(exits(() -> idleFor(400)));
		assertTrue(act.isFinishing());
	}

	@Test
	public void readAloudSpeaksTheTextAndTheHeadsetButtonPauses() throws Exception {
		AlReader3Activity act = start(write("tts.txt", "Alpha beta gamma.\nDelta epsilon zeta.\n"));
		// Command 91 starts reading aloud and shows the speech panel.
		act.onCustomCommand(91, 0);
		idle();
		ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		assertTrue(TTSData.visTTS.isShowing());
		// The test reports the engine's init and the end of the END MESSAGE utterance itself, and
		// these move the reader on to the first sentence.
		tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
		tts.getUtteranceProgressListener().onDone("END MESSAGE"); // the opening silence is over
		assertEquals("Alpha beta gamma.", tts.getLastSpokenText().trim());
		// As checked here, SCREEN_MODE is 4 while speaking and 0 after the stop.
		assertEquals(4, AlApp.SCREEN_MODE);
		// the headset button pauses (the panel shows "play") and resumes from the sentence it cut
		GridView grid = TTSData.visTTS.findViewById(R.id.gridview);
		// Each pass sends one press and release. After the first, the panel's first button shows
		// play (paused); after the second, pause (speaking).
		for (int r : new int[] {R.string.action_tts_play, R.string.action_tts_pause}) {
			for (int a : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP})
				AlApp.ourInstance.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
						.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(a, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
			idle();
			assertEquals(str(r), grid.getChildAt(0).findViewById(R.id.image_t1).getContentDescription());
		}
		tts.getUtteranceProgressListener().onDone("END MESSAGE"); // the silence while paused is over
		idle(); // speaks on to the end of the book, then stops
		// The first sentence is spoken twice, before the pause and again on resume, then the
		// second one. The replace drops a trailing space before the closing bracket.
		assertEquals("[Alpha beta gamma., Alpha beta gamma., Delta epsilon zeta.]", tts.getSpokenTextList().toString().replace(" ]", "]"));
		// At the end of the book the engine is released, the panel closed and the mode set back to
		// 0.
		assertNull(TTSData.mTts);
		assertFalse(TTSData.visTTS.isShowing());
		assertEquals(0, AlApp.SCREEN_MODE);
	}

	@Test
	public void linksOfEachTypeAreFollowed() throws Exception {
		// Chapter 0 holds one link of each kind, an image and a table; chapter 1 holds the anchor
		// far after a filler paragraph.
		AlReader3Activity act = start(epub("links.epub",
				"<p><a href='c1.xhtml#far'>Jump far</a></p><p><a href='http://127.0.0.1/page'>Web page</a></p>"
				+ "<p><a href='mailto:reader@example.org'>Write us</a></p><p><img src='im.png'/></p>"
				+ "<table><tr><td>Cell <a href='#far'>one</a></td></tr></table>",
				"<p>filler</p><p id='far'>Far away text</p>"));
		act.onCustomCommand(13, 0); // view source
		// The source screen is started without a result, so getNextStartedActivity gives its
		// intent.
		AlSrcView src = Robolectric.buildActivity(AlSrcView.class, shadowOf(act).getNextStartedActivity()).setup().get();
		String code = ((TextView) src.findViewById(R.id.scrview)).getText().toString();
		// The source shows the chapter's markup as written.
		assertTrue(code, code.contains("<a href='mailto:reader@example.org'>Write us</a>"));
		tapLink(act, 8); // the table icon
		ShadowActivity.IntentForResult tr = shadowOf(act).getNextStartedActivityForResult();
		// The table's markup travels in TABLE_BODY under request 15, and AlReader3Table loads it
		// into a WebView right after a body tag and CRLF.
		assertEquals(15, tr.requestCode);
		assertEquals("<table><tr><td>Cell <a href='#far'>one</a></td></tr></table>", tr.intent.getStringExtra("TABLE_BODY"));
		AlReader3Table tab = Robolectric.buildActivity(AlReader3Table.class, tr.intent).setup().get();
		String page = shadowOf((WebView) tab.findViewById(R.id.webView1)).getLastLoadDataWithBaseURL().data;
		assertTrue(page, page.contains("<body>\r\n<table><tr><td>Cell"));
		// Type 3 is the web link: after the confirm dialog, a VIEW intent carries its URL.
		tapLink(act, 3);
		ok(); // dialog 1: open the link outside?
		Intent i = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("http://127.0.0.1/page", i.getDataString());
		// Type 7 is the mail link: the started intent carries a SEND intent in EXTRA_INTENT, with
		// the address in EXTRA_EMAIL.
		tapLink(act, 7);
		ok(); // dialog 17
		i = shadowOf(act).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, i.getAction());
		assertEquals("reader@example.org", i.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		// Type 4 is the image: after its dialog it is viewed outside with an image/ type.
		tapLink(act, 4);
		ok(); // dialog 2: show the image outside?
		i = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertTrue(i.getType(), i.getType().startsWith("image/"));
		// Type 2 is the internal link: the page starts at the position getInternalLink0 gives for
		// the anchor, and its text holds the far paragraph.
		tapLink(act, 2);
		assertEquals(AlApp.ourInstance.getInternalLink0("/OEBPS/c1.xhtml#far"), AlApp.main_calc.getStartPoint());
		String here = AlApp.ourInstance.getWorkText(new AlLinkPressed());
		assertTrue(here, here.contains("Far away"));
	}

	@Test
	public void citeWithHighlightIsSavedAndTheMarkComesBackOnReopen() throws Exception {
		// two EPUBs: each book's side files are named after the book
		File a = epub("alpha.epub", "<p>" + lines("Quote", 200).replace("\n", "</p><p>") + "</p>"), b = epub("beta.epub", "<p>Other</p>");
		AlReader3Activity act = start(a);
		// Command 60 starts the cite screen with request 8, filled with text from the current
		// page.
		act.onCustomCommand(60, 0);
		AlReader3Cite cite = child(act, AlReader3Cite.class, 8);
		String text = ((EditText) cite.findViewById(R.id.editText1)).getText().toString();
		assertTrue(text, text.trim().startsWith("Quote 0 of the book."));
		// an edit, and then a new quote, stay when the user leaves the screen and comes back
		EditText edit = cite.findViewById(R.id.editText1);
		Instrumentation in = ShadowInstrumentation.getInstrumentation();
		// Each pass changes the text, by typing or by a new intent with sendTextExtra, then runs a
		// full stop and restart and checks that the text is still there.
		for (String quote : new String[] {"Edited " + text, "New " + text}) {
			if (quote.startsWith("Edited")) edit.setText(quote);
			else in.callActivityOnNewIntent(cite, new Intent().putExtra(AlReader3Cite.sendTextExtra, quote));
			in.callActivityOnPause(cite);
			in.callActivityOnStop(cite);
			in.callActivityOnRestart(cite);
			in.callActivityOnStart(cite);
			in.callActivityOnResume(cite);
			assertEquals(quote, edit.getText().toString());
		}
		((CheckBox) cite.findViewById(R.id.checkBox1)).setChecked(true);
		shadowOf(cite).clickMenuItem(R.id.editmenu_save);
		back(act, cite);
		// The cite file is named after the book with .cite.txt appended, e.g. alpha.epub.cite.txt.
		// It is written in the background, hence the wait for more than 100 bytes.
		File saved = new File(a.getPath() + ".cite.txt");
		LauncherTest.idleUntil(9000, () -> saved.length() > 100);
		String got = new String(Files.readAllBytes(saved.toPath()), "UTF-8");
		assertTrue(got, got.contains("Quote 0 of the book.") && got.contains("Quote 1 of the book."));
		// The highlight is the one entry of fMark2, and its start and stop are kept for comparison
		// after the reopen.
		assertEquals(1, AlApp.fMark2.size());
		int st = AlApp.fMark2.get(0).startPos, en = AlApp.fMark2.get(0).stopPos;
		open(act, b); // closing the book writes the marks
		// The mark file is the book's path with .mrk, e.g. alpha.epub.mrk; the marks leave with
		// the book and come back unchanged when it reopens.
		assertTrue(new File(a.getPath() + ".mrk").isFile());
		assertEquals(0, AlApp.fMark2.size());
		open(act, a);
		assertEquals(1, AlApp.fMark2.size());
		assertEquals(st, AlApp.fMark2.get(0).startPos);
		assertEquals(en, AlApp.fMark2.get(0).stopPos);
	}

	@Test
	public void bookmarksAreListedPerBookAndForAllBooks() throws Exception {
		File a = write("marked.txt", lines("Marked", 300)), b = write("second.txt", lines("Second", 300));
		AlReader3Activity act = start(a);
		act.onCustomCommand(17, 0); // next page
		idle();
		int pos = AlApp.main_calc.getStartPoint();
		assertTrue(pos > 0);
		act.onCustomCommand(65, 0); // quick bookmark
		// The bookmark is stored in the background, so the test waits for the count to rise.
		LauncherTest.idleUntil(9000, () -> AlApp.ourInstance.getCountBookmark0() > 0);
		act.onCustomCommand(9, 0); // start of the book
		idle();
		act.onCustomCommand(63, 0);
		// The bookmark list is started with request 10.
		AlReader3ReadBookmark list = child(act, AlReader3ReadBookmark.class, 10);
		assertEquals(2, list.getListAdapter().getCount()); // "all bookmarks", then the one of this book
		// Row 1 is this book's bookmark, and picking it returns the reader to pos.
		list.onListItemClick(list.getListView(), null, 1, 0);
		back(act, list);
		assertEquals(pos, AlApp.main_calc.getStartPoint());
		// in another book, the list of all books leads back to the first one
		open(act, b);
		act.onCustomCommand(65, 0);
		LauncherTest.idleUntil(9000, () -> AlApp.ourInstance.getCountBookmark0() > 0);
		act.onCustomCommand(63, 0);
		list = child(act, AlReader3ReadBookmark.class, 10);
		// Row 0 opens the all-books grid, started by the list with request 1, not by the reader.
		list.onListItemClick(list.getListView(), null, 0, 0);
		AlReader3GridBookmark all = child(list, AlReader3GridBookmark.class, 1);
		GridView grid = all.findViewById(R.id.gridview);
		int i = 0;
		while (!a.getPath().equals(((AlReader3GridBookmark.OneFileItem) grid.getAdapter().getItem(i)).name)) i++;
		grid.performItemClick(null, i, 0);
		// The grid's pick returns to the list, which then holds a's bookmark at row 1, and that
		// row takes the reader back into a at pos.
		back(list, all);
		list.onListItemClick(list.getListView(), null, 1, 0);
		back(act, list);
		opened(a);
		assertEquals(pos, AlApp.main_calc.getStartPoint());
	}

	@Test
	public void favouriteBookIsListedAndOpened() throws Exception {
		File a = epub("fav.epub", "<p>Favourite</p>"), b = write("plain.txt", lines("Plain", 20));
		AlReader3Activity act = start(a);
		act.onCustomCommand(68, 0);
		assertNull(shadowOf(act).getNextStartedActivityForResult()); // no favourites yet
		// Command 74 adds the open book to the favourites in the background.
		act.onCustomCommand(74, 0);
		LauncherTest.idleUntil(9000, () -> AlApp.ourInstance.getCountFavor() > 0);
		open(act, b);
		act.onCustomCommand(68, 0);
		AlReader3GridFavor fav = child(act, AlReader3GridFavor.class, 11);
		GridView grid = fav.findViewById(R.id.gridview);
		AlReader3GridFavor.OneFileItem item = (AlReader3GridFavor.OneFileItem) grid.getAdapter().getItem(0);
		// The stored name is the EPUB's path followed by ':'.
		assertTrue(item.fname.startsWith(a.getPath() + ":"));
		assertTrue(item.isCover); // an EPUB shows its cover
		// getItem(1) is null, so the grid lists the one favourite only.
		assertNull(grid.getAdapter().getItem(1));
		grid.performItemClick(null, 0, 0);
		back(act, fav);
		opened(a);
	}

	@Test
	public void fileBrowserContextActions() throws Exception {
		// old.txt may be deleted, open.txt is the open book, and shelf is a folder for the path
		// settings.
		File a = write("open.txt", lines("Open", 10)), old = write("old.txt", "old"), shelf = new File(a.getParentFile(), "shelf");
		shelf.mkdir();
		AlReader3Activity act = start(a);
		act.onCustomCommand(67, 0);
		AlReader3GridOpenFile files = child(act, AlReader3GridOpenFile.class, 0);
		context(item(files, "old.txt"), R.string.openfilemenu_deletefile);
		assertFalse(old.exists());
		context(item(files, "open.txt"), R.string.openfilemenu_deletefile); // the open book stays
		assertTrue(a.exists());
		assertEquals(str(R.string.error_deletefile), ShadowToast.getTextOfLatestToast());
		// A folder's context entries store its path as the library folder and as the downloads
		// folder.
		context(item(files, "shelf"), R.string.openfilemenu_setlibrarypath);
		assertEquals(shelf.getPath(), PrefManager.getString(R.string.keymain_cataloglib));
		context(item(files, "shelf"), R.string.openfilemenu_setdownloadspath);
		assertEquals(shelf.getPath(), PrefManager.getString(R.string.keymain_catalogopds));
		context(item(files, "open.txt"), R.string.openfilemenu_propertyfile);
		// Properties are started by the browser with request 1, with the file's path in the LAST
		// extra.
		AlReader3Properties props = child(files, AlReader3Properties.class, 1);
		assertEquals(a.getPath(), asked.get(props).getStringExtra("LAST"));
	}

	static View item(AlReader3GridOpenFile files, String name) {
		GridView grid = files.findViewById(R.id.gridview);
		// Only laid-out rows can show a context menu, so it scans the visible children and maps
		// child i to adapter position firstVisible + i.
		for (int i = 0; i < grid.getChildCount(); i++) {
			Object o = grid.getAdapter().getItem(grid.getFirstVisiblePosition() + i);
			if (o != null && name.equals(((AlReader3GridOpenFile.OneFileItem) o).name))
				return grid.getChildAt(i);
		}
		throw new AssertionError("no " + name + " in the file list");
	}

	@Test
	public void settingsAreBackedUpRestoredAndReset() throws Exception {
		AlReader3Activity act = LauncherTest.start(null);
		act.onCustomCommand(37, 0);
		AlReader3Backup backup = Robolectric.buildActivity(AlReader3Backup.class, shadowOf(act).getNextStartedActivity()).setup().get();
		// t is the toast count before the jobs, so each finished job adds one toast to it.
		final int tts = R.string.keymain_tts, t = ShadowToast.shownToastCount();
		PrefManager.setInt(tts, 150);
		// Save all asks for confirmation, and then a message_ok toast ends the job.
		backup.findViewById(R.id.button1).performClick(); // save all
		idle();
		ok();
		toasts(t + 1);
		PrefManager.setInt(tts, 200);
		backup.findViewById(R.id.button2).performClick(); // load all
		idle();
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		int i = 0;
		while (!shadowOf(list).getItems()[i].toString().startsWith("pref_")) i++;
		shadowOf(list).clickOnItem(i);
		toasts(t + 2);
		assertEquals(150, PrefManager.getInt(tts));
		// Defaults, after confirmation, set the speech setting back to 100.
		backup.findViewById(R.id.button3).performClick(); // defaults
		idle();
		ok();
		toasts(t + 3);
		assertEquals(100, PrefManager.getInt(tts));
	}

	/** Waits for the n-th "done" toast of a background task. */
	static void toasts(int n) throws Exception {
		// Waits for exactly n toasts, then checks that the last one says message_ok.
		LauncherTest.idleUntil(9000, () -> ShadowToast.shownToastCount() == n);
		assertEquals(n, ShadowToast.shownToastCount());
		assertEquals(str(R.string.message_ok), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void homeScreenShortcutOpensTheBook() throws Exception {
		File a = write("short.txt", lines("Short", 10)), b = write("next.txt", lines("Next", 10));
		AlReader3Activity act = start(a);
		// Command 62 pins a shortcut, which ShortcutManager then lists as the only pinned one.
		act.onCustomCommand(62, 0);
		assertEquals(str(R.string.message_shortcutok), ShadowToast.getTextOfLatestToast());
		List<ShortcutInfo> pinned = act.getSystemService(ShortcutManager.class).getPinnedShortcuts();
		assertEquals(1, pinned.size());
		Intent i = pinned.get(0).getIntent();
		assertEquals(AlReader3Activity.class.getName(), i.getComponent().getClassName());
		open(act, b);
		// With another book open, the shortcut's intent brings a back.
		ShadowInstrumentation.getInstrumentation().callActivityOnNewIntent(act, i);
		opened(a);
	}

	@Test
	public void helpAndTopListsShowTheirPages() throws Exception {
		AlReader3Activity act = LauncherTest.start(null);
		act.onCustomCommand(97, 0);
		AlReader3Help help = Robolectric.buildActivity(AlReader3Help.class, shadowOf(act).getNextStartedActivity()).setup().get();
		// The help WebView has loaded a page.
		assertFalse(shadowOf((WebView) help.findViewById(R.id.webView1)).getLastLoadedUrl().isEmpty());
		act.onCustomCommand(96, 0);
		AlReader3Top top = Robolectric.buildActivity(AlReader3Top.class, shadowOf(act).getNextStartedActivity()).setup().get();
		WebView wv = top.findViewById(R.id.webView1);
		// 600 ms of looper time lets the top list's load run.
		idleFor(600);
		assertFalse(shadowOf(wv).getLastLoadedUrl().isEmpty());
		// The page is blanked first, so a new URL afterwards shows that the context entry loaded
		// it.
		wv.loadUrl("about:blank");
		context(wv, R.string.command_viewtopbook);
		assertFalse(shadowOf(wv).getLastLoadedUrl().equals("about:blank"));
		context(wv, R.string.command_viewtopauthor);
	}

	@Test
	public void homeAndExit() throws Exception {
		File a = write("exit.txt", lines("Exit", 300));
		AlReader3Activity act = start(a);
		act.onCustomCommand(30, 0);
		// Command 30 sends the home intent through the app context, not the activity.
		Intent home = shadowOf(AlApp.ourInstance).getNextStartedActivity();
		assertEquals(Intent.ACTION_MAIN, home.getAction());
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
		act.onCustomCommand(17, 0);
		int pos = AlApp.main_calc.getStartPoint();
		act.onCustomCommand(33, 0); // quits without asking by default
		// The exit comes within 400 ms of looper time.
		assertTrue(exits(() -> idleFor(400)));
		assertTrue(act.isFinishing());
		// the position was saved for the next start
		LauncherTest.start(null);
		opened(a);
		assertEquals(pos, AlApp.main_calc.getStartPoint());
	}
}
