package com.obrovex.formats;

import com.obrovex.enjine.FZip;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.HashMap;

/**
 * Conversion between bytes and chars by Windows code page number, on top of java.nio.charset.
 * UTF-8 is written here, because every UTF-8 decoder of the engine reads at most 3 bytes: a
 * surrogate pair is written as two 3-byte sequences.
 */
public class AlCodeConvert {

	private static final HashMap<Integer, char[]> tables = new HashMap<Integer, char[]>();

	/**
	 * The Java charset of a code page, or null when the platform has none.
	 */
	private static Charset getCharset(int cp) {
		String[] names;
		switch (cp) {
			case 65001: names = new String[] {"UTF-8"}; break;
			case 1200: names = new String[] {"UTF-16LE"}; break;
			case 1201: names = new String[] {"UTF-16BE"}; break;
			case 932: names = new String[] {"windows-31j", "Shift_JIS"}; break;
			case 936: names = new String[] {"GBK"}; break;
			case 949: names = new String[] {"x-windows-949", "windows-949", "EUC-KR"}; break;
			case 950: names = new String[] {"Big5"}; break;
			case 20866: names = new String[] {"KOI8-R"}; break;
			case 21866: names = new String[] {"KOI8-U"}; break;
			case 10007: names = new String[] {"x-MacCyrillic", "MacCyrillic"}; break;
			case 874: names = new String[] {"x-windows-874", "windows-874"}; break;
			default:
				if (cp >= 28591 && cp <= 28605)
					names = new String[] {"ISO-8859-" + (cp - 28590)};
				else if (cp >= 1250 && cp <= 1258)
					names = new String[] {"windows-" + cp};
				else if (cp > 0 && cp < 1000)
					names = new String[] {"IBM" + cp, "cp" + cp};
				else
					return null;
		}
		for (String name : names) {
			try {
				if (Charset.isSupported(name))
					return Charset.forName(name);
			} catch (Exception e) {
			}
		}
		return null;
	}

	private static boolean isSingleByte(int cp) {
		switch (cp) {
			case 65001: case 1200: case 1201: case 932: case 936: case 949: case 950:
				return false;
		}
		return true;
	}

	/**
	 * The chars of bytes 0x80..0xFF of a single-byte code page (table[b - 128]). Any other value
	 * (auto, UTF, the double-byte pages, an unknown page) gives the table of 1252.
	 */
	public static synchronized char[] getCP(int cp) {
		Charset cs = isSingleByte(cp) ? getCharset(cp) : null;
		if (cs == null) {
			cp = 1252;
			cs = getCharset(cp);
		}
		char[] table = tables.get(cp);
		if (table == null) {
			table = new char[128];
			CharsetDecoder dec = cs == null ? null : cs.newDecoder().onMalformedInput(CodingErrorAction.REPLACE)
				.onUnmappableCharacter(CodingErrorAction.REPLACE);
			for (int i = 0; i < 128; i++) {
				table[i] = (char) (i + 128);
				if (dec != null) {
					try {
						CharBuffer c = dec.decode(ByteBuffer.wrap(new byte[] {(byte) (i + 128)}));
						if (c.length() == 1)
							table[i] = c.charAt(0);
					} catch (Exception e) {
					}
				}
			}
			tables.put(cp, table);
		}
		return table;
	}

	// Lead 0x80..0xFF and trail byte of a double-byte page: table[((lead - 0x80) << 8) | trail].
	private static synchronized char[] getDBCS(int cp) {
		char[] table = tables.get(cp);
		if (table == null) {
			table = new char[0x8000];
			Charset cs = getCharset(cp);
			if (cs != null) {
				CharsetDecoder dec = cs.newDecoder().onMalformedInput(CodingErrorAction.REPLACE)
					.onUnmappableCharacter(CodingErrorAction.REPLACE);
				byte[] b = new byte[2];
				for (int i = 0; i < 0x8000; i++) {
					b[0] = (byte) ((i >> 8) + 0x80);
					b[1] = (byte) i;
					try {
						CharBuffer c = dec.decode(ByteBuffer.wrap(b));
						table[i] = c.length() == 1 ? c.charAt(0) : '\ufffd';
					} catch (Exception e) {
						table[i] = '\ufffd';
					}
				}
			}
			tables.put(cp, table);
		}
		return table;
	}

	private static final int[] dbcsPages = {932, 936, 949, 950};
	private static final char[][] dbcsTables = new char[4][];

	private static char getDBCSChar(int n, char lead, char trail) {
		char[] table = dbcsTables[n];
		if (table == null)
			table = dbcsTables[n] = getDBCS(dbcsPages[n]);
		return table[((lead - 0x80) << 8 | trail) & 0x7fff];
	}

	public static char get932Char(char lead, char trail) {
		return getDBCSChar(0, lead, trail);
	}

	public static char get936Char(char lead, char trail) {
		return getDBCSChar(1, lead, trail);
	}

	public static char get949Char(char lead, char trail) {
		return getDBCSChar(2, lead, trail);
	}

	public static char get950Char(char lead, char trail) {
		return getDBCSChar(3, lead, trail);
	}

	/**
	 * Writes the first len chars of src as UTF-8 into dst and returns the byte count; with dst
	 * null it only counts.
	 */
	public static int wide2utf8(char[] src, int len, byte[] dst) {
		int out = 0;
		for (int i = 0; i < len; i++) {
			char c = src[i];
			if (c < 0x80) {
				if (dst != null)
					dst[out] = (byte) c;
				out++;
			} else if (c < 0x800) {
				if (dst != null) {
					dst[out] = (byte) (0xc0 | (c >> 6));
					dst[out + 1] = (byte) (0x80 | (c & 0x3f));
				}
				out += 2;
			} else {
				if (dst != null) {
					dst[out] = (byte) (0xe0 | (c >> 12));
					dst[out + 1] = (byte) (0x80 | ((c >> 6) & 0x3f));
					dst[out + 2] = (byte) (0x80 | (c & 0x3f));
				}
				out += 3;
			}
		}
		return out;
	}

	public static int char2utf8(char[] src, int len, byte[] dst) {
		return wide2utf8(src, len, dst);
	}

	public static int char2utf8_test(char[] src, int len) {
		return wide2utf8(src, len, null);
	}

	/**
	 * Writes the first len chars of src into dst in code page cp and returns the byte count.
	 * Chars the page lacks become '?'.
	 */
	public static int wide2byte0(char[] src, int len, byte[] dst, int cp) {
		if (cp == 65001)
			return wide2utf8(src, len, dst);
		Charset cs = getCharset(cp);
		if (cs != null) {
			ByteBuffer b = cs.encode(CharBuffer.wrap(src, 0, len));
			int out = Math.min(b.remaining(), dst.length);
			b.get(dst, 0, out);
			return out;
		}
		char[] table = getCP(cp);
		for (int i = 0; i < len; i++) {
			dst[i] = (byte) (src[i] < 0x80 ? src[i] : '?');
			for (int j = 0; j < 128 && src[i] >= 0x80; j++) {
				if (table[j] == src[i]) {
					dst[i] = (byte) (j + 128);
					break;
				}
			}
		}
		return len;
	}

	/**
	 * Appends to out the text of s, whose chars are raw bytes 0..255 (archive entry names), read
	 * in code page cp.
	 */
	public static void string2Wide(String s, StringBuilder out, int cp) {
		byte[] b = new byte[s.length()];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) s.charAt(i);
		Charset cs = getCharset(cp);
		if (cs != null) {
			out.append(new String(b, cs));
			return;
		}
		char[] table = getCP(cp);
		for (int i = 0; i < b.length; i++)
			out.append(b[i] >= 0 ? (char) b[i] : table[(b[i] & 0xff) - 128]);
	}

	/**
	 * An archive entry name for display: UTF-8 when the entry says so, otherwise the code page of
	 * the archive names setting.
	 */
	public static String getZIPFileNameCP(String s, boolean utf8) {
		StringBuilder sb = new StringBuilder();
		string2Wide(s, sb, utf8 ? 65001 : FZip.autoDetectCP());
		return sb.toString();
	}
}
