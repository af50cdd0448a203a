package com.obrovex.formats;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Character classes, the list of selectable code pages, the HTML entities and the encoding
 * labels of XML and HTML.
 */
public class AlSymbols {

	private static final int[] cpList = {
		-1, 65001, 1200, 1201, 1250, 1251, 1252, 1253, 1254, 1255, 1256, 1257, 1258, 874,
		866, 855, 20866, 21866, 10007, 28591, 28592, 28595, 28597, 28598, 932, 936, 949, 950
	};

	/** Display names of the code pages; entry i is the page getCPByActive(i). */
	public static final String[] changeCP = {
		"Auto", "UTF-8", "UTF-16LE", "UTF-16BE", "Windows-1250 Central European", "Windows-1251 Cyrillic",
		"Windows-1252 Western", "Windows-1253 Greek", "Windows-1254 Turkish", "Windows-1255 Hebrew",
		"Windows-1256 Arabic", "Windows-1257 Baltic", "Windows-1258 Vietnamese", "Windows-874 Thai",
		"DOS-866 Cyrillic", "DOS-855 Cyrillic", "KOI8-R", "KOI8-U", "Mac Cyrillic", "ISO-8859-1 Western",
		"ISO-8859-2 Central European", "ISO-8859-5 Cyrillic", "ISO-8859-7 Greek", "ISO-8859-8 Hebrew",
		"Shift-JIS Japanese", "GBK Chinese Simplified", "Korean", "Big5 Chinese Traditional"
	};

	public static String getCPByActive(int index) {
		return Integer.toString(cpList[index]);
	}

	/** The list index of code page cp, or -1 when it is not in the list. */
	public static int getActiveByCP(int cp) {
		for (int i = 0; i < cpList.length; i++)
			if (cpList[i] == cp)
				return i;
		return -1;
	}

	/**
	 * Lower-case encoding label to code page. Labels that begin another label come after it,
	 * because a charset= value is matched by indexOf in this order.
	 */
	public static final HashMap<String, Integer> encodingXMLMap = new LinkedHashMap<String, Integer>();

	/** HTML named entities, without '&' and ';'. */
	public static final HashMap<String, Character> entityMap = new HashMap<String, Character>();

	static {
		String[] enc = ("utf-16le 1200 utf-16be 1201 utf-16 1200 utf-8 65001 utf8 65001 windows-874 874 koi8-r 20866 "
			+ "koi8-u 21866 ibm866 866 cp866 866 ibm855 855 x-mac-cyrillic 10007 maccyrillic 10007 iso-8859-15 28605 "
			+ "iso-8859-1 1252 iso-8859-2 28592 iso-8859-5 28595 iso-8859-7 28597 iso-8859-8 28598 us-ascii 1252 "
			+ "shift_jis 932 shift-jis 932 x-sjis 932 windows-31j 932 gb2312 936 gbk 936 gb18030 936 big5 950 "
			+ "euc-kr 949 ks_c_5601-1987 949 windows-949 949").split(" ");
		for (int i = 0; i < enc.length; i += 2)
			encodingXMLMap.put(enc[i], Integer.valueOf(enc[i + 1]));
		for (int cp = 1250; cp <= 1258; cp++) {
			encodingXMLMap.put("windows-" + cp, cp);
			encodingXMLMap.put("cp" + cp, cp);
		}

		String[] names = ("nbsp iexcl cent pound curren yen brvbar sect uml copy ordf laquo not shy reg macr deg plusmn "
			+ "sup2 sup3 acute micro para middot cedil sup1 ordm raquo frac14 frac12 frac34 iquest Agrave Aacute Acirc "
			+ "Atilde Auml Aring AElig Ccedil Egrave Eacute Ecirc Euml Igrave Iacute Icirc Iuml ETH Ntilde Ograve Oacute "
			+ "Ocirc Otilde Ouml times Oslash Ugrave Uacute Ucirc Uuml Yacute THORN szlig agrave aacute acirc atilde auml "
			+ "aring aelig ccedil egrave eacute ecirc euml igrave iacute icirc iuml eth ntilde ograve oacute ocirc otilde "
			+ "ouml divide oslash ugrave uacute ucirc uuml yacute thorn yuml").split(" ");
		for (int i = 0; i < names.length; i++)
			entityMap.put(names[i], (char) (160 + i));
		names = ("Alpha Beta Gamma Delta Epsilon Zeta Eta Theta Iota Kappa Lambda Mu Nu Xi Omicron Pi Rho - Sigma Tau "
			+ "Upsilon Phi Chi Psi Omega").split(" ");
		for (int i = 0; i < names.length; i++) {
			entityMap.put(names[i], (char) (913 + i));
			entityMap.put(names[i].toLowerCase(), (char) (945 + i));
		}
		entityMap.remove("-");
		entityMap.put("sigmaf", (char) 962);
		names = ("quot 34 amp 38 apos 39 lt 60 gt 62 OElig 338 oelig 339 Scaron 352 scaron 353 Yuml 376 fnof 402 "
			+ "circ 710 tilde 732 thetasym 977 upsih 978 piv 982 ensp 8194 emsp 8195 thinsp 8201 zwnj 8204 zwj 8205 "
			+ "lrm 8206 rlm 8207 ndash 8211 mdash 8212 lsquo 8216 rsquo 8217 sbquo 8218 ldquo 8220 rdquo 8221 "
			+ "bdquo 8222 dagger 8224 Dagger 8225 bull 8226 hellip 8230 permil 8240 prime 8242 Prime 8243 "
			+ "lsaquo 8249 rsaquo 8250 oline 8254 frasl 8260 euro 8364 image 8465 weierp 8472 real 8476 trade 8482 "
			+ "alefsym 8501 larr 8592 uarr 8593 rarr 8594 darr 8595 harr 8596 crarr 8629 lArr 8656 uArr 8657 "
			+ "rArr 8658 dArr 8659 hArr 8660 forall 8704 part 8706 exist 8707 empty 8709 nabla 8711 isin 8712 "
			+ "notin 8713 ni 8715 prod 8719 sum 8721 minus 8722 lowast 8727 radic 8730 prop 8733 infin 8734 ang 8736 "
			+ "and 8743 or 8744 cap 8745 cup 8746 int 8747 there4 8756 sim 8764 cong 8773 asymp 8776 ne 8800 "
			+ "equiv 8801 le 8804 ge 8805 sub 8834 sup 8835 nsub 8836 sube 8838 supe 8839 oplus 8853 otimes 8855 "
			+ "perp 8869 sdot 8901 lceil 8968 rceil 8969 lfloor 8970 rfloor 8971 lang 9001 rang 9002 loz 9674 "
			+ "spades 9824 clubs 9827 hearts 9829 diams 9830").split(" ");
		for (int i = 0; i < names.length; i += 2)
			entityMap.put(names[i], (char) Integer.parseInt(names[i + 1]));
	}

	/**
	 * Code page of a charset name of the detector, or -1 when the engine cannot read it (UTF-32,
	 * EUC-JP, EUC-TW, ISO-2022, HZ).
	 */
	public static int getTestCodePage(String detectorName, String formatIdent) {
		Integer cp = encodingXMLMap.get(detectorName.toLowerCase());
		return cp != null ? cp : -1;
	}

	public static boolean isLetter(char c) {
		return Character.isLetter(c);
	}

	public static boolean isLetterOrDigit(char c) {
		return Character.isLetterOrDigit(c);
	}

	public static boolean isDigit(char c) {
		return Character.isDigit(c);
	}

	public static boolean isDecDigit(char c) {
		return c >= '0' && c <= '9';
	}

	public static boolean isHEXDigit(char c) {
		return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
	}

	public static boolean isSpace(char c) {
		return c == ' ' || c == '\t' || c == '\r' || c == '\n' || c == '\f';
	}

	public static boolean isUpperCase(char c) {
		return Character.isUpperCase(c);
	}

	public static boolean isPunctuation(char c) {
		switch (Character.getType(c)) {
			case Character.CONNECTOR_PUNCTUATION:
			case Character.DASH_PUNCTUATION:
				return true;
		}
		return isCSSFirstLetter(c);
	}

	public static boolean isDashPunctuation(char c) {
		return Character.getType(c) == Character.DASH_PUNCTUATION;
	}

	public static boolean isApostrophe(char c) {
		return c == '\'' || c == '\u2019' || c == '\u02bc' || c == '\u02bb';
	}

	/** Punctuation that CSS ::first-letter takes together with the letter: Ps, Pe, Pi, Pf, Po. */
	public static boolean isCSSFirstLetter(char c) {
		switch (Character.getType(c)) {
			case Character.START_PUNCTUATION:
			case Character.END_PUNCTUATION:
			case Character.INITIAL_QUOTE_PUNCTUATION:
			case Character.FINAL_QUOTE_PUNCTUATION:
			case Character.OTHER_PUNCTUATION:
				return true;
		}
		return false;
	}

	/** Whether a note link after c stays on the line: after a space, a control char or an opening bracket. */
	public static boolean isNotCharForSUP(char c) {
		return c < ' ' || Character.isSpaceChar(c) || Character.getType(c) == Character.START_PUNCTUATION;
	}

	/** Chars that start a selector name in a style sheet besides '#' and '.': ASCII letters and '*'. */
	public static boolean isRTFManage(char c) {
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '*';
	}

	/** CJK ideographs, kana, hangul, CJK symbols and punctuation, full-width forms. */
	public static boolean isChineze(char c) {
		return (c >= 0x1100 && c <= 0x11ff) || (c >= 0x2e80 && c <= 0x9fff) || (c >= 0xa960 && c <= 0xa97f)
			|| (c >= 0xac00 && c <= 0xd7ff) || (c >= 0xf900 && c <= 0xfaff) || (c >= 0xfe30 && c <= 0xfe4f)
			|| (c >= 0xff00 && c <= 0xffef);
	}

	public static boolean isArabic(char c) {
		return (c >= 0x0600 && c <= 0x06ff) || (c >= 0x0750 && c <= 0x077f) || (c >= 0x08a0 && c <= 0x08ff)
			|| (c >= 0xfb50 && c <= 0xfdff) || (c >= 0xfe70 && c <= 0xfeff);
	}
}
