/*
 * Drives the reader's network library screen and its reading-position sync against a loopback HTTP
 * server that each test starts on a free port. One handler answers every path. It counts requests
 * per path in hits, demands Basic credentials for the catalog root, and serves Atom feeds, an
 * OpenSearch description, a generated EPUB and a sync endpoint whose values live in synced. The
 * tests start the activities through Robolectric and pass intents and results between them by
 * hand. They then check both the app's state and what the server received.
 */
package com.obrovex.alr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.GridView;

import com.reader.implement.R;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/** The network library (OPDS) and the position sync, against an HTTP server on 127.0.0.1 started here. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h640dp-mdpi")
public class NetLibraryTest {

	/**
	 * Holds the text books of the sync test; each test gets a new folder, which is removed
	 * afterwards.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	private HttpServer server;
	private String base;
	/**
	 * Written by the server's handler thread and read by the test thread, hence a concurrent map;
	 * the key is the book name n and the value is the last v written for it.
	 */
	private final Map<String, String> synced = new ConcurrentHashMap<String, String>();
	/**
	 * Request count per path, incremented before the auth check, so refused requests are counted
	 * too.
	 */
	private final Map<String, Integer> hits = new ConcurrentHashMap<String, Integer>();

	/**
	 * Opening of every feed; callers append the title, the entries and the closing feed tag.
	 */
	private static final String FEED = "<?xml version=\"1.0\" encoding=\"utf-8\"?><feed xmlns=\"http://www.w3.org/2005/Atom\">";

	/**
	 * Builds one Atom entry with a fixed author and a summary of "About " plus the title; the
	 * links passed in decide what kind of cell the entry becomes.
	 */
	private static String entry(String title, String links) {
		return "<entry><title>" + title + "</title><author><name>Ann Writer</name></author><summary>About " + title + "</summary>" + links + "</entry>";
	}

	/**
	 * An acquisition link to the EPUB and a thumbnail link; the test expects an entry carrying
	 * these to load as type 2, with the thumbnail resolved against base.
	 */
	private static final String BOOK_LINKS = "<link rel=\"http://opds-spec.org/acquisition\" type=\"application/epub+zip\" href=\"/get/1\"/>"
			+ "<link rel=\"http://opds-spec.org/image/thumbnail\" type=\"image/png\" href=\"/thumb.png\"/>";

	@Before
	public void startServer() throws Exception {
		// Built once before the handler exists, so every /get/1 request returns the same bytes.
		final byte[] epub = epub();
		// Port 0 lets the system pick a free port; a backlog of 0 takes the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A context on "/" receives every path, so the handler branches on the path itself.
		server.createContext("/", (HttpExchange ex) -> {
			String path = ex.getRequestURI().getPath(), body;
			hits.merge(path, 1, Integer::sum);
			Map<String, String> q = new HashMap<String, String>();
			// The raw query is split on "&" and only the values are URL-decoded; pairs with no "="
			// or with an empty key are skipped. For example, "q=two+words" gives q the value "two
			// words".
			String raw = ex.getRequestURI().getRawQuery();
			if (raw != null)
				for (String kv : raw.split("&"))
					if (kv.indexOf('=') > 0) q.put(kv.substring(0, kv.indexOf('=')), URLDecoder.decode(kv.substring(kv.indexOf('=') + 1), "UTF-8"));
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			// Only the exact path /opds is guarded: a missing header makes auth null and fails the
			// comparison, while /opds/section and the other paths answer without credentials. The
			// expected header is "Basic " plus the Base64 of the account "u:p" that the first test
			// types.
			if (path.equals("/opds") && !("Basic " + java.util.Base64.getEncoder().encodeToString("u:p".getBytes())).equals(auth)) {
				// A length of -1 sends the 401 with no body.
				ex.sendResponseHeaders(401, -1);
				ex.close();
				return;
			}
			byte[] out;
			if (path.equals("/opds"))
				body = FEED + "<title>Test catalog</title><link rel=\"search\" type=\"application/opensearchdescription+xml\" href=\"/osd.xml\"/>"
						+ entry("Section", "<link rel=\"subsection\" type=\"application/atom+xml;profile=opds-catalog\" href=\"/opds/section\"/>")
						+ entry("Small Book", BOOK_LINKS) + "</feed>";
			else if (path.equals("/osd.xml"))
				body = "<?xml version=\"1.0\"?><OpenSearchDescription xmlns=\"http://a9.com/-/spec/opensearch/1.1/\">"
						+ "<Url type=\"application/atom+xml\" template=\"/search?q={searchTerms}\"/></OpenSearchDescription>";
			else if (path.equals("/opds/section"))
				body = FEED + "<title>Section</title>" + entry("Inner Book", BOOK_LINKS) + "</feed>";
			else if (path.equals("/search"))
				body = FEED + "<title>Search</title>" + entry("Found " + q.get("q"), BOOK_LINKS) + "</feed>";
			else if (path.equals("/sync")) {
				// a write stores v for the book n, a read answers with what was stored
				if (q.get("v") != null) synced.put(q.get("n"), q.get("v"));
				// A write answers "ok"; a read answers "1" followed by the stored value, or "value
				// not found". After a write of v "!5!40" for n "one.txt", a read for n "one.txt"
				// gets "1!5!40".
				body = q.get("v") != null ? "ok" : synced.containsKey(q.get("n")) ? "1" + synced.get(q.get("n")) : "value not found";
			} else
				body = null;
			// /get/1 gets the EPUB and the known paths get their text as UTF-8. Any other path,
			// such as the thumbnail, gets four fixed image-like bytes.
			out = path.equals("/get/1") ? epub : body == null ? new byte[] {(byte) 0x89, 'P', 'N', 'G'} : body.getBytes("UTF-8");
			// The exact length is sent up front, so the whole body is written in one piece.
			ex.sendResponseHeaders(200, out.length);
			OutputStream os = ex.getResponseBody();
			os.write(out);
			os.close();
		});
		server.start();
		// base holds the real port, so every URL the tests build reaches this server.
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		// A delay of 0 stops the server at once, so the next test can start its own.
		server.stop(0);
	}

	/**
	 * Zips a minimal EPUB in memory. It holds the mimetype entry, a container pointing at
	 * OEBPS/content.opf, an OPF with a title, a creator and a one-item spine, and that single
	 * XHTML chapter.
	 */
	private static byte[] epub() throws Exception {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		ZipOutputStream z = new ZipOutputStream(bo);
		String[][] files = {
				{"mimetype", "application/epub+zip"},
				{"META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
						+ "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>"},
				{"OEBPS/content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\">"
						+ "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>Small Book</dc:title><dc:creator>Ann Writer</dc:creator></metadata>"
						+ "<manifest><item id=\"c1\" href=\"c1.xhtml\" media-type=\"application/xhtml+xml\"/></manifest><spine><itemref idref=\"c1\"/></spine></package>"},
				{"OEBPS/c1.xhtml", "<?xml version=\"1.0\"?><html xmlns=\"http://www.w3.org/1999/xhtml\"><body><p>Downloaded text.</p></body></html>"}};
		for (String[] f : files) {
			z.putNextEntry(new ZipEntry(f[0]));
			z.write(f[1].getBytes("UTF-8"));
			z.closeEntry();
		}
		z.close();
		return bo.toByteArray();
	}

	/**
	 * Replaces only the two low bits of keyoptuser_custom2 and keeps the rest: a stored 13 (binary
	 * 1101) with custom2 2 becomes 1100 | 10 = 14. In the sync test 0 means not syncing, 1 the
	 * file mode and 2 the network mode. id is the device id, and a null sync keeps the URL already
	 * stored; write_all stores the values.
	 */
	private static void prefs(int custom2, long id, String sync) {
		PrefManager.setInt(R.string.keyoptuser_custom2, (PrefManager.getInt(R.string.keyoptuser_custom2) & ~3) | custom2);
		PrefManager.setLong(R.string.keymain_id, id);
		if (sync != null) PrefManager.setString(R.string.keysync_syncnet, sync);
		PrefManager.write_all();
	}

	/**
	 * Clicks by adapter position without a view, then lets the main looper run for up to 15 s so a
	 * loaded feed or a dialog can arrive.
	 */
	private static void clickCell(AlReader3GridNet net, int pos) throws Exception {
		GridView g = (GridView) net.findViewById(R.id.gridview);
		g.performItemClick(null, pos, pos);
		LauncherTest.idleUntil(15000, () -> g.getAdapter() != null || dialog() != null);
	}

	/**
	 * Grid positions are one more than indexes into arrLoaded, because position 0 is the ".."
	 * cell; -1 means no entry has that title.
	 */
	private static int cell(String title) {
		for (int i = 0; i < AlReader3GridNet.arrLoaded.size(); i++)
			if (title.equals(AlReader3GridNet.arrLoaded.get(i).title)) return i + 1;
		return -1;
	}

	/**
	 * A ProgressDialog is also an AlertDialog, so it is excluded; a load in progress therefore
	 * reads as no dialog, and so does a dismissed dialog.
	 */
	private static AlertDialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing() ? (AlertDialog) d : null;
	}

	/** Adds a library in the add dialog (the cell after the download history) and opens it. */
	private static void addAndOpen(AlReader3GridNet net, String url, String account) throws Exception {
		// The last two cells are the download history and the add cell, so libs is the number of
		// libraries; after the dialog adds one, the new library takes position libs.
		int libs = ((GridView) net.findViewById(R.id.gridview)).getAdapter().getCount() - 2;
		clickCell(net, libs + 1);
		AlertDialog d = dialog();
		((EditText) d.findViewById(R.id.edittext1)).setText(url);
		((EditText) d.findViewById(R.id.edittext2)).setText(account);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the add settle before the new cell is clicked.
		LauncherTest.idleUntil(200, null);
		clickCell(net, libs);
	}

	@Test
	public void catalogListsSearchesAndDownloadsABookThatOpensAndARefusedConnectionShowsTheError() throws Exception {
		AlReader3Activity act = LauncherTest.start(null);
		// Command 70 makes the reader ask for the network library through startActivityForResult;
		// Robolectric only records the intent, so the test builds that activity from it.
		act.onCustomCommand(70, 0);
		ShadowActivity.IntentForResult netReq = shadowOf(act).getNextStartedActivityForResult();
		AlReader3GridNet net = Robolectric.buildActivity(AlReader3GridNet.class, netReq.intent).setup().get();

		// The account "u:p" matches the credentials the server demands for /opds.
		addAndOpen(net, base + "/opds", "u:p");
		ArrayList<OneLibraries> l = AlReader3GridNet.arrLoaded;
		// Three entries load: the search from the feed's rel="search" link (type 32 at index 0,
		// clicked as cell 1 below), the Section navigation entry and the Small Book.
		assertEquals(3, l.size());
		assertEquals("Test catalog", net.getTitle()); // a catalog added by URL takes the feed's title
		assertEquals(32, l.get(0).type);
		assertEquals(1, l.get(cell("Section") - 1).type);
		OneLibraries book = l.get(cell("Small Book") - 1);
		assertEquals(2, book.type);
		assertEquals("Ann Writer", book.author);
		// The relative href /thumb.png comes back resolved against the server base.
		assertEquals(base + "/thumb.png", OneLibraries.getThumbLink(book));

		// a navigation entry opens its feed, ".." goes back
		clickCell(net, cell("Section"));
		assertTrue(cell("Inner Book") > 0);
		clickCell(net, 0);

		// the search template comes from the OpenSearch description; the query fills it
		clickCell(net, 1);
		AlertDialog d = dialog();
		((EditText) d.findViewById(R.id.edittext1)).setText("two words");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The server echoes the decoded q in the entry title, so "Found two words" shows that the
		// template was filled and that the space survived URL encoding.
		LauncherTest.idleUntil(15000, () -> cell("Found two words") > 0);
		assertTrue(cell("Found two words") > 0);
		clickCell(net, 0);

		// the book's properties: read downloads it, the grid and then the launcher get the file
		clickCell(net, cell("Small Book"));
		// A book cell starts the properties screen for a result instead of opening the book.
		ShadowActivity.IntentForResult propReq = shadowOf(net).getNextStartedActivityForResult();
		AlReader3PropertiesNet props = Robolectric.buildActivity(AlReader3PropertiesNet.class, propReq.intent).setup().get();
		props.findViewById(R.id.button1).performClick();
		LauncherTest.idleUntil(15000, () -> props.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(props).getResultCode());
		// Robolectric does not forward results, so each one is handed back by hand: properties to
		// grid here, and grid to launcher below.
		shadowOf(net).receiveResult(propReq.intent, Activity.RESULT_OK, shadowOf(props).getResultIntent());
		assertTrue(net.isFinishing());
		String file = shadowOf(net).getResultIntent().getStringExtra("FILE");
		assertTrue(new File(file).length() > 0);
		android.database.Cursor h = AlApp.getMainFavor().getDownloadsCursor(true);
		assertEquals(1, h.getCount()); // listed in the downloads history
		h.close();
		shadowOf(act).receiveResult(netReq.intent, shadowOf(net).getResultCode(), shadowOf(net).getResultIntent());
		// isBookOpened() returning 2 is the state both tests wait for before checking the opened
		// file.
		LauncherTest.idleUntil(20000, () -> AlApp.ourInstance.isBookOpened() == 2);
		assertEquals(new File(file).getName(), AlApp.main_book.book_files0);
		// The thumbnail was fetched at some point during the flow.
		assertTrue(hits.containsKey("/thumb.png"));

		// a closed port: the code's toast and its retry / up / root dialog
		ServerSocket s = new ServerSocket(0);
		int closed = s.getLocalPort();
		s.close();
		act.onCustomCommand(70, 0);
		AlReader3GridNet net2 = Robolectric.buildActivity(AlReader3GridNet.class, shadowOf(act).getNextStartedActivityForResult().intent).setup().get();
		addAndOpen(net2, "http://127.0.0.1:" + closed + "/opds", "");
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("refused"));
		d = dialog();
		assertNotNull(d);
		// The first item of the error dialog's list is the retry entry.
		assertEquals(AlApp.main_resource.getString(R.string.netlib_repeat), d.getListView().getAdapter().getItem(0));
	}

	/**
	 * Writes the given number of numbered lines as UTF-8 into the temp folder. 3000 lines give a
	 * book long enough for a nonzero position, and 5 lines give a short one used to switch away.
	 */
	private File book(String name, int lines) throws Exception {
		File f = new File(tmp.getRoot(), name);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < lines; i++)
			sb.append("Line ").append(i).append(" of ").append(name).append(", some words to fill the page.\n");
		FileOutputStream os = new FileOutputStream(f);
		os.write(sb.toString().getBytes("UTF-8"));
		os.close();
		return f;
	}

	/** The system hands a VIEW intent to the running reader: it is paused, gets the intent and resumes. */
	private static void open(ActivityController<AlReader3Activity> c, File f) throws Exception {
		c.pause().newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(f))).resume();
		// The wait checks the file name too, because isBookOpened() is already 2 for the previous
		// book.
		LauncherTest.idleUntil(20000, () -> AlApp.ourInstance.isBookOpened() == 2 && f.getName().equals(AlApp.main_book.book_files0));
		LauncherTest.idleUntil(300, null);
	}

	/** Waits for dialog 10, the offer of another device's position. */
	private static AlertDialog offer(long ms) throws Exception {
		String msg = AlApp.main_resource.getString(R.string.find_new_pos);
		// Matches by message text, since another alert dialog could be the latest one.
		LauncherTest.idleUntil(ms, () -> dialog() != null && msg.equals(String.valueOf(shadowOf(dialog()).getMessage())));
		AlertDialog d = dialog();
		assertTrue("dialog 10 shown", d != null && msg.equals(String.valueOf(shadowOf(d).getMessage())));
		return d;
	}

	@Test
	public void aPositionWrittenByOneDeviceIsOfferedToAnotherOnOpenInFileAndNetworkMode() throws Exception {
		// Two device ids, a and b; the server records which device wrote a position.
		long a = 1111111111111L, b = 2222222222222L;
		File book1 = book("one.txt", 3000), book2 = book("two.txt", 5);
		prefs(1, a, base + "/sync");
		shadowOf(AlApp.ourInstance).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		ActivityController<AlReader3Activity> c = Robolectric.buildActivity(AlReader3Activity.class, new Intent(Intent.ACTION_MAIN)).setup();
		AlReader3Activity act = c.get();
		open(c, book1);
		act.onCustomCommand(10, 0);
		// Command 10 moves book one to its end, as ReadingJobsTest checks, and p is the position
		// that should reach device b.
		LauncherTest.idleUntil(5000, () -> AlApp.main_calc.getStartPoint() > 0);
		int p = AlApp.main_calc.getStartPoint();
		assertTrue(p > 0);
		// device a closes the book: the file mode writes its position
		open(c, book2);
		// device a again, not syncing: a manual write posts the position, then back to the start
		prefs(0, a, null);
		open(c, book1);
		// Command 104 opens a list whose item 1 writes the position and whose item 0 reads it, as
		// the two uses here show.
		act.onCustomCommand(104, 0);
		shadowOf(dialog()).clickOnItem(1);
		LauncherTest.idleUntil(5000, () -> synced.containsKey("one.txt"));
		// The stored value is "!" + device id + "!" + position, keyed by the file name; for device
		// a at position 5000 that is "!1111111111111!5000".
		assertEquals("!" + a + "!" + p, synced.get("one.txt"));
		act.onCustomCommand(9, 0);
		// The start is reset to 0, so a later move to p can only come from taking the offer.
		LauncherTest.idleUntil(5000, () -> AlApp.main_calc.getStartPoint() == 0);
		open(c, book2);

		// device b, file mode: offered on open
		prefs(1, b, null);
		open(c, book1);
		// Device b's own position stays 0; the offer appears without moving it.
		assertEquals(0, AlApp.main_calc.getStartPoint());
		// With a zero wait the offer must already be showing when the open returns; the negative
		// button declines it.
		offer(0).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// the manual read over the network offers it too
		act.onCustomCommand(104, 0);
		shadowOf(dialog()).clickOnItem(0);
		offer(10000).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

		// device b, network mode: offered on open, and taken
		prefs(0, b, null);
		// Book two is opened while syncing is off, so book one is closed without a sync before the
		// network mode is set.
		open(c, book2);
		prefs(2, b, null);
		open(c, book1);
		assertEquals(0, AlApp.main_calc.getStartPoint());
		// Taking the offer moves device b to device a's position p.
		offer(10000).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		LauncherTest.idleUntil(5000, () -> AlApp.main_calc.getStartPoint() == p);
		assertEquals(p, AlApp.main_calc.getStartPoint());
	}
}
