/*
 * Robolectric tests that start AlReader3Activity on real files in a temporary folder and drive it
 * with intents, commands and the grid screens it starts for a result. Each helper step waits until
 * the activity's background task manager is idle. start grants storage and builds the activity,
 * view and cmd send an intent or a command, grid builds the started picker, and back hands its
 * result to the reader. The assertions then read AlApp's shared static state: the open file name,
 * the layout's start point, the marks and the database. Every check therefore depends on those
 * waits coming first.
 */
package com.obrovex.alr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;

import com.reader.implement.R;

/** The jobs of opening, keeping, finding, exporting and rewriting a book, driven from the reader screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h640dp-mdpi")
public class BookJobsTest {
	/**
	 * Holds the books the tests write; JUnit removes the folder after each test, though exports
	 * and EPUBs land elsewhere.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	AlReader3Activity act;
	AlApp app;

	/**
	 * Writes the text as UTF-8 and replaces any earlier file of that name.
	 */
	File write(String name, String text) throws Exception {
		File f = new File(tmp.getRoot(), name);
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f;
	}

	/** A text of many pages: "alpha" on the first, "omega" far behind. */
	File longBook(String name) throws Exception {
		// 700 lines of about 60 characters each make the text far longer than one screen, so page
		// turns and searches really move the start point.
		StringBuilder sb = new StringBuilder("alpha starts the story.\n");
		for (int i = 0; i < 700; i++)
			sb.append("Line ").append(i).append(" of a long book with enough words to fill the page.\n");
		return write(name, sb.append("omega ends it.\n").toString());
	}

	/**
	 * The permissions stand for the user's answer to the prompt. setup then runs the activity
	 * through create, start and resume, and the wait lets its opening task finish.
	 */
	ActivityController<AlReader3Activity> start(Intent i) throws Exception {
		shadowOf(AlApp.ourInstance).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		ActivityController<AlReader3Activity> c = Robolectric.buildActivity(AlReader3Activity.class, i).setup();
		act = c.get();
		app = AlApp.ourInstance;
		waitTasks(act);
		return c;
	}

	/** Runs the main looper until the activity's background task has reported. */
	static void waitTasks(Activity a) throws Exception {
		// getDeclaredField looks only at the runtime class, so every activity passed here, the
		// recent grid included, must declare mAsyncTaskManager itself and not inherit it.
		java.lang.reflect.Field f = a.getClass().getDeclaredField("mAsyncTaskManager");
		f.setAccessible(true);
		AsyncTaskManager m = (AsyncTaskManager) f.get(a);
		// Gives up after 30 seconds without throwing, so a task still working then shows up as a
		// failed assertion further on.
		LauncherTest.idleUntil(30000, () -> !m.isWorking());
	}

	void view(Uri u) throws Exception {
		// Calls onNewIntent on the running activity, not on a new one, as a second VIEW would
		// arrive.
		act.onNewIntent(new Intent(Intent.ACTION_VIEW, u));
		waitTasks(act);
	}

	void cmd(int c) throws Exception {
		act.onCustomCommand(c, 0);
		waitTasks(act);
	}

	/** Starts a grid by command, lets the user pick an entry there, then hands its result back. */
	Activity grid(int c, Class<? extends Activity> cls) throws Exception {
		act.onCustomCommand(c, 0);
		// peek leaves the request queued, so back can take it again with
		// getNextStartedActivityForResult and pair the result with that intent.
		Intent i = shadowOf(act).peekNextStartedActivityForResult().intent;
		// Fails at once if the command started some other screen than the expected grid.
		assertEquals(cls.getName(), i.getComponent().getClassName());
		// The grid is built from the reader's own intent, so it sees the extras the reader sent.
		return Robolectric.buildActivity(cls, i).setup().get();
	}

	void back(Activity g) throws Exception {
		// The grid must have finished itself after the pick. Its result code and intent then reach
		// the reader as onActivityResult, and the wait covers the task that result starts.
		assertTrue(g.isFinishing());
		shadowOf(act).receiveResult(shadowOf(act).getNextStartedActivityForResult().intent, shadowOf(g).getResultCode(), shadowOf(g).getResultIntent());
		waitTasks(act);
	}

	/**
	 * Each grid has its own item class, so the public field name is read by reflection. Null items
	 * are skipped, and -1 means the name is not listed.
	 */
	static int find(Activity g, String name) throws Exception {
		GridView v = g.findViewById(R.id.gridview);
		for (int i = 0; i < v.getAdapter().getCount(); i++) {
			Object o = v.getAdapter().getItem(i);
			if (o != null && name.equals(o.getClass().getField("name").get(o)))
				return i;
		}
		return -1;
	}

	static void click(Activity g, String name) throws Exception {
		int i = find(g, name);
		// The name serves as the failure message, so a missing entry says which one.
		assertTrue(name, i >= 0);
		((GridView) g.findViewById(R.id.gridview)).performItemClick(null, i, i);
	}

	int recent() {
		// The cursor is closed after counting, so repeated calls leave no cursor open.
		android.database.Cursor c = AlApp.main_DB.getRecentCursor(true);
		int n = c.getCount();
		c.close();
		return n;
	}

	String name() {
		return app.getOpenFileName();
	}

	String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void opensBooksFromIntentsAndTheFileBrowser() throws Exception {
		File a = write("a.txt", "The first book.\n");
		start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(a)));
		// As used here, isBookOpened is 2 once a book is open and 0 when none is.
		assertEquals(2, app.isBookOpened());
		assertEquals(a.getPath(), name());

		// a content URI is copied to a file, which is opened
		Uri cu = Uri.parse("content://test.books/docs/c.txt");
		shadowOf(act.getContentResolver()).registerInputStream(cu, new ByteArrayInputStream("Text from a provider.\n".getBytes("UTF-8")));
		view(cu);
		assertEquals(2, app.isBookOpened());
		// The copy keeps the URI's last segment as its name and holds the provider's bytes
		// unchanged.
		assertTrue(name(), name().endsWith("/c.txt"));
		assertEquals("Text from a provider.\n", new String(Files.readAllBytes(new File(name()).toPath()), "UTF-8"));
		view(Uri.parse("content://test.books/docs/gone.txt")); // one that can't be read
		// The failed open leaves no book at all, not the one that was open before.
		assertEquals(0, app.isBookOpened());
		assertEquals("The shared file could not be opened", toast());

		// the file browser lists the last book's folder; a zip of two books lists its members
		File z = new File(tmp.getRoot(), "b.zip");
		// x.txt at the top and y.txt in dir give the browser both a file and a folder inside the
		// archive.
		ZipOutputStream zo = new ZipOutputStream(new FileOutputStream(z));
		for (String n : new String[] {"x.txt", "dir/y.txt"}) {
			zo.putNextEntry(new ZipEntry(n));
			zo.write(("Member " + n + "\n").getBytes("UTF-8"));
		}
		zo.close();
		// The failed URI left no book open, so a.txt is opened again to give the browser a last
		// folder.
		view(Uri.fromFile(a));
		// Command 67 must start the file browser grid, as the check inside grid enforces.
		Activity g = grid(67, AlReader3GridOpenFile.class);
		assertTrue(find(g, "a.txt") >= 0);
		// The clicks step into the zip, then into its folder, then open the member.
		click(g, "b.zip");
		click(g, "dir");
		click(g, "y.txt");
		back(g);
		assertEquals(2, app.isBookOpened());
		// A member is named as the archive path, a colon, and its inner path with a leading slash,
		// e.g. ".../b.zip:/dir/y.txt".
		assertEquals(z.getPath() + ":/dir/y.txt", name());
		assertTrue(app.currentBookIsArchive());

		// a missing file ends in the load error, with no book open
		view(Uri.fromFile(new File(tmp.getRoot(), "missing.txt")));
		// The missing file also closes the zip member that was open before.
		assertEquals(0, app.isBookOpened());
		assertEquals(act.getString(R.string.load_text_error), toast());
	}

	@Test
	public void keepsThePositionAndReopensTheLastAndThePreviousBook() throws Exception {
		File z = new File(tmp.getRoot(), "pack.zip"); // the book is the second member of a zip
		ZipOutputStream zo = new ZipOutputStream(new FileOutputStream(z));
		zo.putNextEntry(new ZipEntry("aa_first.txt"));
		zo.write("First.\n".getBytes("UTF-8"));
		zo.putNextEntry(new ZipEntry("bb_read.txt"));
		zo.write(Files.readAllBytes(longBook("long.txt").toPath()));
		zo.close();
		// Zip and member are joined with ':/', the form the browser produced, so the start intent
		// opens the member directly.
		File book = new File(z.getPath() + ":/bb_read.txt");
		ActivityController<AlReader3Activity> c = start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(book)));
		assertEquals(book.getPath(), name());
		// A newly opened book starts at position 0.
		assertEquals(0, AlApp.main_calc.getStartPoint());
		// page turns save the position now and then, without a pause
		for (int i = 0; i < 22; i++)
			cmd(17);
		int pos = AlApp.main_calc.getStartPoint();
		assertTrue(pos > 0);
		// getBookInfo0 reads the stored record. Its pos only has to be above 0 here, since the
		// saved value may lag behind the turns.
		assertTrue(AlApp.main_DB.getBookInfo0(book.getPath()).pos > 0);
		// One more turn moves past what was saved, so the equality after the pause shows that the
		// pause itself stores the exact start point.
		cmd(17);
		pos = AlApp.main_calc.getStartPoint();
		c.pause();
		assertEquals(pos, AlApp.main_DB.getBookInfo0(book.getPath()).pos);

		// the program starts again: the book read last comes back at its place
		c.stop().destroy();
		// The book is closed and its state set before a plain MAIN start, so the book that comes
		// back can only come from what was stored.
		app.closeBook();
		AlApp.main_book.setBookOpened(255);
		start(new Intent(Intent.ACTION_MAIN));
		assertEquals(2, app.isBookOpened());
		assertEquals(book.getPath(), name());
		// Both the stored position and the layout's start point equal the one saved at the pause.
		assertEquals(pos, app.getBookPosition());
		assertEquals(pos, AlApp.main_calc.getStartPoint());

		// another book, then the previous one again, at its place
		File b = write("b.txt", "Another book.\n");
		view(Uri.fromFile(b));
		assertEquals(b.getPath(), name());
		// Command 105 switches to the book that was open before, and a second call switches back,
		// as the assertions show.
		cmd(105);
		assertEquals(book.getPath(), name());
		assertEquals(pos, AlApp.main_calc.getStartPoint());
		cmd(105);
		assertEquals(b.getPath(), name());
	}

	@Test
	public void recentBooks() throws Exception {
		File a = write("a.txt", "Book a.\n"), b = write("b.txt", "Book b.\n"), d = write("d.txt", "Book d.\n");
		start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(a)));
		view(Uri.fromFile(b));
		view(Uri.fromFile(d));
		// Each opened book adds one recent entry: three books give 3.
		assertEquals(3, recent());

		// open from the list
		Activity g = grid(59, AlReader3GridRecent.class);
		// Recent entries are listed by full path.
		click(g, a.getPath());
		back(g);
		assertEquals(a.getPath(), name());

		// delete one entry by its context menu
		final AlReader3GridRecent r = (AlReader3GridRecent) grid(59, AlReader3GridRecent.class);
		final int i = find(r, b.getPath());
		// The context menu is stood in for by a menu item with id 1 whose menu info points at b's
		// row, and the grid reads the position from that info.
		r.onContextItemSelected(new RoboMenuItem(1) {
			@Override public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, i, i);
			}
		});
		// The row leaves the grid at once, and the database count drops from 3 to 2.
		assertEquals(-1, find(r, b.getPath()));
		assertEquals(2, recent());

		// entries of missing files go, then all
		assertTrue(d.delete());
		// Only d's file is gone, so removing entries of missing files keeps a.
		shadowOf(r).clickMenuItem(R.id.recentmenu_removedeleted);
		waitTasks(r);
		assertEquals(1, recent());
		assertTrue(find(r, a.getPath()) >= 0);
		shadowOf(r).clickMenuItem(R.id.bookmark_deletedall);
		waitTasks(r);
		assertEquals(0, recent());
		assertEquals(-1, find(r, a.getPath()));
	}

	/** Finds by the search dialog, from the start or from the current page. */
	void search(String text, boolean fromStart) throws Exception {
		// Command 3 shows the search dialog, which is then the latest dialog to fill in.
		cmd(3);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.edittext1)).setText(text);
		((CheckBox) d.findViewById(R.id.checkBox1)).setChecked(fromStart);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitTasks(act);
		d.dismiss();
	}

	@Test
	public void searchesExportsReloadsEditsUnpacksAndDeletes() throws Exception {
		File book = longBook("s.txt");
		start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(book)));
		search("omega", false);
		int at = AlApp.main_calc.getStartPoint();
		// A match on omega moves the page so that the mark fMark0 lies on it: start point at most
		// the mark, and the mark before the end point.
		assertTrue(at > 0 && at <= AlApp.fMark0.startPos && AlApp.fMark0.startPos < AlApp.main_calc.getEndPoint());
		// Clearing the toasts makes the latest toast the one from this search.
		ShadowToast.reset();
		search("alpha", false);
		assertEquals(act.getString(R.string.message_not_found), toast());
		// alpha lies before the current page, so searching from here fails and leaves the page
		// where it was.
		assertEquals(at, AlApp.main_calc.getStartPoint());
		search("alpha", true);
		assertEquals(0, AlApp.fMark0.startPos);
		// From the start, alpha is found at 0, the book's first character.
		assertEquals(0, AlApp.main_calc.getStartPoint());

		// exports go to the work folder's editors
		String ed = PrefManager.getString(R.string.keymain_catalog) + "AlReader/editors/s.txt";
		cmd(42);
		assertEquals(act.getString(R.string.message_ok_savetxt), toast());
		assertTrue(new String(Files.readAllBytes(new File(ed + ".txt").toPath()), "UTF-8").contains("omega ends it."));
		cmd(43);
		assertEquals(act.getString(R.string.message_ok_savetxt), toast());
		String html = new String(Files.readAllBytes(new File(ed + ".html").toPath()), "UTF-8");
		assertTrue(html.contains("<html") && html.contains("omega ends it."));
		for (String n : new String[] {"alpha", "beta"}) { // each EPUB's exports are named after the book
			// MoreJobsTest.epub writes into the app's cache folder, not the temporary one.
			view(Uri.fromFile(MoreJobsTest.epub(n + ".epub", "<p>Text of " + n + ".</p>")));
			cmd(42);
			cmd(43);
		}
		for (String n : new String[] {"alpha.epub.txt", "alpha.epub.html", "beta.epub.txt", "beta.epub.html"})
			assertTrue(n, new String(Files.readAllBytes(new File(ed.replace("s.txt", n)).toPath()), "UTF-8").contains("Text of " + n.substring(0, n.indexOf('.')) + "."));
		// The long text book is opened again for the edit below.
		view(Uri.fromFile(book));

		// an edited page is written into the book, which is opened again
		act.onCustomCommand(44, 0);
		// Command 44 starts AlReader3Edit. The test does not run that screen: it writes the edit
		// into linkPressed.textEdit from the page text in lnk and returns result code 1.
		Intent edit = shadowOf(act).getNextStartedActivityForResult().intent;
		assertEquals(AlReader3Edit.class.getName(), edit.getComponent().getClassName());
		AlApp.linkPressed.textEdit = AlApp.linkPressed.lnk.replace("Line", "Row");
		shadowOf(act).receiveResult(edit, 1, null);
		waitTasks(act);
		assertEquals(act.getString(R.string.message_ok_edit), toast());
		assertEquals(2, app.isBookOpened());
		assertEquals(book.getPath(), name());
		String now = new String(Files.readAllBytes(book.toPath()), "UTF-8");
		// Only the edited page changes: Row appears, while Line stays on the other pages and the
		// ending is kept.
		assertTrue(now.contains("Row ") && now.contains("Line ") && now.contains("omega ends it."));

		// a zip member is unpacked beside the archive and opened from there
		File z = new File(tmp.getRoot(), "p.zip");
		ZipOutputStream zo = new ZipOutputStream(new FileOutputStream(z));
		zo.putNextEntry(new ZipEntry("in/q.txt"));
		zo.write("Packed text.\n".getBytes("UTF-8"));
		zo.close();
		// Request code 0 is the one the file browser is started with, so this delivers a browser
		// pick of the zip member without the grid.
		act.onActivityResult(0, Activity.RESULT_OK, new Intent().putExtra("FILE", z.getPath() + ":/in/q.txt"));
		waitTasks(act);
		assertEquals(z.getPath() + ":/in/q.txt", name());
		// Command 53 writes q.txt beside p.zip, leaves out the in/ folder, and switches to the new
		// plain file.
		cmd(53);
		File q = new File(tmp.getRoot(), "q.txt");
		assertEquals("Packed text.\n", new String(Files.readAllBytes(q.toPath()), "UTF-8"));
		assertEquals(q.getPath(), name());
		assertFalse(app.currentBookIsArchive());
		// On a plain file the same command is refused with a toast.
		cmd(53);
		assertEquals(act.getString(R.string.command_unsupportedforbook), toast());

		// an HTML book in Windows-1251 is read again in that code page, at the same place
		StringBuilder h = new StringBuilder("<html><body>");
		// 400 paragraphs push the last, non-ASCII one well past the first page, and the file is
		// encoded in windows-1251.
		for (int i = 0; i < 400; i++)
			h.append("<p>Paragraph ").append(i).append(" of a page filling book in HTML.</p>");
		File hb = new File(tmp.getRoot(), "h.html");
		Files.write(hb.toPath(), h.append("<p>\u041f\u0440\u0438\u0432\u0435\u0442 \u043c\u0438\u0440</p></body></html>").toString().getBytes("windows-1251"));
		view(Uri.fromFile(hb));
		cmd(17);
		int pos = AlApp.main_calc.getStartPoint();
		assertTrue(pos > 0);
		// Command 73 shows a list dialog, and its item 5 must select code page 1251, as the next
		// assertions check.
		cmd(73);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(5);
		waitTasks(act);
		assertEquals(hb.getPath(), name());
		assertEquals(1251, app.getCodePage());
		// The book is read again in the new code page, yet the start point stays at pos.
		assertEquals(pos, AlApp.main_calc.getStartPoint());
		search("\u043f\u0440\u0438\u0432\u0435\u0442", false);
		// The escaped search word must be found after pos in the text read again.
		assertTrue(AlApp.fMark0.startPos > pos);

		// the open book is deleted after the question
		cmd(32);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Command 32 asks first. Its positive button deletes the file and closes the book.
		waitTasks(act);
		assertFalse(hb.exists());
		assertEquals(0, app.isBookOpened());
	}
}
