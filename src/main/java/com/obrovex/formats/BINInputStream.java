/*
 * Streams raw bytes from AlFiles in 4096-byte blocks from a start position, writing 'd' and '9'
 * over the byte at the end position and the one after it.
 */
package com.obrovex.formats;

import com.obrovex.enjine.AlFiles;

import java.io.IOException;
import java.io.InputStream;

public class BINInputStream extends InputStream {

	private final static int tmp_len = 0x1000;
	private int end = 0;
	private byte[] tmp = new byte[tmp_len];
	private int tmp_pos = 0;
	private int current;
	private int currentR;
	private AlFiles aFiles;

	@SuppressWarnings("unused")
	private BINInputStream() {
	}

	public BINInputStream(AlFormats aformat, int current, int lastpos) {
		this.aFiles = aformat.aFiles;
		this.currentR = current;
		this.current = current;
		end = lastpos;
		tmp_pos = 0;
	}

	private void replaceChar(int pp, char ch) {
		if (pp>=0 && pp<tmp_len) tmp[pp] = (byte) (ch&0xff);
	}
	
	@Override
	public int read() throws IOException {
		if (currentR > end+2) return -1;

		if ((tmp_pos & (tmp_len - 1)) == 0) {
			aFiles.getByteBuffer(current, tmp, tmp_len);
			current += tmp_len;
			if (current >= end) {
				// This is the offset of end within the block just loaded: for a block at 8192 with
				// end 8200, current is now 12288, so 4096+8200-12288 = 8; replaceChar drops any
				// offset that lies outside the block.
				replaceChar(tmp_len+end-current,'d');
				replaceChar(tmp_len+end-current+1,'9');
			}
			tmp_pos = 0;
		}
		currentR++;
		return tmp[tmp_pos++] & 0xff;
	}
}
