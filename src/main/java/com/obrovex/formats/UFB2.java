package com.obrovex.formats;

import com.obrovex.enjine.AlFiles;

import java.nio.charset.Charset;
import java.util.regex.Pattern;

public class UFB2 {
	private static final Pattern FB2_ROOT = Pattern.compile("<([\\w.-]+:)?FictionBook[\\s>]");

	/**
	 * Looks for the FictionBook root tag in the first 4 KB, read as UTF-16 when a BOM or a
	 * zero byte beside the first '<' shows it, and byte by byte otherwise.
	 */
	public static boolean isFB2(AlFiles f) {
		byte[] b = new byte[4096];
		int len = f.getByteBuffer(0, b, b.length);
		String cs = "ISO-8859-1";
		if (len > 1 && ((b[0] == (byte) 0xff && b[1] == (byte) 0xfe) || (b[0] == '<' && b[1] == 0)))
			cs = "UTF-16LE";
		else if (len > 1 && ((b[0] == (byte) 0xfe && b[1] == (byte) 0xff) || (b[0] == 0 && b[1] == '<')))
			cs = "UTF-16BE";
		return FB2_ROOT.matcher(new String(b, 0, len, Charset.forName(cs))).find();
	}
}
