/*
 * Loads len bytes of an external file at mem_offset into memory, appends the byte 0xd9, and serves
 * the buffer one byte at a time; if loading fails, the buffer is null and read returns -1 at once.
 */
package com.obrovex.formats;

import com.obrovex.enjine.AlFiles;

import java.io.IOException;
import java.io.InputStream;

public class MEMOInputStream extends InputStream {

	public int memsz = 0;
	public byte[] mem = null;
	private int current = 0;
	private AlFiles aFiles;

	@SuppressWarnings("unused")
	private MEMOInputStream() {
	}

	public MEMOInputStream(AlFormats aformat, int mem_offset, int len) {
		this.aFiles = aformat.aFiles;
		memsz = len+1;
		mem = new byte[memsz];
		if (!aFiles.fillExtermalFile(mem_offset, mem)) {
			mem = null;
			memsz = 0;
		} else mem[memsz-1] = (byte) 0xd9; 
		// read increments before indexing, so starting at -1 makes the first call return mem[0].
		current = -1;
	}

	public MEMOInputStream(AlScan aScan, int mem_offset, int len) {
		this.aFiles = aScan.aFiles;
		memsz = len+1;
		mem = new byte[memsz];
		if (!aFiles.fillExtermalFile(mem_offset, mem)) {
			mem = null;
			memsz = 0;
		} else mem[memsz-1] = (byte) 0xd9; 
		current = -1;
	}

	public int getSize() {
		return mem.length;
	}

	/**
	 * buf must hold at least getSize() bytes, and that size counts the appended 0xd9.
	 */
	public void getData(byte[] buf) {
		System.arraycopy(mem, 0, buf, 0, mem.length);
	}

	@Override
	public int read() throws IOException {
		current++;
		if (current>=memsz) return -1;
		else return mem[current] & 0xff;
	}
}
