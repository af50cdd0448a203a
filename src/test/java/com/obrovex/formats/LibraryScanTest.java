/*
 * Drives the local library end to end under Robolectric: static helpers write FB2, EPUB, FB3, MOBI
 * and plain files into a temporary scan folder, and start brings up the launcher and sets the
 * scan-folder preference. Each test then starts a scan in its own way: from the catalog's scan
 * offer, from the properties screen, or by calling scanDIR directly. The results are read back
 * from the listall table of catalogAR.db, its .error log, notification text, catalog GridView
 * items and dialogs. start has to run before any scan, since the folder preference is only set
 * there.
 */
package com.obrovex.formats;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.*;

import com.obrovex.alr.*;
import com.reader.implement.R;

/**
 * The local library: Catalog → Scan fills catalogAR.db from the books of the scan folder, the
 * catalog is browsed and filtered, and the properties screen scans one book.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h640dp-mdpi")
public class LibraryScanTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The launcher started as the user does, then the scan folder (pref keymain_cataloglib) set. */
	static AlReader3Activity start(File lib) throws Exception {
		// The folder preference is written after the launcher is up, so it replaces whatever value
		// the launcher start left.
		AlReader3Activity act = LauncherTest.start(null);
		PrefManager.setString(R.string.keymain_cataloglib, lib.getPath());
		return act;
	}

	static void write(File f, byte[] data) throws Exception {
		// Creating parent folders lets tests place books in subfolders such as sub/ or private/,
		// which the scan has to enter or skip.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), data);
	}

	static byte[] utf8(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * A real PNG of the given size, so cover decoding and scaling see true dimensions; a 1000x600
	 * cover is what the properties test halves.
	 */
	static byte[] png(int w, int h) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, os);
		return os.toByteArray();
	}

	/** name, content, name, content, ... (String or byte[]) */
	static void zip(File f, Object... parts) throws Exception {
		f.getParentFile().mkdirs();
		ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f));
		for (int i = 0; i < parts.length; i += 2) {
			z.putNextEntry(new ZipEntry((String) parts[i]));
			// A content is either text, stored as UTF-8, or raw bytes such as a PNG; any other
			// type fails the cast.
			z.write(parts[i + 1] instanceof String ? utf8((String) parts[i + 1]) : (byte[]) parts[i + 1]);
			z.closeEntry();
		}
		z.close();
	}

	/**
	 * The cover goes into a binary element as MIME Base64, which the coverpage image reaches
	 * through "#cover.png"; each description field is one the scan test reads back, e.g. series
	 * Far Stars number 2.
	 */
	static String fb2(byte[] cover) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<FictionBook><description><title-info><genre>sf</genre>"
				+ "<author><first-name>Anna</first-name><last-name>Smith</last-name></author><book-title>Star Road"
				+ "</book-title><annotation><p>Two ships meet.</p><p>One stays.</p></annotation><date value=\"2011-05-01\">May 2011</date>"
				+ "<coverpage><image l:href=\"#cover.png\"/></coverpage><lang>en</lang><sequence name=\"Far Stars"
				+ "\" number=\"2\"/></title-info></description><body><p>Text.</p></body><binary id=\"cover.png\">"
				+ Base64.getMimeEncoder().encodeToString(cover) + "</binary></FictionBook>";
	}

	static void epub(File f) throws Exception {
		// The OPF gives title, author, language, date, subject and calibre series; its cover meta
		// names manifest item cov, which resolves to OEBPS/cover.png relative to the OPF.
		zip(f, "mimetype", "application/epub+zip",
				"META-INF/container.xml", "<container><rootfiles><rootfile full-path=\"OEBPS/content.opf\"/></rootfiles></container>",
				"OEBPS/content.opf", "<package><metadata><dc:title>River Song</dc:title><dc:creator opf:role=\"aut\">Tom Brown"
						+ "</dc:creator><dc:language>de</dc:language><dc:date>2005-03-01</dc:date><dc:subject>poetry</dc:subject>"
						+ "<meta name=\"calibre:series\" content=\"Water\"/><meta name=\"calibre:series_index\" content=\"1\"/>"
						+ "<meta name=\"cover\" content=\"cov\"/></metadata><manifest><item id=\"cov\" href=\"cover.png\"/></manifest></package>",
				"OEBPS/cover.png", png(8, 12));
	}

	/** An FB3 package: relationships (book description, thumbnail), description, body, cover. */
	static void fb3(File f) throws Exception {
		// The Book relationship points at the description part and the thumbnail relationship at
		// the cover image; BookFormatsTest also opens this package to read its body.
		zip(f, "_rels/.rels", "<Relationships><Relationship Type=\"http://www.fictionbook.org/FictionBook3/relationships/Book\" "
						+ "Target=\"fb3/description.xml\"/><Relationship Target=\"fb3/img/cover.png\" Type=\"http://schemas."
						+ "openxmlformats.org/package/2006/relationships/metadata/thumbnail\"/></Relationships>",
				"fb3/description.xml", "<fb3-description><title><main>Mountain</main></title><sequence number=\"3\"><title><main>Peaks"
						+ "</main></title></sequence><fb3-relations><subject link=\"author\">"
						+ "<first-name>Kim</first-name><last-name>Lee</last-name></subject></fb3-relations><fb3-classification>"
						+ "<subject>humor</subject></fb3-classification><lang>fr</lang><written><date value=\"2019-02-03\">2019</date></written>"
						+ "<annotation><p>Up.</p></annotation></fb3-description>",
				"fb3/body.xml", "<fb3-body><section><p>Snow.</p></section></fb3-body>",
				"fb3/img/cover.png", png(8, 12));
	}

	/**
	 * Writes the low n bytes of v, most significant first; write(int) keeps only the low 8 bits,
	 * so be(o, 0x805b, 2) writes 0x80 then 0x5b.
	 */
	static void be(ByteArrayOutputStream o, int v, int n) {
		for (int i = n - 1; i >= 0; i--)
			o.write(v >> (8 * i));
	}

	/**
	 * A Palm database BOOKMOBI: record 0 (PalmDOC header, MOBI header, EXTH 100 author, 503 title,
	 * 524 language, 106 date, 201 cover, full name), a PalmDOC-packed text record and an image.
	 */
	static byte[] mobi() {
		// Each EXTH record is a 4-byte type, a 4-byte length counting those 8 bytes, then the
		// value: "Old Sailor" gives length 18.
		ByteArrayOutputStream ex = new ByteArrayOutputStream();
		String[] exth = {"100", "Old Sailor", "503", "Sea Tale", "524", "en", "106", "1999-07-01"};
		for (int i = 0; i < exth.length; i += 2) {
			be(ex, Integer.parseInt(exth[i]), 4);
			be(ex, utf8(exth[i + 1]).length + 8, 4);
			ex.writeBytes(utf8(exth[i + 1]));
		}
		// Record 201 has length 12 (8 + 4) and value 0, which points at the first image record
		// (index 2) as the cover.
		be(ex, 201, 4); be(ex, 12, 4); be(ex, 0, 4);
		byte[] exr = ex.toByteArray(), name = utf8("Sea_Tale");
		int hlen = 0xe8;
		// "The sea is the sea.": ' ' + 'i' packed as 0xe9, "he sea" as a back reference (11, 6)
		byte[] text = {'T', 'h', 'e', ' ', 's', 'e', 'a', (byte) 0xe9, 's', ' ', 't', (byte) 0x80, 0x5b, '.'};
		// The text decodes as follows: 0xe9 is in 0xC0..0xFF and gives a space plus 0xe9 ^ 0x80 =
		// 'i'. After "The sea is t" (12 chars), the pair 0x805b keeps 0x5b, so distance 0x5b >> 3
		// = 11 and length (0x5b & 7) + 3 = 6; copying from position 1 gives "he sea".
		ByteArrayOutputStream r0 = new ByteArrayOutputStream();
		// PalmDOC header: compression 2, unused, text length 19 ("The sea is the sea."), one text
		// record, record size 4096, then 4 zero bytes, 16 bytes in all.
		be(r0, 2, 2); be(r0, 0, 2); be(r0, 19, 4); be(r0, 1, 2); be(r0, 4096, 2); be(r0, 0, 4);
		// MOBI header fields (offset from "MOBI"): length, type, UTF-8, full name, first image, EXTH
		int[] mh = {0x4d4f4249, hlen, 2, 65001, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 16 + hlen + 12 + exr.length, name.length,
				0, 0, 0, 0, 2, 0, 0, 0, 0, 0x40};
		// By index: 0 is the "MOBI" magic, 1 the header length, 3 the 65001 UTF-8 encoding, 17 the
		// full name offset from the start of record 0 (16 + hlen + 12-byte EXTH header + records),
		// 18 its length, 23 the first image record 2, and 28 the 0x40 EXTH flag.
		for (int v : mh)
			be(r0, v, 4);
		// Pads the MOBI header out to hlen bytes so EXTH starts where the name offset above
		// assumes.
		r0.writeBytes(new byte[hlen - mh.length * 4]);
		// EXTH header: magic, total length (12 + records), record count 5 (four strings plus 201).
		r0.writeBytes(utf8("EXTH")); be(r0, 12 + exr.length, 4); be(r0, 5, 4);
		r0.writeBytes(exr); r0.writeBytes(name); be(r0, 0, 4);
		byte[][] recs = {r0.toByteArray(), text, png(8, 12)};
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		// The 8-byte name plus 52 zero bytes fill 60 bytes, so "BOOKMOBI" sits at offset 60 as
		// type and creator; the two zero fields and the record count bring the header to 78 bytes.
		o.writeBytes(name);
		o.writeBytes(new byte[52]);
		o.writeBytes(utf8("BOOKMOBI"));
		be(o, 0, 4); be(o, 0, 4); be(o, recs.length, 2);
		// Record data starts after the 78-byte header, 8 bytes per record entry and a 2-byte gap:
		// 78 + 3 * 8 + 2 = 104.
		int off = 78 + recs.length * 8 + 2;
		for (int i = 0; i < recs.length; off += recs[i++].length) {
			be(o, off, 4);
			// The second word of an entry is the record index, used as attributes and unique id.
			be(o, i, 4);
		}
		// The 2-byte gap already counted in off.
		be(o, 0, 2);
		for (byte[] r : recs)
			o.writeBytes(r);
		return o.toByteArray();
	}

	static String dbPath() {
		// The scan's log sits beside this database as catalogAR.db.error.
		return PrefManager.getLibraryDBPath() + "/catalogAR.db";
	}

	static AlReader3GridCatalog.OneFileItem item(GridView g, int pos) {
		return (AlReader3GridCatalog.OneFileItem) g.getItemAtPosition(pos);
	}

	static List<String> names(GridView g) {
		List<String> l = new ArrayList<String>();
		// Positions without an item are skipped, so the lists hold only named entries.
		for (int i = 0; i < g.getAdapter().getCount(); i++)
			if (item(g, i) != null)
				l.add(item(g, i).name);
		return l;
	}

	static void tap(GridView g, String name) {
		int i = names(g).indexOf(name);
		// On a miss, the failure message lists the names that were shown.
		assertTrue(name + " in " + names(g), i >= 0);
		g.performItemClick(null, i, i);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void pick(String entry) {
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		// Looks the item up by its shown text; a text that is not there gives index -1.
		shadowOf(d).clickOnItem(Arrays.asList(shadowOf(d).getItems()).indexOf(entry));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void scanStartedFromTheCatalogFillsItWithTheMetadataOfEachBook() throws Exception {
		// Seven files are reachable by the scan; hidden.fb2 sits under private/, which gets a
		// .nomedia file.
		File lib = tmp.newFolder(), star = new File(lib, "star.fb2"), river = new File(lib, "river.epub"), mount = new File(lib, "sub/mountain.fb3"),
				sea = new File(lib, "sea.mobi"), plain = new File(lib, "plain.txt"), empty = new File(lib, "empty.txt"),
				broken = new File(lib, "broken.fb2"), hidden = new File(lib, "private/hidden.fb2");
		write(star, utf8(fb2(png(20, 30))));
		epub(river);
		fb3(mount);
		write(sea, mobi());
		write(plain, utf8("Just some text.\n"));
		write(empty, new byte[0]);
		write(broken, utf8("<html><body>no book</body></html>"));
		write(hidden, utf8(fb2(png(4, 4))));
		write(new File(lib, "private/.nomedia"), new byte[0]);

		AlReader3Activity act = start(lib);
		// the option "skip folders with .nomedia" (bit 0x20 of keyoptuser_custom2)
		PrefManager.setInt(R.string.keyoptuser_custom2, PrefManager.getInt(R.string.keyoptuser_custom2) | 0x20);

		// Catalog (cmd 69): no library yet, so every tap offers the scan; OK returns result 2
		act.onCustomCommand(69, 0);
		// The catalog is started for result with request code 12, and that intent is replayed into
		// a real catalog activity.
		ShadowActivity.IntentForResult open = shadowOf(act).getNextStartedActivityForResult();
		assertEquals(12, open.requestCode);
		AlReader3GridCatalog cat = Robolectric.buildActivity(AlReader3GridCatalog.class, open.intent).setup().get();
		GridView grid = cat.findViewById(R.id.gridview);
		// Position 0 is tapped while no library exists, which brings up the scan offer; its
		// positive button is then pressed.
		grid.performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The catalog closes with result 2, which the test then hands back to the main activity as
		// a request to scan.
		assertTrue(cat.isFinishing());
		assertEquals(2, shadowOf(cat).getResultCode());

		// the main activity runs Task(27) and reopens the catalog when it ends
		shadowOf(act).receiveResult(open.intent, 2, null);
		// Polls until the main activity starts another activity for result, which is the catalog
		// reopened after the scan task.
		LauncherTest.idleUntil(60000, () -> shadowOf(act).peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult again = shadowOf(act).getNextStartedActivityForResult();
		assertNotNull("catalog reopened after the scan", again);
		assertTrue(again.intent.getBooleanExtra("LAST", false));
		// the report: 5 books among 7 files (the .nomedia folder is not entered)
		String report = shadowOf((NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications().get(0).extras.getCharSequence("android.text").toString();
		// The seconds vary between runs, so the digits are replaced before comparing.
		assertEquals("Books: 5, files: 7, time: 0 s", report.replaceAll("time: \\d+", "time: 0"));

		// one row per book; the default options store names in upper case
		Map<String, String> rows = new HashMap<String, String>();
		// Column 0 is the key, columns 1 to 9 are joined with '|', and column 10 (rst) below zero
		// is read as having a cover.
		Cursor c = SQLiteDatabase.openDatabase(dbPath(), null, 0).rawQuery("select file_name, title, author, series_name, series_num, lang, ganre, book_year, file_type, file_size, rst from listall", null);
		while (c.moveToNext()) {
			StringBuilder s = new StringBuilder();
			for (int i = 1; i < 10; i++)
				s.append(c.getString(i)).append('|');
			// a container adds ":member" parts to the path, which readers of the name drop
			rows.put(c.getString(0).split(":")[0], s.append(c.getInt(10) < 0 ? "cover" : "no cover").toString());
		}
		c.close();
		// empty.txt and broken.fb2 give no row, and hidden.fb2 is never reached.
		assertEquals(5, rows.size());
		assertEquals("STAR ROAD|SMITH ANNA|FAR STARS|2|EN|2|2011|1|" + star.length() + "|cover", rows.get(star.getPath()));
		assertEquals("RIVER SONG|TOM BROWN|WATER|1|DE|128|2005|2|" + river.length() + "|cover", rows.get(river.getPath()));
		assertEquals("MOUNTAIN|LEE KIM|PEAKS|3|FR|16384|2019|8|" + mount.length() + "|cover", rows.get(mount.getPath()));
		assertEquals("SEA TALE|OLD SAILOR|*|0|EN|0|1999|3|" + sea.length() + "|cover", rows.get(sea.getPath()));
		// For fields the plain text lacks, '*' is stored for text and 0 for numbers.
		assertEquals("*|*|*|0|*|0|0|4|" + plain.length() + "|no cover", rows.get(plain.getPath()));

		// the log: files that gave no book, and the txt that has no author and title
		String log = new String(Files.readAllBytes(new File(dbPath() + ".error").toPath()), StandardCharsets.UTF_8);
		// Files that gave no book are logged as scan errors; the books that scanned fully and the
		// skipped file do not appear.
		assertTrue(log, log.contains("Error scan: " + empty.getPath()));
		assertTrue(log, log.contains("Error scan: " + broken.getPath()));
		assertTrue(log, log.contains("Error: \"" + plain.getPath() + "\"\r\n Author Title"));
		assertFalse(log, log.contains(star.getPath()) || log.contains(sea.getPath()) || log.contains(hidden.getPath()));
	}

	@Test
	public void propertiesScreenShowsTheBooksMetadataAndItsCoverFitToTheScreen() throws Exception {
		File lib = tmp.newFolder(), star = new File(lib, "star.fb2");
		write(star, utf8(fb2(png(1000, 600))));
		start(lib);

		// the screen turns while the scan still waits behind another task, and the turned screen shows the result
		java.util.concurrent.CountDownLatch hold = new java.util.concurrent.CountDownLatch(1);
		// SERIAL_EXECUTOR runs one task at a time, so this blocker keeps the properties scan
		// queued until countDown, after the activity has been recreated.
		android.os.AsyncTask.SERIAL_EXECUTOR.execute(() -> { try { hold.await(); } catch (InterruptedException e) {} });
		AlReader3Properties p = Robolectric.buildActivity(AlReader3Properties.class,
				new Intent().putExtra("LAST", star.getPath())).setup().recreate().get();
		hold.countDown();
		final View title = p.findViewById(R.id.textView1);
		// The title's content description stays empty until the scan result is shown, so it is the
		// signal to stop waiting.
		LauncherTest.idleUntil(20000, () -> title.getContentDescription() != null && title.getContentDescription().length() > 0);

		assertEquals("Star Road", title.getContentDescription().toString());
		assertEquals("Smith Anna", p.findViewById(R.id.textView2).getContentDescription().toString());
		// Line three joins language and year, the quoted series with its number, and the genre
		// names.
		assertEquals("EN, 2011\r\n\"Far Stars \u2022 2.0\"\r\n" + AlGenre.getAllGanre(AlGenre.LGR_SF),
				p.findViewById(R.id.textView3).getContentDescription().toString());
		assertEquals("Two ships meet.\r\nOne stays.", p.findViewById(R.id.textView4).getContentDescription().toString());
		// 1000x600 is halved until it fits the shorter screen side (400): 250x150
		ImageView iv = p.findViewById(R.id.imageView1);
		assertEquals(View.VISIBLE, iv.getVisibility());
		Bitmap bm = ((BitmapDrawable) iv.getDrawable()).getBitmap();
		assertEquals(250, bm.getWidth());
		assertEquals(150, bm.getHeight());
	}

	@Test
	public void catalogListsByAuthorSeriesAndTitleAndFiltersNarrowIt() throws Exception {
		File lib = tmp.newFolder(), star = new File(lib, "star.fb2");
		write(star, utf8(fb2(png(4, 4))));
		epub(new File(lib, "river.epub"));
		AlReader3Activity act = start(lib);
		// the scan as Task(27) runs it
		assertTrue(AlApp.ourInstance.scanDIR(PrefManager.getLibraryScanPath(), null));

		act.onCustomCommand(69, 0);
		AlReader3GridCatalog cat = Robolectric.buildActivity(AlReader3GridCatalog.class,
				shadowOf(act).getNextStartedActivityForResult().intent).setup().get();
		GridView g = cat.findViewById(R.id.gridview);
		// The first tile's info shows 2 before filtering and 1 after the DE filter, matching the
		// authors listed.
		assertEquals("2", item(g, 0).info0);

		// authors → author → series → books; a book opens its properties
		g.performItemClick(null, 0, 0);
		assertEquals(List.of("..", "SMITH ANNA", "TOM BROWN"), names(g));
		tap(g, "SMITH ANNA");
		assertEquals(List.of("..", "FAR STARS"), names(g));
		tap(g, "FAR STARS");
		assertEquals(List.of("..", "STAR ROAD"), names(g));
		tap(g, "STAR ROAD");
		Intent props = shadowOf(cat).getNextStartedActivityForResult().intent;
		assertEquals(AlReader3Properties.class.getName(), props.getComponent().getClassName());
		assertEquals(star.getPath(), props.getStringExtra("LAST"));
		// Three ".." taps climb from books to series to authors to the top tiles.
		for (int i = 0; i < 3; i++)
			tap(g, "..");

		// series, then titles
		g.performItemClick(null, 1, 1);
		assertEquals(List.of("..", "FAR STARS", "WATER"), names(g));
		tap(g, "WATER");
		assertEquals(List.of("..", "RIVER SONG"), names(g));
		tap(g, "..");
		tap(g, "..");
		g.performItemClick(null, 2, 2);
		assertEquals(List.of("..", "RIVER SONG", "STAR ROAD"), names(g));
		tap(g, "..");

		// Filters → language DE leaves one author and one title
		g.performItemClick(null, 3, 3);
		pick(cat.getString(R.string.library_scanfilterlang));
		pick("DE");
		// After the language filter, the filters tile shows the active language.
		assertEquals("DE", item(g, 3).info0);
		assertEquals("1", item(g, 0).info0);
		g.performItemClick(null, 2, 2);
		assertEquals(List.of("..", "RIVER SONG"), names(g));
		tap(g, "..");

		// Filters → clear, then the text "anna" (matched in the author) leaves the other book
		g.performItemClick(null, 3, 3);
		pick(cat.getString(R.string.library_scanfilterclearall));
		// The filters menu is opened again, since each pick closes it.
		g.performItemClick(null, 3, 3);
		pick(cat.getString(R.string.library_scanfiltertext));
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.edittext1)).setText("anna");
		((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets the text filter apply before the titles list is opened.
		shadowOf(Looper.getMainLooper()).idle();
		g.performItemClick(null, 2, 2);
		assertEquals(List.of("..", "STAR ROAD"), names(g));
	}
}
