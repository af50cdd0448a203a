package com.obrovex.formats;

/**
 * Table of contents entry: its title, its position in the text and its nesting level.
 */
public class AlContent {
	public String name = null;
	public int positionS = 0;
	public int iType = 0;

	public static AlContent addContent(String name, int positionS, int level) {
		AlContent ret = new AlContent();
		ret.name = name;
		ret.positionS = positionS;
		ret.iType = level;
		return ret;
	}

	@Override
	public String toString() {
		return name + "/" + positionS + "/" + iType;
	}
}
