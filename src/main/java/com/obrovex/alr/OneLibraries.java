package com.obrovex.alr;

import java.util.ArrayList;

/**
 * One network library (type 0) or one entry of an OPDS feed. type: 0 root, 1 navigation, 2 book
 * with download, 4/32 search, 8 next page, 16 previous page, 64 book without download, 128 saved
 * OPDS bookmark.
 */
public class OneLibraries {

	public static final int LINK_NAVIGATION = 1;
	public static final int LINK_ACQUISITION = 2;
	public static final int LINK_THUMBNAIL = 3;
	public static final int LINK_IMAGE = 4;

	/** One link of an entry: its address, its MIME type and its kind (LINK_*, 10 for a bookmark). */
	public static class OPDSLink {
		public String adress;
		public String mime;
		public int kind;
	}

	public String title;
	public String author;
	public String authorFirst;
	public String authority;
	public String proxy;
	public String description;
	public String downloadPrior;
	public String ganres;
	public String main_addres;
	public int type;
	public int isDownloads;
	public long tm;
	public ArrayList<OPDSLink> adress = new ArrayList<OPDSLink>();

	/** A library root; an empty authority or proxy means none. */
	public static OneLibraries addRoot(OneLibraries parent, String url, String authority, String proxy) {
		OneLibraries a = new OneLibraries();
		a.type = 0;
		a.main_addres = url;
		a.authority = authority == null || authority.length() == 0 ? null : authority;
		a.proxy = proxy == null || proxy.length() == 0 ? null : proxy;
		addLink(a, url, null, LINK_NAVIGATION);
		return a;
	}

	/** A saved OPDS bookmark of the library parent: rowId is the database row, shown with its date. */
	public static OneLibraries addOPDS(String title, OneLibraries parent, String description, String link, String rowId, String date) {
		OneLibraries a = new OneLibraries();
		a.type = 128;
		a.title = title;
		a.description = description;
		a.authorFirst = rowId;
		a.author = date;
		if (parent != null) {
			a.authority = parent.authority;
			a.proxy = parent.proxy;
		}
		return a;
	}

	public static OPDSLink addLink(OneLibraries lib, String link, String mime, int kind) {
		OPDSLink l = new OPDSLink();
		l.adress = link;
		l.mime = mime;
		l.kind = kind;
		lib.adress.add(l);
		return l;
	}

	public static void AddOPDSLinkSpecial(OneLibraries lib, String link, int kind) {
		addLink(lib, link, null, kind);
	}

	/** Takes the entry's address from its first link when it has none. */
	public static void verifyLink(OneLibraries lib) {
		if (lib.main_addres == null && lib.adress.size() > 0)
			lib.main_addres = lib.adress.get(0).adress;
	}

	public static String getThumbLink(OneLibraries lib) {
		String image = null;
		for (OPDSLink l : lib.adress) {
			if (l.kind == LINK_THUMBNAIL)
				return l.adress;
			if (l.kind == LINK_IMAGE && image == null)
				image = l.adress;
		}
		return image;
	}

	/** The file name under the download folder for the n-th acquisition link (0: the preferred one). */
	public static String getDownloadName(OneLibraries lib, int n) {
		String link = lib.downloadPrior, mime = null;
		int i = 0;
		for (OPDSLink l : lib.adress) {
			if (l.kind != LINK_ACQUISITION) continue;
			if (n == 0 ? l.adress.equals(lib.downloadPrior) : i == n) {
				link = l.adress;
				mime = l.mime;
				break;
			}
			i++;
		}
		String name = lib.title == null ? "book" : lib.title.trim();
		if (lib.author != null && lib.author.length() > 0)
			name = lib.author.trim() + " - " + name;
		name = name.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_");
		if (name.length() > 100) name = name.substring(0, 100);
		return PrefManager.getDownloadPath() + name + getExtension(link, mime);
	}

	static String getExtension(String link, String mime) {
		if (mime != null) {
			mime = mime.toLowerCase();
			if (mime.contains("fb2") && mime.contains("zip")) return ".fb2.zip";
			if (mime.contains("fb2")) return ".fb2";
			if (mime.contains("epub")) return ".epub";
			if (mime.contains("mobipocket")) return ".mobi";
			if (mime.contains("zip")) return ".zip";
			if (mime.contains("text/plain")) return ".txt";
			if (mime.contains("html")) return ".html";
			if (mime.contains("rtf")) return ".rtf";
		}
		String s = link == null ? "" : link.toLowerCase();
		int q = s.indexOf('?');
		if (q != -1) s = s.substring(0, q);
		int dot = s.lastIndexOf('.'), slash = s.lastIndexOf('/');
		if (dot > slash && s.length() - dot <= 5)
			return s.endsWith(".fb2.zip") ? ".fb2.zip" : s.substring(dot);
		return ".epub";
	}

	/** Root libraries as '\uE400' '\uE402' url '\uE401' title ['\uE403' authority] ['\uE404' proxy] each. */
	public static String packAll(ArrayList<OneLibraries> arr) {
		StringBuilder s = new StringBuilder();
		for (OneLibraries a : arr) {
			s.append('\ue400').append('\ue402').append(a.adress.size() > 0 ? a.adress.get(0).adress : a.main_addres);
			s.append('\ue401');
			if (a.title != null) s.append(a.title);
			if (a.authority != null) s.append('\ue403').append(a.authority);
			if (a.proxy != null) s.append('\ue404').append(a.proxy);
		}
		return s.toString();
	}

	public static void unpackAll(ArrayList<OneLibraries> arr, String packed) {
		arr.clear();
		if (packed == null) return;
		for (String one : packed.split("\ue400")) {
			if (one.length() == 0 || one.charAt(0) != '\ue402') continue;
			String[] part = new String[5];
			int start = 1, field = 2;
			for (int i = 1; i <= one.length(); i++) {
				char ch = i < one.length() ? one.charAt(i) : '\ue400';
				if (ch >= '\ue400' && ch <= '\ue404') {
					part[field] = one.substring(start, i);
					field = ch - '\ue400';
					start = i + 1;
				}
			}
			OneLibraries a = addRoot(null, part[2], part[3], part[4]);
			a.title = part[1] == null || part[1].length() == 0 ? null : part[1];
			arr.add(a);
		}
	}
}
