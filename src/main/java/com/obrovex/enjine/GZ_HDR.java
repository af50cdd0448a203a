/*
 * Holds a gzip header: ReadHDR fills id, method, flags, time, extra flags and OS in that order
 * from the parent's current read position.
 */
package com.obrovex.enjine;

public class GZ_HDR {
	char id;             // gzip file id
	char CM;             // Compression Method
	char FL;             // Flag
	char OS;
	char XFL;
	long tm;             // last modification time

	int len_tmp=0;
	char [] tmp  = new char[256];
	
	public static final void ReadHDR(GZ_HDR p, AlFiles parent) {
		p.id    = parent.getWord(); 
		p.CM    = (char) parent.getUByte();
		p.FL    = (char) parent.getUByte();
		p.tm    = parent.getDWord();
		p.XFL   = (char) parent.getUByte();
		p.OS    = (char) parent.getUByte();
	}
}
