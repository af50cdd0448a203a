package com.obrovex.enjine;

/**
 * ZIP central directory record. ReadLCD reads the 46-byte fixed part at f.read_pos; the name,
 * extra field and comment that follow are read by the caller.
 */
public class ZIP_LCD {
	public long sig;
	public int flag;
	public int compressed;
	public int T2;
	public long csize;
	public long usize;
	public long offset;
	public int namelength;
	public int extralength;
	public int commlength;
	public long cs;
	public long us;
	public char[] tmp = new char[65536];
	public String fName;

	public static void ReadLCD(ZIP_LCD z, AlFiles f) {
		z.sig = f.getDWord();
		f.getWord(); // version made by
		f.getWord(); // version needed
		z.flag = f.getWord();
		z.compressed = f.getWord();
		f.getWord(); // time
		z.T2 = f.getWord();
		f.getDWord(); // crc
		z.csize = f.getDWord();
		z.usize = f.getDWord();
		z.namelength = f.getWord();
		z.extralength = f.getWord();
		z.commlength = f.getWord();
		f.getWord(); // disk
		f.getWord(); // internal attributes
		f.getDWord(); // external attributes
		z.offset = f.getDWord();
	}

	/**
	 * Reads len bytes into tmp as chars 0..255. When they hold a ZIP64 extra block (id 1), us and
	 * cs get its uncompressed and compressed sizes; otherwise both are 0.
	 */
	public static void ReadBuffer(ZIP_LCD z, AlFiles f, int len) {
		for (int i = 0; i < len; i++)
			z.tmp[i] = (char) f.getUByte();
		z.cs = z.us = 0;
		for (int i = 0; i + 4 <= len; ) {
			int id = z.tmp[i] | (z.tmp[i + 1] << 8), sz = z.tmp[i + 2] | (z.tmp[i + 3] << 8);
			if (id == 1 && sz >= 16 && i + 20 <= len) {
				z.us = getLong(z.tmp, i + 4);
				z.cs = getLong(z.tmp, i + 12);
				break;
			}
			i += 4 + sz;
		}
	}

	private static long getLong(char[] b, int p) {
		long r = 0;
		for (int i = 7; i >= 0; i--)
			r = (r << 8) | b[p + i];
		return r;
	}
}
