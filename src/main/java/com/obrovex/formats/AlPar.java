package com.obrovex.formats;

/**
 * One paragraph: its byte range in the source (re-parsed to get the text), its place and length
 * in the text, its style, and the code page and flags the parser needs to resume there.
 */
public class AlPar {
	public int positionS = 0;
	public int positionE = 0;
	public int start = 0;
	public int length = 0;
	public long iType0 = 0;
	public int addon = 0;
	public long[] stack = null;
	public int[] cp = null;

	public static AlPar addPar(int positionS, int positionE, int start, int length, long iType0, int addon, long[] stack, int[] cp) {
		AlPar ret = new AlPar();
		ret.positionS = positionS;
		ret.positionE = positionE;
		ret.start = start;
		ret.length = length;
		ret.iType0 = iType0;
		ret.addon = addon;
		ret.stack = stack;
		ret.cp = cp;
		return ret;
	}

	@Override
	public String toString() {
		return positionS + "/" + positionE + "/" + start + "/" + length + "/" + Long.toHexString(iType0) + "/" + Integer.toHexString(addon);
	}
}
