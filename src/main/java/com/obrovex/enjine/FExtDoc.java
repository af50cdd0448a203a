/*
 * Serves a document built from ZIP members as one byte stream, and gives subclasses helpers to
 * fetch members and walk their XML. getBuffer lays the contentFile entries end to end, each as
 * opening tag, member bytes and closing tag, and uses copyPart to copy whichever parts overlap the
 * requested window. Past real_read_point0 it continues in the parent's own bytes. Member lookups,
 * sizes, contents and images all go to the parent archive. parseXML scans XML text and turns it
 * into hashed startElement, endElement and characters calls.
 */
package com.obrovex.enjine;

import com.obrovex.formats.AlImage;
import com.obrovex.formats.AlSymbols;
import com.obrovex.formats.UAddonHandler;
import com.obrovex.formats.UHTML_PARS;

import java.nio.charset.Charset;
import java.util.ArrayList;

/**
 * Base of the documents made of several members of a ZIP archive (ODT, EPUB, FB3). The stream it
 * serves is, for each prepended contentFile entry: insert_tag1, the member bytes, insert_tag2;
 * and from real_read_point0 on, the bytes of the parent's own file.
 */
public class FExtDoc extends AlFiles {

	/**
	 * Stream offset where the prepended entries end and the parent's bytes begin; at 0 getBuffer
	 * skips every entry and reads only the parent.
	 */
	protected int real_read_point0 = 0;

	public FExtDoc(String fName, int ident, AlFiles parent, ArrayList<AlFileList> list) {
		fileName = fName;
		this.ident = ident;
		this.parent = parent;
		FList = list;
		// Starts empty; subclasses grow size as they add entries.
		size = 0;
	}

	@Override
	int getBuffer(int pos, byte[] dst) {
		int res = 0, start = 0;
		// start tracks each part's offset in the stream, and entries past real_read_point0 are
		// never read. E.g. with insert_len1 5, size 100 and insert_len2 6, a 10-byte read at pos 3
		// takes tag bytes 3..4, then member bytes 0..7, which fills dst.
		for (int i = 0; i < contentFile.size() && start < real_read_point0; i++) {
			OneContent c = contentFile.get(i);
			res = copyPart(c.insert_tag1, 0, c.insert_len1, start, pos, dst, res);
			start += c.insert_len1;
			res = copyPart(null, c.fileNum, c.size, start, pos, dst, res);
			start += c.size;
			res = copyPart(c.insert_tag2, 0, c.insert_len2, start, pos, dst, res);
			start += c.insert_len2;
		}
		// Only the room left in dst is filled from the parent, at the matching offset past
		// real_read_point0, and nothing is read at or beyond size.
		if (res < dst.length && pos + res >= real_read_point0 && pos + res < size)
			res = parent.getBytePosBuffer(pos + res - real_read_point0, dst, res, Math.min(dst.length, size - pos));
		return res;
	}

	// Copies the part [start, start + len) of the stream that falls at pos + res into dst: from
	// tag, or from member num of the parent archive when tag is null.
	private int copyPart(byte[] tag, int num, int len, int start, int pos, byte[] dst, int res) {
		// off is the offset inside this part of the next byte to fill; a part wholly before or
		// after it, or a full dst, adds nothing.
		int off = pos + res - start;
		if (off < 0 || off >= len || res >= dst.length)
			return res;
		len = Math.min(len - off, dst.length - res);
		if (tag != null)
			System.arraycopy(tag, off, dst, res, len);
		else
			((FZip) parent).getPointBuffer(num, off, dst, res, len);
		return res + len;
	}

	/**
	 * Member lookups go to the parent archive, so names resolve there.
	 */
	@Override
	public int getAddonFileNum(String name) {
		return parent.getAddonFileNum(name);
	}

	@Override
	public int getAddonFileSize(int number) {
		return parent.getAddonFileSize(number);
	}

	@Override
	public boolean fillExtermalFile(int number, byte[] dst) {
		return parent.fillExtermalFile(number, dst);
	}

	@Override
	public boolean getExternalImage(AlImage alImage) {
		return parent.getExternalImage(alImage);
	}

	/**
	 * The bytes of the archive member name, or null when it is missing.
	 */
	protected byte[] getAddonFile(String name) {
		int num = getAddonFileNum(name);
		int sz = getAddonFileSize(num);
		// A negative size marks a missing member; a failed fill also gives null.
		if (sz < 0)
			return null;
		byte[] data = new byte[sz];
		return fillExtermalFile(num, data) ? data : null;
	}

	/**
	 * Reads UTF-8 XML and drives h: tag and attribute names are hashed like UHTML_PARS does (lower
	 * case, the namespace prefix dropped at ':'), entities are decoded, and an empty element
	 * (&lt;x/&gt;) gives startElement and endElement.
	 */
	protected static void parseXML(byte[] data, UAddonHandler h) {
		String s = new String(data, Charset.forName("UTF-8"));
		ArrayList<UHTML_PARS.UHTMLTag> tags = new ArrayList<UHTML_PARS.UHTMLTag>();
		int i = 0, j, n = s.length();
		while (i < n) {
			if (s.charAt(i) != '<') {
				j = s.indexOf('<', i);
				if (j < 0)
					j = n;
				String t = decodeXML(s.substring(i, j));
				for (int k = 0; k < t.length(); k++)
					h.characters(t.charAt(k));
				i = j;
			} else if (s.startsWith("<!--", i)) {
				j = s.indexOf("-->", i);
				i = j < 0 ? n : j + 3;
			} else if (s.startsWith("<![CDATA[", i)) {
				j = s.indexOf("]]>", i);
				if (j < 0)
					j = n;
				for (int k = i + 9; k < j; k++)
					h.characters(s.charAt(k));
				i = j + 3;
			} else if (i + 1 < n && (s.charAt(i + 1) == '?' || s.charAt(i + 1) == '!')) {
				j = s.indexOf('>', i);
				i = j < 0 ? n : j + 1;
			} else {
				boolean closed = i + 1 < n && s.charAt(i + 1) == '/', ended = false;
				j = closed ? i + 2 : i + 1;
				int st = j;
				while (j < n && !AlSymbols.isSpace(s.charAt(j)) && s.charAt(j) != '>' && s.charAt(j) != '/')
					j++;
				int hash = getHash(s, st, j), count = 0;
				// ended ends up true only when '/' is the last non-space before '>', as in <x
				// a="1"/>.
				while (j < n && s.charAt(j) != '>') {
					char c = s.charAt(j);
					if (c == '/' || AlSymbols.isSpace(c)) {
						ended = c == '/';
						j++;
						continue;
					}
					st = j;
					while (j < n && s.charAt(j) != '=' && !AlSymbols.isSpace(s.charAt(j)) && s.charAt(j) != '>' && s.charAt(j) != '/')
						j++;
					int name = getHash(s, st, j);
					while (j < n && AlSymbols.isSpace(s.charAt(j)))
						j++;
					// An attribute without '=' gets an empty value; an unquoted value runs to a
					// space or '>'.
					String v = "";
					if (j < n && s.charAt(j) == '=') {
						j++;
						while (j < n && AlSymbols.isSpace(s.charAt(j)))
							j++;
						if (j < n && (s.charAt(j) == '"' || s.charAt(j) == '\'')) {
							st = s.indexOf(s.charAt(j), j + 1);
							if (st < 0)
								st = n;
							v = s.substring(j + 1, st);
							j = st + 1;
						} else {
							st = j;
							while (j < n && !AlSymbols.isSpace(s.charAt(j)) && s.charAt(j) != '>')
								j++;
							v = s.substring(st, j);
						}
					}
					// UHTMLTag objects are reused from tag to tag, so entries past count keep old
					// values; handlers must read only the first count.
					if (tags.size() <= count)
						tags.add(new UHTML_PARS.UHTMLTag());
					UHTML_PARS.UHTMLTag t = tags.get(count++);
					t.aName = name;
					t.aValue.setLength(0);
					t.aValue.append(decodeXML(v));
				}
				if (closed) {
					h.endElement(hash);
				} else {
					h.startElement(hash, tags, count);
					if (ended)
						h.endElement(hash);
				}
				i = j + 1;
			}
		}
	}

	private static int getHash(String s, int start, int end) {
		int hash = 0;
		for (int i = start; i < end; i++)
			hash = s.charAt(i) == ':' ? 0 : hash * 31 + Character.toLowerCase(s.charAt(i));
		return hash;
	}

	private static String decodeXML(String v) {
		if (v.indexOf('&') < 0)
			return v;
		StringBuilder sb = new StringBuilder(v.length());
		for (int i = 0; i < v.length(); i++) {
			int e = v.charAt(i) == '&' ? v.indexOf(';', i) : -1;
			// Needs at least one character between '&' and ';'; e.g. "&#65;" and "&#x41;" both
			// give 'A'. Unknown names, bad numbers and invalid code points keep the '&' as plain
			// text.
			if (e > i + 1) {
				String name = v.substring(i + 1, e);
				Character c = null;
				int cp = -1;
				try {
					if (name.charAt(0) != '#')
						c = AlSymbols.entityMap.get(name);
					else if (name.length() > 2 && (name.charAt(1) == 'x' || name.charAt(1) == 'X'))
						cp = Integer.parseInt(name.substring(2), 16);
					else
						cp = Integer.parseInt(name.substring(1));
				} catch (NumberFormatException ex) {
					c = null;
				}
				if (c != null)
					cp = c.charValue();
				if (Character.isValidCodePoint(cp)) {
					sb.appendCodePoint(cp);
					i = e;
					continue;
				}
			}
			sb.append(v.charAt(i));
		}
		return sb.toString();
	}
}
