/*
 * Holds one numbered table entry with start and end positions; addTable builds it in one call and
 * toString prints num/positionS/positionE.
 */
package com.obrovex.formats;

public class AlTable {

	public int num = -1;
	public int positionS = 0;
	public int positionE = 0;
	
	public static AlTable addTable(int num, int positionS, int positionE) {
		AlTable result = new AlTable();
		result.num = num;
		result.positionS = positionS;
		result.positionE = positionE;
		return result;
	}

	@Override
	public String toString() {
		return Integer.toString(num) + "/" + positionS + "/" + positionE;
	}

}
