/*
 * Reads text from AlFiles in 4096-byte blocks and returns one byte for each pair of hex digits,
 * with the same end handling as BINInputStream: 'd' and '9' overwrite the text at the end
 * position, so the input closes with the byte 0xd9, and -1 is returned once the count passes
 * end+2.
 */
package com.obrovex.formats;

import com.obrovex.enjine.AlFiles;

import java.io.IOException;
import java.io.InputStream;

public class HEXInputStream extends InputStream {

	private final static int tmp_len = 0x1000;
	private int end = 0;
	private byte[] tmp = new byte[tmp_len];
	private int tmp_pos = 0;
	private int current;
	private int currentR;
	private AlFiles aFiles;

	@SuppressWarnings("unused")
	private HEXInputStream() {
	}

	public HEXInputStream(AlFormats aformat, int current, int lastpos) {
		this.aFiles = aformat.aFiles;
		this.currentR = current;
		this.current = current;
		end = lastpos;
		tmp_pos = 0;
	}

	private void replaceChar(int pp, char ch)  {
		if (pp>=0 && pp<tmp_len) tmp[pp] = (byte) (ch&0xff);
	}

	@Override
	public int read() throws IOException {
		int result = 0;
		
		if (currentR > end+2) return -1;

		// two hex digits give one byte; other characters are skipped while inside the range
		boolean first = true;
		while (true) {
			if ((tmp_pos & (tmp_len - 1)) == 0) {
				aFiles.getByteBuffer(current, tmp, tmp_len);
				current += tmp_len;
				if (current >= end) {
					replaceChar(tmp_len+end-current,'d');
					replaceChar(tmp_len+end-current+1,'9');
				}
				tmp_pos = 0;
			} 
			currentR++;
			switch(tmp[tmp_pos++]) {
			case '0' : break;
			case '1' : result |= 1; break;	
			case '2' : result |= 2; break;	
			case '3' : result |= 3; break;	
			case '4' : result |= 4; break;	
			case '5' : result |= 5; break;	
			case '6' : result |= 6; break;
			case '7' : result |= 7; break;
			case '8' : result |= 8; break;			
			case '9' : result |= 9; break;
			case 'a' :
			case 'A' : result |= 10; break;
			case 'b' :			
			case 'B' : result |= 11; break;
			case 'c' :			
			case 'C' : result |= 12; break;
			case 'd' :			
			case 'D' : result |= 13; break;
			case 'e' :			
			case 'E' : result |= 14; break;
			case 'f' :			
			case 'F' : result |= 15; break;
			// Non-hex characters are skipped before the end; at or past end they count as the
			// digit 0, so the loop still finishes.
			default : if (currentR < end) continue; break;
			}
			if (!first) return result;
			// The first digit moves to the high nibble: '4' then 'f' gives 0x40 | 15 = 0x4F.
			result = result<<4;
			first = false;
		}
	}
}
