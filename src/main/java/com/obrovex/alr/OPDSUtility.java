/*
 * Fetches OPDS Atom catalog feeds over HTTP, turns their entries into OneLibraries items, and
 * downloads book files. Every request goes through get, which builds a new client with timeouts,
 * the library's proxy and Basic credentials. parseFeed walks the feed with a pull parser: it
 * builds one entry between entry tags and collects the next, previous and search links found
 * outside entries. Those feed links are added after the entries, with search links moved to the
 * front. Failures leave a message in the shared static lastError, which loadList and downloadFile
 * clear first.
 */
package com.obrovex.alr;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.xmlpull.v1.XmlPullParser;

import android.util.Base64;
import android.util.Xml;

import com.reader.implement.R;

/**
 * OPDS client: loads an Atom feed of a network library into entries, and downloads books.
 * lastError holds the reason of the last failure.
 */
public class OPDSUtility {

	/**
	 * Set by get on a non-200 status and by loadList or downloadFile on an exception; the next
	 * call overwrites it.
	 */
	public static String lastError = null;

	private static HttpEntity get(String url, OneLibraries lib) throws Exception {
		HttpParams httpParams = new BasicHttpParams();
		// 15 s to connect, 30 s of read silence before a timeout.
		HttpConnectionParams.setConnectionTimeout(httpParams, 15000);
		HttpConnectionParams.setSoTimeout(httpParams, 30000);
		DefaultHttpClient client = new DefaultHttpClient(httpParams);
		if (lib != null && lib.proxy != null) {
			// Split at the last colon, so "host:3128" gives host "host" and port 3128, and a value
			// without a colon uses port 8080; a non-numeric port throws, which the callers catch.
			int a = lib.proxy.lastIndexOf(':');
			HttpHost proxy = a == -1 ? new HttpHost(lib.proxy, 8080) : new HttpHost(lib.proxy.substring(0, a), Integer.parseInt(lib.proxy.substring(a + 1).trim()));
			client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
		}
		HttpGet request = new HttpGet(url);
		// The authority string is Base64-encoded whole, without line wrapping, so the header stays
		// on one line.
		if (lib != null && lib.authority != null)
			request.addHeader("Authorization", "Basic " + Base64.encodeToString(lib.authority.getBytes("UTF-8"), Base64.NO_WRAP));
		HttpResponse response = client.execute(request);
		int code = response.getStatusLine().getStatusCode();
		// Any status but 200 is a failure; the connection manager is shut down here because no
		// entity goes back to the caller, who otherwise reads and closes the stream.
		if (code != 200) {
			lastError = Integer.toString(code) + " " + response.getStatusLine().getReasonPhrase();
			client.getConnectionManager().shutdown();
			return null;
		}
		return response.getEntity();
	}

	/** Loads the feed of lib into out (cleared first); false with lastError set on failure. */
	public static boolean loadList(OneLibraries lib, ArrayList<OneLibraries> out) {
		lastError = null;
		// out is emptied even when the request then fails.
		out.clear();
		try {
			HttpEntity entity = get(lib.main_addres, lib);
			// get has already set lastError.
			if (entity == null) return false;
			InputStream is = entity.getContent();
			try {
				parseFeed(is, lib, out);
			} finally {
				is.close();
			}
			return true;
		} catch (Exception e) {
			lastError = e.toString();
			return false;
		}
	}

	private static String resolve(String base, String href) {
		try {
			// A relative href is resolved against base, with spaces turned into %20; a malformed
			// pair returns href untouched.
			return new URL(new URL(base), href.trim().replace(" ", "%20")).toString();
		} catch (Exception e) {
			return href;
		}
	}

	private static void parseFeed(InputStream is, OneLibraries lib, ArrayList<OneLibraries> out) throws Exception {
		XmlPullParser p = Xml.newPullParser();
		// With namespaces off, names keep their prefix, so "atom:entry" is cut to "entry" below,
		// while names starting with "opensearch" keep it.
		p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		p.setInput(is, null);
		String base = lib.main_addres;
		OneLibraries entry = null;
		ArrayList<OneLibraries> feedLinks = new ArrayList<OneLibraries>();
		boolean inAuthor = false;
		// Holds the text since the last start or end tag, so an element's text is its own
		// innermost text.
		StringBuilder text = new StringBuilder();
		int ev;
		while ((ev = p.next()) != XmlPullParser.END_DOCUMENT) {
			String name = p.getName();
			if (name != null && name.indexOf(':') != -1 && !name.startsWith("opensearch"))
				name = name.substring(name.indexOf(':') + 1);
			if (ev == XmlPullParser.START_TAG) {
				text.setLength(0);
				if ("entry".equals(name)) {
					entry = new OneLibraries();
					// Entries carry the library's account and proxy, so requests made from them
					// use the same login.
					entry.authority = lib.authority;
					entry.proxy = lib.proxy;
				} else if ("author".equals(name)) {
					inAuthor = true;
				} else if ("category".equals(name) && entry != null) {
					String c = p.getAttributeValue(null, "label");
					if (c == null) c = p.getAttributeValue(null, "term");
					// Label is preferred over term; several categories join with ", ".
					if (c != null) entry.ganres = entry.ganres == null ? c : entry.ganres + ", " + c;
				} else if ("link".equals(name)) {
					String href = p.getAttributeValue(null, "href");
					if (href == null) continue;
					href = resolve(base, href);
					String rel = p.getAttributeValue(null, "rel");
					String mime = p.getAttributeValue(null, "type");
					if (rel == null) rel = "";
					if (mime == null) mime = "";
					if (entry != null) {
						if (rel.contains("opds-spec.org/acquisition")) {
							OneLibraries.addLink(entry, href, mime, OneLibraries.LINK_ACQUISITION);
							// The first acquisition link is kept unless a later one's type ranks
							// earlier in FORMAT_ORDER; an fb2 link followed by an epub link ends
							// with the epub link.
							if (entry.downloadPrior == null || betterFormat(mime, entry))
								entry.downloadPrior = href;
						} else if (rel.contains("image/thumbnail") || rel.contains("x-stanza-cover-image-thumbnail")) {
							OneLibraries.addLink(entry, href, mime, OneLibraries.LINK_THUMBNAIL);
						} else if (rel.contains("opds-spec.org/image") || rel.contains("x-stanza-cover-image")) {
							OneLibraries.addLink(entry, href, mime, OneLibraries.LINK_IMAGE);
						} else if (mime.contains("atom+xml") || mime.contains("opds")) {
							OneLibraries.addLink(entry, href, mime, OneLibraries.LINK_NAVIGATION);
						}
					} else {
						// Links outside an entry are feed-level: next page (8), previous page (16)
						// and search (32).
						OneLibraries f = null;
						if ("next".equals(rel)) {
							f = feedLink(lib, href, 8, AlApp.main_resource.getString(R.string.action_nextpage));
						} else if ("previous".equals(rel) || "prev".equals(rel)) {
							f = feedLink(lib, href, 16, AlApp.main_resource.getString(R.string.action_prevpage));
						} else if ("search".equals(rel)) {
							// An OpenSearch description link costs one more blocking request for
							// its template; a search link is kept only if its template has
							// {searchTerms}.
							String template = mime.contains("opensearchdescription") ? readSearchTemplate(href, lib) : href;
							if (template != null && template.contains("{searchTerms}"))
								f = feedLink(lib, template, 32, AlApp.main_resource.getString(R.string.netlib_linksearch));
						}
						if (f != null) feedLinks.add(f);
					}
				}
			} else if (ev == XmlPullParser.TEXT) {
				text.append(p.getText());
			} else if (ev == XmlPullParser.END_TAG) {
				String t = text.toString().trim();
				if ("author".equals(name)) {
					inAuthor = false;
				} else if ("name".equals(name) && inAuthor && entry != null && t.length() > 0) {
					entry.author = entry.author == null ? t : entry.author + ", " + t;
				} else if ("title".equals(name)) {
					// Outside an entry the title names the library, but only when it has none yet.
					if (entry != null) entry.title = t;
					else if (lib.title == null) lib.title = t;
				} else if (("content".equals(name) || "summary".equals(name)) && entry != null && t.length() > 0) {
					// content replaces an earlier summary, while summary only fills an empty
					// description; HTML markup is stripped to text.
					if (entry.description == null || "content".equals(name))
						entry.description = android.text.Html.fromHtml(t).toString().trim();
				} else if ("entry".equals(name) && entry != null) {
					// 2 when a download exists; otherwise 64, turned into 1 by the first
					// navigation link, whose address becomes the entry's.
					entry.type = entry.downloadPrior != null ? 2 : 64;
					for (OneLibraries.OPDSLink l : entry.adress)
						if (entry.type == 64 && l.kind == OneLibraries.LINK_NAVIGATION) {
							entry.type = 1;
							entry.main_addres = l.adress;
						}
					// Entries still without an address take their first link's.
					OneLibraries.verifyLink(entry);
					out.add(entry);
					entry = null;
				}
				text.setLength(0);
			}
		}
		// Each search link is put at index 0, so several end up in reverse order; page links
		// follow the entries.
		for (OneLibraries f : feedLinks)
			if (f.type == 32) out.add(0, f);
			else out.add(f);
	}

	/**
	 * Earlier means preferred; types match by substring, so "application/epub+zip" ranks 0 and an
	 * unknown type ranks 5.
	 */
	private static final String[] FORMAT_ORDER = {"epub", "fb2", "mobipocket", "text/plain", "html"};

	private static int formatRank(String mime) {
		for (int i = 0; i < FORMAT_ORDER.length; i++)
			if (mime != null && mime.contains(FORMAT_ORDER[i])) return i;
		return FORMAT_ORDER.length;
	}

	/**
	 * Compares against the stored link whose address is the current downloadPrior; false when none
	 * matches.
	 */
	private static boolean betterFormat(String mime, OneLibraries entry) {
		for (OneLibraries.OPDSLink l : entry.adress)
			if (l.adress.equals(entry.downloadPrior))
				return formatRank(mime) < formatRank(l.mime);
		return false;
	}

	private static OneLibraries feedLink(OneLibraries lib, String href, int type, String title) {
		OneLibraries f = new OneLibraries();
		f.type = type;
		f.title = title;
		f.main_addres = href;
		f.authority = lib.authority;
		f.proxy = lib.proxy;
		return f;
	}

	/** The atom Url template of an OpenSearch description, or null. */
	private static String readSearchTemplate(String href, OneLibraries lib) {
		try {
			HttpEntity entity = get(href, lib);
			if (entity == null) return null;
			InputStream is = entity.getContent();
			try {
				XmlPullParser p = Xml.newPullParser();
				p.setInput(is, null);
				String found = null;
				int ev;
				while ((ev = p.next()) != XmlPullParser.END_DOCUMENT) {
					if (ev == XmlPullParser.START_TAG && "Url".equals(p.getName())) {
						String t = p.getAttributeValue(null, "template");
						String mime = p.getAttributeValue(null, "type");
						// The first template is kept until one whose type contains "atom" appears,
						// and a later atom template replaces it.
						if (t != null && (found == null || (mime != null && mime.contains("atom"))))
							found = resolve(href, t);
					}
				}
				return found;
			} finally {
				is.close();
			}
		} catch (Exception e) {
			return null;
		}
	}

	/** Downloads url to the file path, through the library lib's account and proxy. */
	public static boolean downloadFile(String url, String path, OneLibraries lib) {
		lastError = null;
		File f = new File(path);
		try {
			HttpEntity entity = get(url, lib);
			if (entity == null) return false;
			// Missing folders on the path are created before the file is written.
			if (f.getParentFile() != null) f.getParentFile().mkdirs();
			InputStream is = entity.getContent();
			OutputStream os = null;
			try {
				os = new FileOutputStream(f);
				byte[] buf = new byte[16384];
				int n;
				while ((n = is.read(buf)) > 0)
					os.write(buf, 0, n);
			} finally {
				// Both streams close in finally, so a failed write still releases the connection.
				if (os != null) os.close();
				is.close();
			}
			return true;
		} catch (Exception e) {
			lastError = e.toString();
			// A partial or empty file is removed on any failure.
			f.delete();
			return false;
		}
	}
}
