package com.obrovex.formats;

import com.obrovex.enjine.AlFiles;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes the base64 text of the file between start and end. Bytes that are not base64 digits
 * (line breaks, the '=' padding, a leading '>' or ',') are skipped. Like its siblings it ends
 * with one 0xd9 byte, so that a cut JPEG still has its end marker.
 */
public class MIMEInputStream extends InputStream {

	private AlFiles aFiles;
	private int current;
	private int end;
	private int bits = 0;
	private int nbits = 0;
	private boolean tail = false;

	public MIMEInputStream(AlFormats aformat, int start, int end) {
		this(aformat.aFiles, start, end);
	}

	public MIMEInputStream(AlScan aScan, int start, int end) {
		this(aScan.aFiles, start, end);
	}

	private MIMEInputStream(AlFiles aFiles, int start, int end) {
		this.aFiles = aFiles;
		this.current = start;
		this.end = end;
	}

	@Override
	public int read() throws IOException {
		while (current < end) {
			int c = aFiles.getByte(current++), v;
			if (c >= 'A' && c <= 'Z') v = c - 'A';
			else if (c >= 'a' && c <= 'z') v = c - 'a' + 26;
			else if (c >= '0' && c <= '9') v = c - '0' + 52;
			else if (c == '+') v = 62;
			else if (c == '/') v = 63;
			else continue;
			bits = (bits << 6) | v;
			nbits += 6;
			if (nbits >= 8) {
				nbits -= 8;
				return (bits >> nbits) & 0xff;
			}
		}
		if (tail)
			return -1;
		tail = true;
		return 0xd9;
	}
}
