/*
 * Drives the reader activity through its numbered custom commands and synthetic touches on a
 * 400x640 dp screen, with a 400-line text book opened by book from a temporary folder. cmd runs
 * commands, drains the main looper for 50 ms and draws one frame, so whatever the page computes
 * while drawing is current before the asserts. ev and touch build single or two-pointer gestures
 * and send them straight to vis_text. Results are read from AlApp statics, PrefManager, the
 * window's attributes and shadowed dialogs, toasts and intents. Those statics outlive a test, so
 * reset restores them, and book must run first because it sets a.
 */
package com.obrovex.alr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;

import android.app.*;
import android.content.*;
import android.content.pm.ActivityInfo;
import android.graphics.*;
import android.os.*;
import android.view.*;

import com.reader.implement.R;

/** Screen layout, brightness, touch lock, format tune, text selection and the bookmark list's actions. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h640dp-mdpi")
public class ScreenAndSelectionJobsTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	AlReader3Activity a;

	/**
	 * Static state survives between tests, so a touch lock, full screen state or select mode left
	 * by one test would change the next; in_fullscreen goes back to -1.
	 */
	@After public void reset() { AlApp.lock_touch = false; AlApp.in_fullscreen = -1; AlApp.SCREEN_MODE = 0; PrefManager.setDefaultAll(); }

	File book() throws Exception {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 400; i++) sb.append("Line ").append(i).append(" tells of the river and the hills.\n");
		File f = tmp.newFile("book.txt");
		Files.write(f.toPath(), sb.toString().getBytes("UTF-8"));
		a = LauncherTest.start(f.getPath());
		return f;
	}

	/**
	 * Advances the main looper clock by 50 ms and runs the tasks due in that window; tasks posted
	 * for later stay queued.
	 */
	static void idle() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); }
	/**
	 * The first text position of the current page; page turns are detected by comparing it.
	 */
	static int pos() { return AlApp.main_calc.getStartPoint(); }
	static AlertDialog dialog() { return (AlertDialog) ShadowDialog.getLatestDialog(); }
	static String toast() { return ShadowToast.getTextOfLatestToast(); }
	static String str(int id) { return AlApp.main_resource.getString(id); }
	int flags() { return a.getWindow().getAttributes().flags; }

	/**
	 * All commands run first, then one idle and one frame, so cmd(7, 55) toggles the mode and the
	 * status bar before anything is laid out again.
	 */
	void cmd(int... c) {
		for (int x : c) a.onCustomCommand(x, 0);
		idle();
		frame();
	}

	/** The host draws no frames: one frame of the window, as the display would draw it. */
	void frame() {
		View root = a.getWindow().getDecorView();
		// Bitmap.createBitmap throws on a zero width or height, so the window must already be laid
		// out.
		root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	/** Fingers down at the points, moved by dy, lifted; held ms before the lift (long press). */
	void touch(int dy, long ms, float... xy) {
		// One down time is shared by every event of the gesture, as for a single real touch.
		long d = SystemClock.uptimeMillis();
		int n = xy.length / 2;
		a.vis_text.dispatchTouchEvent(ev(d, MotionEvent.ACTION_DOWN, 1, 0, xy));
		// 0x105 is ACTION_POINTER_DOWN (5) with pointer index 1 in the index bits (1 << 8): the
		// second finger lands.
		if (n > 1) a.vis_text.dispatchTouchEvent(ev(d, 0x105, 2, 0, xy));
		// Waiting before any move lets a long-press timeout fire, for example 900 ms in the
		// selection test.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		// Moves in four equal steps, e.g. dy 60 gives offsets 15, 30, 45 and 60; a tap with dy 0
		// sends no moves.
		for (int i = 1; dy != 0 && i <= 4; i++) a.vis_text.dispatchTouchEvent(ev(d, MotionEvent.ACTION_MOVE, n, dy * i / 4, xy));
		// The lift carries only the first pointer, already at the full offset dy.
		a.vis_text.dispatchTouchEvent(ev(d, MotionEvent.ACTION_UP, 1, dy, xy));
		idle();
	}

	/**
	 * Pointer i takes x from xy[2i] and y from xy[2i+1] plus dy, with id i; the trailing arguments
	 * are meta state 0, button state 0, precisions 1, device 0, edge flags 0, touchscreen source
	 * and flags 0.
	 */
	static MotionEvent ev(long d, int action, int n, int dy, float[] xy) {
		MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			pp[i] = new MotionEvent.PointerProperties();
			pp[i].id = i;
			pc[i] = new MotionEvent.PointerCoords();
			pc[i].x = xy[2 * i];
			pc[i].y = xy[2 * i + 1] + dy;
		}
		return MotionEvent.obtain(d, SystemClock.uptimeMillis(), action, n, pp, pc, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
	}

	/** The selection's context icon (bottom right of the page, as the page draws it) opens dialog 14. */
	AlertDialog actions() {
		// Draws the page first so the icon is in place, then taps 10 pixels in from the page's
		// bottom right corner.
		frame();
		int w = a.vis_text.getWidth(), h = a.vis_text.getHeight();
		touch(0, 0, w - 10, h - 10);
		AlertDialog d = dialog();
		// A first item of "add cite" shows the dialog is the selection's action list and not some
		// other dialog.
		assertEquals(str(R.string.textmenu_addcite), d.getListView().getAdapter().getItem(0));
		return d;
	}

	/**
	 * Every action chosen this way must end select mode, leaving SCREEN_MODE at 0.
	 */
	void pick(AlertDialog d, int item) {
		shadowOf(d).clickOnItem(item);
		idle();
		assertEquals(0, AlApp.SCREEN_MODE);
	}

	@Test
	public void screenLayoutToggles() throws Exception {
		book();
		View status = a.findViewById(R.id.status_layout);
		// Page height and full screen state before the toggle, to compare against after it.
		int h = AlApp.main_calc.getH(), full = AlApp.in_fullscreen;
		cmd(7); // full screen on or off
		// in_fullscreen flips between 0 and 1, as 1 - full.
		assertEquals(1 - full, AlApp.in_fullscreen);
		assertEquals(full == 0, (flags() & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertEquals(full == 1, (flags() & WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN) != 0);
		// Each full screen state keeps its own status bar setting: key belongs to the state now
		// shown, other to the one left.
		int mode = AlApp.in_fullscreen, key = mode == 1 ? R.string.keyviewf_status : R.string.keyvieww_status,
				other = mode == 1 ? R.string.keyvieww_status : R.string.keyviewf_status;
		assertTrue(PrefManager.getBool(key) && status.isShown());
		cmd(55); // status bar off in this mode only
		assertFalse(PrefManager.getBool(key));
		assertTrue(PrefManager.getBool(other));
		assertFalse(status.isShown());
		// Hiding the status bar hands its room to the page, so the page height grows and matches
		// vis_text.
		assertTrue(AlApp.main_calc.getH() > h); // the page is laid out again, taller
		assertEquals(a.vis_text.getHeight(), AlApp.main_calc.getH());
		cmd(7); // the other mode keeps its own status bar
		assertTrue(status.isShown());
		// Back into the state whose bar was hidden, then 55 turns that bar on again, so it shows.
		cmd(7, 55);
		assertTrue(status.isShown());
		View buttons = a.findViewById(R.id.button_layout);
		// key now names the toolbar setting of that same state; the toolbar starts hidden.
		key = mode == 1 ? R.string.keyviewf_button : R.string.keyvieww_button;
		assertFalse(buttons.isShown());
		cmd(66); // the toolbar
		assertTrue(PrefManager.getBool(key) && buttons.isShown());
		cmd(66);
		assertFalse(PrefManager.getBool(key) || buttons.isShown());

		// End of the one-column page; two columns fit a different amount, and going back must
		// restore exactly this end.
		int one = AlApp.main_calc.getEndPoint();
		cmd(95); // two columns, then one
		assertEquals(1, ProfileManager.isTwoColumn());
		assertNotEquals(one, AlApp.main_calc.getEndPoint());
		cmd(95);
		assertEquals(0, ProfileManager.isTwoColumn());
		assertEquals(one, AlApp.main_calc.getEndPoint());

		cmd(90); // e-ink refresh: every 8 pages (7) is checked; every 4 pages picked
		assertEquals(4, dialog().getListView().getCheckedItemPosition());
		shadowOf(dialog()).clickOnItem(2);
		// The stored value is not the picked index: item 2 stores 3.
		assertEquals(3, PrefManager.getInt(R.string.keymain_eink_quality));

		// Each row is a command, the expected keymain_rotate value and the expected requested
		// orientation. Rows run in order, so each result of 22 depends on the row before it; 102
		// ends at 0 and unspecified.
		int[][] turns = {{22, 5, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE}, {22, 6, ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT},
				{22, 7, ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE}, {22, 4, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT},
				{82, 7, ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE}, {81, 6, ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT},
				{80, 5, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE}, {79, 4, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT},
				{102, 0, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED}};
		for (int[] t : turns) {
			cmd(t[0]);
			// The command number as message tells which row failed.
			assertEquals("" + t[0], t[1], PrefManager.getInt(R.string.keymain_rotate));
			assertEquals("" + t[0], t[2], a.getRequestedOrientation());
		}
	}

	@Test
	public void brightnessBacklightAndTouchLock() throws Exception {
		book();
		cmd(20); // no brightness of its own yet: dialog 3 offers to set one
		assertEquals(str(R.string.error_set_brihtness), shadowOf(dialog()).getMessage());
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(str(R.string.command_backlight_message_on), toast());
		assertTrue((ProfileManager.getBrigthness() & 0x80000000) != 0);
		// BRIGHTNESS_OVERRIDE_NONE is negative, so a value of 0 or more means the window now sets
		// its own brightness.
		float b0 = a.getWindow().getAttributes().screenBrightness;
		assertTrue(b0 >= 0);
		cmd(20);
		float b1 = a.getWindow().getAttributes().screenBrightness;
		assertTrue(b1 > b0);
		cmd(21);
		// One step up with 20 and one down with 21 come back to the same brightness.
		assertEquals(b0, a.getWindow().getAttributes().screenBrightness, 0.001f);
		cmd(38); // back to the system's brightness
		assertEquals(str(R.string.command_backlight_message_off), toast());
		assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, a.getWindow().getAttributes().screenBrightness, 0);
		dialog().dismiss();
		// With the activity's own brightness off again, 21 shows a dialog instead of dimming.
		cmd(21);
		assertTrue(dialog().isShowing());
		dialog().dismiss();

		// Page size for placing touches, and the start position the locked touches must not
		// change.
		int w = a.vis_text.getWidth(), h = a.vis_text.getHeight(), p = pos();
		cmd(39);
		assertTrue(AlApp.lock_touch);
		assertEquals(str(R.string.command_lock_touch_message_on), toast());
		touch(0, 0, w - 5, h - 5); // tap zone 9 does nothing
		touch(-h / 2, 0, w / 2, h - 20); // nor does a slide
		assertEquals(p, pos());
		touch(h / 2, 0, w / 3, 20, w * 2 / 3, 20); // two fingers slid down unlock
		assertFalse(AlApp.lock_touch);
		assertEquals(str(R.string.command_lock_touch_message_off), toast());
		// After unlocking, the same corner tap turns the page forward.
		touch(0, 0, w - 5, h - 5);
		assertTrue(pos() > p);
	}

	@Test
	public void tuneOptionsOnlyWhereTheFormatHasThem() throws Exception {
		book(); // no reader of this code offers tune options: cmd 78 refuses
		cmd(78);
		assertEquals(str(R.string.command_unsupportedforbook), toast());
		assertFalse(AlApp.ourInstance.canChangeTune());
	}

	@Test
	public void textSelectionAndItsActions() throws Exception {
		File f = book();
		int w = a.vis_text.getWidth();
		// Empties the clipboard so the later compare cannot match text left over from before.
		com.obrovex.util.APIWrap.copy2Clipboard("");
		// a long tap selects the word under the finger; dragging moves the end
		touch(60, 900, w / 2, 40);
		// SCREEN_MODE 2 is the select mode that cmd(4) also enters below.
		assertEquals(2, AlApp.SCREEN_MODE);
		int s = AlApp.fMark0.startPos, e = AlApp.fMark0.stopPos;
		// The touch lands at y 40 and is dragged 60 pixels down; an end more than 41 characters
		// past the start is more than one full 41-character line away.
		assertTrue(s + " " + e, s > 0 && e > s + 41 && e < 200); // a word on the first line, to the third line
		// The selection spans lines, so its text holds a newline.
		String sel = AlApp.ourInstance.getWorkText(new AlLinkPressed());
		assertTrue(sel, sel.indexOf('\n') > 0);
		pick(actions(), 5); // copy
		ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(sel, cm.getPrimaryClip().getItemAt(0).getText().toString());

		cmd(4); // select mode: the page
		assertEquals(2, AlApp.SCREEN_MODE);
		// Selecting the page starts the selection at the page's first position.
		assertEquals(pos(), AlApp.fMark0.startPos);
		String page = AlApp.ourInstance.getWorkText(new AlLinkPressed());
		e = AlApp.fMark0.stopPos;
		// Sets bit 0x800 of the user's custom options for the drag that follows.
		PrefManager.setInt(R.string.keyoptuser_custom, PrefManager.getInt(R.string.keyoptuser_custom) | 0x800);
		touch(60, 0, w / 2, 60); // with handles, the nearer end (the start) follows the finger
		s = AlApp.fMark0.startPos;
		// The drag runs from y 60 to 120, and more than 82 characters past the page start is past
		// the first two 41-character lines; the end stays where the page selection put it.
		assertTrue(s + " " + e, s > pos() + 82 && e == AlApp.fMark0.stopPos);
		pick(actions(), 2); // marker
		// The marker stores exactly the selected range.
		assertEquals(1, AlApp.fMark2.size());
		assertEquals(s, AlApp.fMark2.get(0).startPos);
		assertEquals(e, AlApp.fMark2.get(0).stopPos);
		cmd(4);
		pick(actions(), 4); // send
		// Send wraps an ACTION_SEND intent with the page text in a chooser.
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, i.getAction());
		i = i.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, i.getAction());
		assertEquals(page, i.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(i.getStringExtra(Intent.EXTRA_SUBJECT), i.getStringExtra(Intent.EXTRA_SUBJECT).contains(f.getName()));
		cmd(4);
		// clickOnItem directly, not pick, since cite keeps select mode until its screen returns.
		shadowOf(actions()).clickOnItem(0); // cite
		ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(AlReader3Cite.class.getName(), r.intent.getComponent().getClassName());
		assertEquals(8, r.requestCode);
		assertEquals(page, r.intent.getStringExtra("text"));
		// A cancelled cite screen leaves the selection in place, so the next actions() needs no
		// new cmd(4).
		a.onActivityResult(8, Activity.RESULT_CANCELED, null); // back on the page, still selected
		assertEquals(2, AlApp.SCREEN_MODE);
		shadowOf(actions()).clickOnItem(1); // bookmark
		r = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(AlReader3Bookmark.class.getName(), r.intent.getComponent().getClassName());
		assertEquals(9, r.requestCode);
		assertEquals(page, r.intent.getStringExtra("text"));
	}

	@Test
	public void bookmarkListDeleteExportAndDeleteAll() throws Exception {
		File f = book();
		// Three quick bookmarks on three successive pages; each save is awaited before the next
		// page turn.
		for (int n = 1; n <= 3; n++) {
			cmd(17, 65); // next page, quick bookmark
			final int c = n;
			LauncherTest.idleUntil(9000, () -> marks(f) == c);
		}
		cmd(63);
		AlReader3ReadBookmark list = MoreJobsTest.child(a, AlReader3ReadBookmark.class, 10);
		// Four rows: the "all books" row, then the three marks.
		assertEquals(4, list.getListAdapter().getCount());
		int shown = ShadowDialog.getShownDialogs().size();
		list.getListView().getChildAt(0).showContextMenu(); // the "all books" row has none
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
		// Row 2's id; after deleting that row no remaining mark row may carry it.
		long gone = list.getListAdapter().getItemId(2);
		MoreJobsTest.context(list.getListView().getChildAt(2), R.string.openfilemenu_deletefile);
		assertEquals(3, list.getListAdapter().getCount());
		assertEquals(2, marks(f));
		for (int k = 1; k < 3; k++) assertNotEquals(gone, list.getListAdapter().getItemId(k));

		// The export toast's text matches earlier toasts, so the wait counts toasts instead of
		// reading text.
		int t = ShadowToast.shownToastCount(); // the quick bookmarks' toasts say the same
		shadowOf(list).clickMenuItem(R.id.bookmark_export);
		LauncherTest.idleUntil(9000, () -> ShadowToast.shownToastCount() > t);
		assertEquals(str(R.string.message_ok_savetxt), toast());
		// The export is written beside the book, named by the book path plus ".abmk.txt".
		byte[] b = Files.readAllBytes(new File(f.getPath() + ".abmk.txt").toPath());
		// The file starts with the UTF-8 byte order mark EF BB BF.
		assertArrayEquals(new byte[] {(byte) 0xef, (byte) 0xbb, (byte) 0xbf}, java.util.Arrays.copyOf(b, 3));
		String out = new String(b, 3, b.length - 3, "UTF-8");
		assertTrue(out, out.startsWith("\r\n**>book.txt\r\n##>"));
		// Two remaining marks give two "##>" headers, so the split yields three parts.
		assertEquals(out, 2, out.split("##>").length - 1);
		// Each header carries a date, a time and a percentage, and the mark's text follows on a
		// tab-indented line.
		assertTrue(out, out.matches("(?s).*##>\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d, \\d+[.,]\\d\\d%\r\n\tLine \\d+ .*"));

		shadowOf(list).clickMenuItem(R.id.bookmark_deletedall);
		LauncherTest.idleUntil(9000, () -> marks(f) == 0);
		assertEquals(0, marks(f));
		assertEquals(1, list.getListAdapter().getCount()); // the "all books" row stays

		File e = MoreJobsTest.epub("beta.epub", "<p>Beta.</p>"); // an EPUB's export is named after the book
		MoreJobsTest.open(a, e);
		cmd(65);
		LauncherTest.idleUntil(9000, () -> AlApp.ourInstance.getCountBookmark0() > 0);
		cmd(63);
		list = MoreJobsTest.child(a, AlReader3ReadBookmark.class, 10);
		shadowOf(list).clickMenuItem(R.id.bookmark_export);
		File x = new File(e.getPath() + ".abmk.txt");
		LauncherTest.idleUntil(9000, () -> x.length() > 20);
		assertTrue(new String(Files.readAllBytes(x.toPath()), "UTF-8").startsWith("\ufeff\r\n**>beta.epub\r\n##>"));
	}

	/**
	 * Counts the file's bookmark rows in the database cursor and closes the cursor before
	 * returning.
	 */
	static int marks(File f) {
		android.database.Cursor c = AlApp.getMainFavor().getBookmarkCursor(true, f.getPath(), 0);
		int n = c.getCount();
		c.close();
		return n;
	}
}
