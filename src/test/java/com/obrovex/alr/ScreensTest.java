/*
 * Checks the screens the reading activity starts for a result: contents, book info, page edit,
 * bookmark and the bookmark list. open runs a command, asserts which screen and request code it
 * started, and builds that screen from the started intent; the test then drives it by clicks, and
 * handBack feeds its result code and intent to onActivityResult. Books are written to a temporary
 * folder; the edit test also reads its file back from disk.
 */
package com.obrovex.alr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obrovex.formats.AlContent;
import com.reader.implement.R;

/** The screens the reading screen starts for a result: contents, book info, edit, bookmark. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h640dp-mdpi")
public class ScreensTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Writes the text as UTF-8 and returns the file's path for LauncherTest.start.
	 */
	private String book(String name, String text) throws Exception {
		File f = new File(tmp.getRoot(), name);
		FileOutputStream os = new FileOutputStream(f);
		os.write(text.getBytes(StandardCharsets.UTF_8));
		os.close();
		return f.getPath();
	}

	/** A PPL text book: "*" lines are chapter headers, so the book has contents; paragraphs start with a tab. */
	private String pplBook() throws Exception {
		// The 300 lines of chapter one push "Chapter Two" past the first page, so jumping there
		// must move the page start.
		StringBuilder sb = new StringBuilder("PPL\nThe Book\n*Chapter One\n");
		for (int i = 0; i < 300; i++) sb.append("\tLine ").append(i).append(" of the first chapter.\n");
		sb.append("*Chapter Two\n\tThe second chapter starts here.\n");
		return book("book.txt", sb.toString());
	}

	/** Runs a menu command, then builds the screen it started with the started intent. */
	private static <T extends Activity> T open(AlReader3Activity act, int cmd, Class<T> cls, int request) {
		act.onCustomCommand(cmd, 0);
		ShadowActivity.IntentForResult r = shadowOf(act).getNextStartedActivityForResult();
		assertNotNull("command " + cmd + " starts a screen", r);
		assertEquals(cls.getName(), r.intent.getComponent().getClassName());
		assertEquals(request, r.requestCode);
		// setup() takes the screen through its full start-up, so its views and adapters exist
		// before the test touches them.
		return Robolectric.buildActivity(cls, r.intent).setup().get();
	}

	/** Hands the screen's result to the launcher as Android does when the screen has finished. */
	private static void handBack(AlReader3Activity act, Activity screen, int request) throws Exception {
		// The screen must have finished itself; its result code and intent are read from the
		// shadow.
		assertTrue(screen.isFinishing());
		act.onActivityResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		LauncherTest.idleUntil(300, null);
	}

	@Test
	public void contentsJumpToAChapter() throws Exception {
		AlReader3Activity act = LauncherTest.start(pplBook());
		// The book opens at position 0, so a later start above 0 shows the jump happened.
		assertEquals(0, AlApp.main_calc.getStartPoint());
		AlReader3TreeContent toc = open(act, 6, AlReader3TreeContent.class, 3);
		ListView lv = toc.getListView();
		ListAdapter a = lv.getAdapter();
		int row = -1, pos = -1;
		for (int i = 0; i < a.getCount(); i++) {
			// Maps each row to its content entry through the node's id, to find Chapter Two's row
			// and start position.
			AlContent c = AlApp.ourInstance.getContent().get(((AlOneContentNode) a.getItem(i)).id);
			if (c.name.equals("Chapter Two")) { row = i; pos = c.positionS; }
		}
		assertTrue("Chapter Two is listed", row >= 0 && pos > 0);
		shadowOf(lv).performItemClick(row);
		// The contents screen returns the chapter's position as the POSITION extra.
		assertEquals(pos, shadowOf(toc).getResultIntent().getIntExtra("POSITION", -1));
		handBack(act, toc, 3);
		final int p = pos;
		LauncherTest.idleUntil(5000, () -> AlApp.main_calc.getStartPoint() > 0);
		// The page now shown must contain the chapter's start: start <= p < end.
		assertTrue(AlApp.main_calc.getStartPoint() <= p && p < AlApp.main_calc.getEndPoint());
	}

	@Test
	public void bookInfoShownThenCodePageDialog() throws Exception {
		AlReader3Activity act = LauncherTest.start(pplBook());
		AlReader3FileInfo info = open(act, 8, AlReader3FileInfo.class, 4);
		String s = ((TextView) info.findViewById(R.id.textView1)).getText().toString();
		String i = AlApp.ourInstance.getInfoFromBook();
		// Text begins with the page line, page 1 of the total, and ends with the book's info text.
		assertTrue(s, s.startsWith(String.format(info.getString(R.string.screens_fileinfo_page), 1, AlApp.ourInstance.getTotalPage())));
		assertTrue(s, i != null && i.length() > 0 && s.endsWith(i));
		// OK leads to the code page dialog (0), as a PPL book can change its code page
		info.findViewById(R.id.button1).performClick();
		handBack(act, info, 4);
		assertNotNull(ShadowDialog.getLatestDialog());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void editPageTextSaveAndReload() throws Exception {
		String path = book("edit.txt", "Alpha line one.\nBeta line two.\n");
		AlReader3Activity act = LauncherTest.start(path);
		AlReader3Edit ed = open(act, 44, AlReader3Edit.class, 6);
		EditText et = (EditText) ed.findViewById(R.id.editText1);
		assertTrue(et.getText().toString(), et.getText().toString().contains("Beta line two."));
		et.setText(et.getText().toString().replace("Beta", "Gamma"));
		shadowOf(ed).clickMenuItem(R.id.editmenu_save);
		// 1 is Activity.RESULT_FIRST_USER, the code the launcher gets for a saved edit.
		assertEquals(1, shadowOf(ed).getResultCode());
		handBack(act, ed, 6);
		// Waits until the book is open again (state 2) and its text shows the edit.
		LauncherTest.idleUntil(20000, () -> AlApp.ourInstance.isBookOpened() == 2
				&& String.valueOf(AlApp.ourInstance.getWorkText(new AlLinkPressed())).contains("Gamma"));
		String file = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
		// The edit is written back into the book file, replacing "Beta" on disk.
		assertTrue(file, file.contains("Alpha line one.") && file.contains("Gamma line two.") && !file.contains("Beta"));
		assertTrue(AlApp.ourInstance.getWorkText(new AlLinkPressed()).contains("Gamma line two."));
	}

	@Test
	public void bookmarkAddedAndListedEmptyRefused() throws Exception {
		AlReader3Activity act = LauncherTest.start(pplBook());
		assertEquals(0, AlApp.ourInstance.getCountBookmark0());

		// an empty text sets no result: the launcher gets RESULT_CANCELED and saves nothing
		AlReader3Bookmark bm = open(act, 64, AlReader3Bookmark.class, 9);
		EditText et = (EditText) bm.findViewById(R.id.editText1);
		// The bookmark text starts filled from the page, which here includes the chapter header.
		assertTrue(et.getText().toString().contains("Chapter One"));
		et.setText("");
		shadowOf(bm).clickMenuItem(R.id.editmenu_save);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(bm).getResultCode());
		assertNull(shadowOf(bm).getResultIntent());
		handBack(act, bm, 9);
		LauncherTest.idleUntil(1000, null);
		assertEquals(0, AlApp.ourInstance.getCountBookmark0());

		bm = open(act, 64, AlReader3Bookmark.class, 9);
		et = (EditText) bm.findViewById(R.id.editText1);
		et.setText("My mark");
		shadowOf(bm).clickMenuItem(R.id.editmenu_save);
		assertEquals(Activity.RESULT_OK, shadowOf(bm).getResultCode());
		handBack(act, bm, 9);
		LauncherTest.idleUntil(5000, () -> AlApp.ourInstance.getCountBookmark0() > 0);
		assertEquals(1, AlApp.ourInstance.getCountBookmark0());

		// the bookmarks list (request 10) shows it after its first row, the global list
		AlReader3ReadBookmark rb = open(act, 63, AlReader3ReadBookmark.class, 10);
		ListView lv = rb.getListView();
		// Two rows: the global row first, then the one saved mark.
		assertEquals(2, lv.getAdapter().getCount());
		assertEquals("My mark", ((AlReader3ReadBookmark.OneFileItem) lv.getAdapter().getItem(1)).bname);
		shadowOf(lv).performItemClick(1);
		// The mark was made on the first page, so it returns position 0.
		assertEquals(0, shadowOf(rb).getResultIntent().getIntExtra("POSITION", -1));
	}
}
