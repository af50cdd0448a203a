package com.obrovex.alr;

/**
 * One step of the path through a network library: the entry opened, the cell it was opened from,
 * and its logical level (pages of one level share it).
 */
public class OneHistoryLibrary {
	public OneLibraries parent;
	public int positionOrder;
	public int logicalLevel;

	public static OneHistoryLibrary add(OneLibraries parent, int positionOrder, int logicalLevel) {
		OneHistoryLibrary a = new OneHistoryLibrary();
		a.parent = parent;
		a.positionOrder = positionOrder;
		a.logicalLevel = logicalLevel;
		return a;
	}
}
