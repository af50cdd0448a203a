/*
 * Holds one link: a name, a start position, an end position that stays -1 until set elsewhere, a
 * type (text or note) and a counter.
 */
package com.obrovex.formats;

public class AlLink {
	public static final int LINK_TEXT = 0;
	public static final int LINK_NOTE = 1;
	
	public String name = null;
	public int positionS = 0;
	public int positionE = -1;
	public int iType = LINK_TEXT;
	public int counter = -1;

	public static AlLink addLink(String _name, int _positionS, int _type) {
		AlLink ret = new AlLink();
		
		ret.name = _name;
		ret.positionS = _positionS;
		ret.iType = _type;
		
		return ret;
	}
	
	@Override
	public String toString() {
		StringBuilder ret = new StringBuilder();
		
		ret.append(name);
		// Output is slash-separated, e.g. a text link "a" at 5 with no end gives "a/5/-1/0".
		ret.append('/');
		ret.append(positionS);
		ret.append('/');
		ret.append(positionE);
		ret.append('/');
		ret.append(iType);
		
		return ret.toString();
	}	
}
