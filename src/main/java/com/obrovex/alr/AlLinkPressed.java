package com.obrovex.alr;

import com.obrovex.formats.AlFormats;
import com.obrovex.formats.AlLink;

/**
 * Result of a hit test on the page. res: 1 a plain position, 2 an internal link to pos, 3 an
 * external link, 4 an image saved to the file textEdit, 5 a word, 7 a mail address, 8 a table,
 * 9 a file link. lnk holds the link, word or image URI; the word_* fields hold word and edit
 * ranges (*0 in the text, *1 in the source file).
 */
public class AlLinkPressed {
	public int res = 0;
	public int pos = -1;
	public String lnk = null;
	public String textEdit = null;
	public int word_start0 = -1;
	public int word_end0 = -1;
	public int word_start1 = -1;
	public int word_end1 = -1;
	public int china_start = -1;

	/**
	 * Clears the result of the last hit test. china_start stays: word selection in CJK text
	 * grows from it across taps.
	 */
	public static void clearLink(AlLinkPressed lp) {
		lp.res = 0;
		lp.pos = -1;
		lp.lnk = null;
		lp.word_start0 = lp.word_end0 = -1;
	}

	public static void clearLinkFull(AlLinkPressed lp) {
		clearLink(lp);
		lp.word_start1 = lp.word_end1 = -1;
		lp.china_start = -1;
		lp.textEdit = null;
	}

	/**
	 * Sorts the link name in lp.lnk into res 3, 7, 8, 9 or 2 (then pos is its target). A mail or
	 * table link keeps only the address or the table number; a name the book cannot resolve
	 * leaves res as it is.
	 */
	public static void getTypeLink(AlFormats format, AlLinkPressed lp) {
		String s = lp.lnk.toLowerCase();
		if (s.startsWith("http:") || s.startsWith("https:") || s.startsWith("ftp:")) {
			lp.res = 3;
		} else if (s.startsWith("mailto:")) {
			lp.res = 7;
			lp.lnk = lp.lnk.substring(7);
		} else if (s.startsWith("file://")) {
			lp.res = 9;
		} else if (lp.lnk.startsWith(AlFormats.tableToText)) {
			lp.res = 8;
			lp.lnk = lp.lnk.substring(AlFormats.tableToText.length());
		} else {
			AlLink a = format.getLinkByName0(lp.lnk, false);
			if (a == null)
				return;
			if (a.name.startsWith("file://")) {
				lp.res = 9;
				lp.lnk = a.name;
			} else {
				lp.res = 2;
				lp.pos = a.positionS;
			}
		}
	}
}
