package com.obrovex.enjine;

/**
 * ZIP local file header. ReadLZH reads its 30-byte fixed part at f.read_pos; the name and extra
 * field follow it.
 */
public class ZIP_LZH {
	public int namelength;
	public int extralength;

	public static void ReadLZH(ZIP_LZH z, AlFiles f) {
		f.read_pos += 26; // signature, versions, flag, method, time, date, crc, sizes
		z.namelength = f.getWord();
		z.extralength = f.getWord();
	}
}
