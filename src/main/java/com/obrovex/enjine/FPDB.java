package com.obrovex.enjine;

import java.util.ArrayList;

/**
 * Palm database: one FList entry per record (position and size in the parent). Record 0 holds
 * the PalmDOC header; records 1..text_records hold the text, stored or LZ77-packed.
 */
public class FPDB extends AlFiles {
	protected int compression;
	protected int text_records;
	protected int extra_flags = 0;
	private byte[] text = null;

	/**
	 * Returns ArchiveType.PDB for PalmDOC, MOBI for Mobipocket, PDBUnk for any other, encrypted or
	 * otherwise packed database, and NONE when the file is no Palm database. The record list is
	 * added to list for every Palm database.
	 */
	public static int isPDBFile(String name, AlFiles f, ArrayList<AlFileList> list, String ext) {
		int fs = f.getSize();
		if (fs < 86)
			return ArchiveType.NONE;
		f.read_pos = 76;
		int n = f.getRevWord();
		if (n < 1 || 78 + n * 8 > fs)
			return ArchiveType.NONE;

		int[] off = new int[n + 1];
		for (int i = 0; i < n; i++) {
			f.read_pos = 78 + i * 8;
			off[i] = (int) f.getRevDWord();
		}
		off[n] = fs;
		for (int i = 0; i < n; i++)
			if (off[i] < 78 + n * 8 || off[i] > off[i + 1])
				return ArchiveType.NONE;
		for (int i = 0; i < n; i++)
			list.add(AlFileList.addListRec(Integer.toString(i), off[i + 1] - off[i], off[i + 1] - off[i], off[i], 0, 0, 0));

		StringBuilder type = new StringBuilder();
		for (int i = 60; i < 68; i++)
			type.append((char) f.getUByte(i));
		f.read_pos = off[0];
		int comp = f.getRevWord();
		f.read_pos = off[0] + 12;
		int crypt = f.getRevWord();

		if ("TEXtREAd".contentEquals(type) && (comp == 1 || comp == 2))
			return ArchiveType.PDB;
		if ("BOOKMOBI".contentEquals(type) && (comp == 1 || comp == 2) && crypt == 0)
			return ArchiveType.MOBI;
		return ArchiveType.PDBUnk;
	}

	public FPDB(String fName, AlFiles _parent, ArrayList<AlFileList> list) {
		parent = _parent;
		FList = list;
		ident = ArchiveType.PDB;
		fileName = getPreviousFileName();

		parent.read_pos = FList.get(0).fPosition;
		compression = parent.getRevWord();
		parent.getRevWord();
		size = (int) parent.getRevDWord();
		text_records = parent.getRevWord();
	}

	@Override
	int getBuffer(int pos, byte[] dst) {
		if (text == null) {
			text = new byte[size];
			int p = 0;
			for (int i = 1; i <= text_records && i < FList.size() && p < size; i++) {
				byte[] in = new byte[FList.get(i).fUSize];
				parent.getByteBuffer(FList.get(i).fPosition, in, in.length);
				int len = in.length - getTrailingSize(in);
				if (compression == 2) {
					p = unpackPalmDOC(in, len, text, p);
				} else {
					len = Math.min(len, size - p);
					System.arraycopy(in, 0, text, p, len);
					p += len;
				}
			}
		}
		int len = Math.min(dst.length, size - pos);
		if (len <= 0)
			return 0;
		System.arraycopy(text, pos, dst, 0, len);
		return len;
	}

	/**
	 * Bytes at the end of a text record that are no text: each set bit of extra_flags above bit 0
	 * adds an entry whose size is stored backwards at its end, and bit 0 adds the 1..4 bytes of a
	 * character split between records.
	 */
	private int getTrailingSize(byte[] in) {
		int n = 0;
		for (int fl = extra_flags >> 1; fl != 0; fl >>= 1) {
			if ((fl & 1) == 0 || n >= in.length)
				continue;
			int k = in.length - n, v = 0, shift = 0, b;
			do {
				b = in[--k] & 0xff;
				v |= (b & 0x7f) << shift;
				shift += 7;
			} while ((b & 0x80) == 0 && shift < 28 && k > 0);
			n += v;
		}
		if ((extra_flags & 1) != 0 && n < in.length)
			n += (in[in.length - n - 1] & 3) + 1;
		return Math.min(n, in.length);
	}

	/**
	 * PalmDOC LZ77: 0x01..0x08 copy that many literal bytes, 0x00 and 0x09..0x7f are literals,
	 * 0x80..0xbf start a two-byte back reference (11-bit distance, length 3..10), and 0xc0..0xff
	 * stand for a space followed by (byte ^ 0x80). Returns the new output position.
	 */
	public static int unpackPalmDOC(byte[] in, int len, byte[] out, int p) {
		int i = 0;
		while (i < len && p < out.length) {
			int c = in[i++] & 0xff;
			if (c >= 1 && c <= 8) {
				while (c-- > 0 && i < len && p < out.length)
					out[p++] = in[i++];
			} else if (c < 0x80) {
				out[p++] = (byte) c;
			} else if (c >= 0xc0) {
				out[p++] = ' ';
				if (p < out.length)
					out[p++] = (byte) (c ^ 0x80);
			} else if (i < len) {
				c = ((c << 8) | (in[i++] & 0xff)) & 0x3fff;
				int d = c >> 3;
				for (int k = (c & 7) + 3; k > 0 && p < out.length && d > 0 && d <= p; k--, p++)
					out[p] = out[p - d];
			}
		}
		return p;
	}
}
