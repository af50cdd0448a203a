package com.obrovex.formats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPOutputStream;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.obrovex.alr.AlApp;
import com.obrovex.alr.AlReader3Activity;
import com.obrovex.alr.AsyncTaskManager;
import com.reader.implement.R;

/**
 * Each reader and container, on books the test writes, opened as the system's VIEW intent opens
 * them; the text is read paragraph by paragraph as the export reads it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h640dp-mdpi")
public class BookFormatsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private ActivityController<AlReader3Activity> ctl;
	private static final Charset CP1251 = Charset.forName("windows-1251"), UTF8 = Charset.forName("UTF-8");

	private String file(String name, byte[] data) throws Exception {
		File f = new File(tmp.getRoot(), name);
		Files.write(f.toPath(), data);
		return f.getPath();
	}

	/** A zip of name, text pairs; a text is stored as UTF-8. */
	private String zip(String name, String... e) throws Exception {
		File f = new File(tmp.getRoot(), name);
		ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f));
		for (int i = 0; i < e.length; i += 2) {
			z.putNextEntry(new ZipEntry(e[i]));
			z.write(e[i + 1].getBytes(UTF8));
		}
		z.close();
		return f.getPath();
	}

	/** The first book starts the launcher activity, the next come to it as new intents. Null: the load failed. */
	private AlFormats open(String path) throws Exception {
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(path)));
		if (ctl == null) {
			shadowOf(AlApp.ourInstance).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
			ctl = Robolectric.buildActivity(AlReader3Activity.class, i).setup();
		} else
			ctl.newIntent(i);
		waitTasks();
		return AlApp.ourInstance.isBookOpened() == 2 ? AlApp.main_book.getActiveFormat() : null;
	}

	private void waitTasks() throws Exception {
		Field fl = AlReader3Activity.class.getDeclaredField("mAsyncTaskManager");
		fl.setAccessible(true);
		AsyncTaskManager m = (AsyncTaskManager) fl.get(ctl.get());
		long end = System.currentTimeMillis() + 30000;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		} while (m.isWorking() && System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The visible text of each paragraph, hidden link and image names and style marks left out. */
	private static List<String> pars(AlFormats f) {
		List<String> r = new ArrayList<String>();
		for (int i = 0; i < f.par.size(); i++) {
			f.getPreparedParagraph0(i, null);
			StringBuilder sb = new StringBuilder();
			boolean hidden = false;
			for (int n = 0; n < f.par.get(i).length; n++) {
				char c = f.stored_par.data[n];
				if (c == 1 || c == 2 || c == 11)
					hidden = true;
				else if (c == 3 || c == 4 || c == 12)
					hidden = false;
				else if (c >= ' ' && (c & 0xfc00) != 0xe400 && !hidden)
					sb.append(c);
			}
			r.add(sb.toString().trim());
		}
		return r;
	}

	/** Each table of contents entry as "name>text of the paragraph it points at". */
	private static List<String> toc(AlFormats f) {
		List<String> r = new ArrayList<String>(), p = pars(f);
		for (AlContent c : f.getContent())
			r.add(c.name + ">" + p.get(f.getNumParagraphByPoint(c.positionS)));
		return r;
	}

	/** A TCR file whose dictionary holds each byte for itself, and "\n\t" at code 0. */
	private static byte[] tcr(byte[] text) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write("!!8-Bit!!".getBytes(UTF8), 0, 9);
		o.write(new byte[] {2, '\n', '\t'}, 0, 3);
		for (int i = 1; i < 256; i++)
			o.write(new byte[] {1, (byte) i}, 0, 2);
		for (int i = 0; i < text.length; i++) {
			boolean pair = text[i] == '\n' && i + 1 < text.length && text[i + 1] == '\t';
			o.write(pair ? 0 : text[i]);
			if (pair)
				i++;
		}
		return o.toByteArray();
	}

	@Test
	public void textBooksAndCodePages() throws Exception {
		AlFormats f = open(file("bom.txt", "\uFEFFПривет, мир!\nВторая строка \uD83D\uDE00 конец\n".getBytes(UTF8)));
		assertEquals(Arrays.asList("Привет, мир!", "Вторая строка \ufffd конец"), pars(f));

		// without a BOM the last chosen code page is used, at first 1252: a 1251 text reads wrong
		byte[] cyr = "Книга в кодировке\nКонец\n".getBytes(CP1251);
		String txt = file("cyr.txt", cyr);
		String[] latin = new String(cyr, "windows-1252").split("\n");
		assertEquals(Arrays.asList(latin), pars(open(txt)));

		String book = file("b.tcr", tcr("PPL\nКнига\n*Глава первая\n\tПервый абзац.\n\tВторой абзац.\n".getBytes(CP1251)));
		f = open(book);
		assertEquals(new String("Книга".getBytes(CP1251), "windows-1252"), pars(f).get(0));
		// the user picks Windows-1251 for the TCR book, which is opened again with it
		ctl.get().onCustomCommand(73, 0);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(AlSymbols.getActiveByCP(1251));
		waitTasks();
		f = AlApp.main_book.getActiveFormat();
		assertEquals(Arrays.asList("Книга", "Глава первая", "Первый абзац.", "Второй абзац."), pars(f));
		assertEquals(Arrays.asList("Книга>Книга", "Глава первая>Глава первая"), toc(f));

		// that choice now reads the text without a BOM
		assertEquals(Arrays.asList("Книга в кодировке", "Конец"), pars(open(txt)));
		// a KOI8-R text reads wrong in that page, and right once the user picks KOI8-R for it
		assertNotEquals(Arrays.asList("Строка"), pars(open(file("k.txt", "Строка\n".getBytes("KOI8-R")))));
		ctl.get().onCustomCommand(73, 0);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(AlSymbols.getActiveByCP(20866));
		waitTasks();
		assertEquals(Arrays.asList("Строка"), pars(AlApp.main_book.getActiveFormat()));
	}

	@Test
	public void markupBooks() throws Exception {
		AlFormats f = open(file("p.html", ("<html><head><meta charset=\"utf-8\"><title>Page</title></head><body>\n<h1>Заголовок</h1>\n"
				+ "<p>Caf&eacute; &amp; &laquo;bar&raquo;</p>\n<p>&#128512; &#x1F600; \uD83D\uDE00.</p>\n<p>See <a href=\"#n1\">the note</a>.</p>\n"
				+ "<p><a name=\"n1\">Note</a> text.</p>\n</body></html>\n").getBytes(UTF8)));
		// characters past U+FFFF: a reference gives the character, UTF-8 bytes the replacement mark
		assertEquals(Arrays.asList("Заголовок", "Café & «bar»", "\uD83D\uDE00 \uD83D\uDE00 \ufffd.", "See the note.", "Note text."), pars(f));
		assertEquals("Page", f.book_title);
		// the link under "the note" leads to the paragraph of its anchor
		f.getParagraph(f.par.get(3));
		String link = f.getLinkNameByPos(f.par.get(3).start + new String(f.stored_par.data, 0, f.par.get(3).length).indexOf("the"));
		assertEquals("n1", link);
		assertEquals("Note text.", pars(f).get(f.getNumParagraphByPoint(f.getLinkByName0(link, true).positionS)));

		// an EPUB whose spine names a file the archive lacks opens with the rest
		String x = "<?xml version=\"1.0\" encoding=\"utf-8\"?><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>T</title></head><body>";
		f = open(zip("e.epub", "mimetype", "application/epub+zip",
				"META-INF/container.xml", "<container><rootfiles><rootfile full-path=\"OEBPS/content.opf\"/></rootfiles></container>",
				"OEBPS/content.opf", "<package><manifest><item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>"
						+ "<item id=\"c1\" href=\"text/ch1.xhtml\" media-type=\"application/xhtml+xml\"/>"
						+ "<item id=\"c2\" href=\"text/ch2.xhtml\" media-type=\"application/xhtml+xml\"/>"
						+ "<item id=\"c3\" href=\"text/gone.xhtml\" media-type=\"application/xhtml+xml\"/></manifest>"
						+ "<spine toc=\"ncx\"><itemref idref=\"c1\"/><itemref idref=\"c3\"/><itemref idref=\"c2\"/></spine></package>",
				"OEBPS/toc.ncx", "<ncx><navMap><navPoint id=\"a\"><navLabel><text>Chapter one</text></navLabel><content src=\"text/ch1.xhtml\"/></navPoint>"
						+ "<navPoint id=\"b\"><navLabel><text>Chapter two</text></navLabel><content src=\"text/ch2.xhtml#start\"/></navPoint></navMap></ncx>",
				"OEBPS/text/ch1.xhtml", x + "<h1>Глава 1</h1><p>Первый абзац.</p><p>Ещё <b>жирный</b> текст.</p></body></html>",
				"OEBPS/text/ch2.xhtml", x + "<p>Intro</p><h2 id=\"start\">Глава 2</h2><p>Последний абзац.</p></body></html>"));
		assertEquals(Arrays.asList("Глава 1", "Первый абзац.", "Ещё жирный текст.", "Intro", "Глава 2", "Последний абзац."), pars(f));
		assertEquals(Arrays.asList("Chapter one>Глава 1", "Chapter two>Глава 2"), toc(f));

		f = open(zip("d.odt", "mimetype", "application/vnd.oasis.opendocument.text", "styles.xml", "<office:document-styles/>",
				"content.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><office:document-content xmlns:office=\"urn:office\" xmlns:text=\"urn:text\">"
						+ "<office:body><office:text><text:h text:outline-level=\"1\">Раздел</text:h><text:p>Текст <text:span>абзаца</text:span>.</text:p>"
						+ "<text:p>Второй<text:s/>абзац</text:p></office:text></office:body></office:document-content>"));
		assertEquals(Arrays.asList("Раздел", "Текст абзаца.", "Второй абзац"), pars(f));
		assertEquals(Arrays.asList("Раздел>Раздел"), toc(f));
		assertEquals("d.odt", f.getLastName01(true)); // side files are named after the book

		File m = new File(tmp.getRoot(), "m.fb3"); // an FB3 book shows its body
		LibraryScanTest.fb3(m);
		assertEquals(Arrays.asList("Snow."), pars(open(m.getPath())));
	}

	@Test
	public void archivesAndFailedLoads() throws Exception {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 5000; i++)
			sb.append("Строка номер ").append(i).append('\n');
		// a zip without a member name opens its first book, past entries that are no book
		String z = zip("b.zip", "cover.jpg", "not a book", "dir/in.txt", sb.toString(), "dir/two.txt", "Второй файл\n");
		List<String> p = pars(open(z));
		assertEquals(5000, p.size());
		assertEquals("Строка номер 4999", p.get(4999));
		assertEquals(z + ":/dir/in.txt", AlApp.ourInstance.getOpenFileName());
		assertEquals(Arrays.asList("Второй файл"), pars(open(z + ":/dir/two.txt")));

		ByteArrayOutputStream b = new ByteArrayOutputStream();
		GZIPOutputStream g = new GZIPOutputStream(b);
		g.write(sb.toString().getBytes(UTF8));
		g.close();
		p = pars(open(file("c.txt.gz", b.toByteArray())));
		assertEquals(5000, p.size());
		assertEquals("Строка номер 2500", p.get(2500));

		// a missing member and an empty file end in the load error, with no book open
		for (String bad : new String[] {z + ":/dir/none.txt", file("empty.txt", new byte[0])}) {
			ShadowToast.reset();
			assertNull(bad, open(bad));
			assertEquals(ctl.get().getString(R.string.load_text_error), ShadowToast.getTextOfLatestToast());
		}
	}
}
