/*
 * Keeps a static back/forward history of reading positions, capped at 32 entries, plus a map of
 * saved positions keyed by index. gotoPosition pushes a new position and drops any forward
 * entries, gotoPrev and gotoNext move through the history, and fixPosition overwrites the current
 * slot. All state is static, so one history is shared by every caller in the process.
 */
package com.obrovex.alr;

import java.util.HashMap;

public class AlStack {

	private final static HashMap<Integer, Integer> prevPosition = new HashMap<Integer, Integer>();
	public final static int INCORRECT_POSITION = -1;

	private final static int STACK_COUNT = 32;
	
	private final static int[] posList = new int[STACK_COUNT];
	private static int currentPos = 0;
	private static int livePos = 0;

	public static void clearStack() {
		currentPos = 0;
		livePos = 0;
		posList[currentPos] = 0;
	}
	
	public static void fixPosition(int pos) {
		posList[currentPos] = pos;
	}
	
	public static void gotoPosition(int pos) {
		if (currentPos < STACK_COUNT - 1) {
			currentPos++;
			posList[currentPos] = pos;
		} else {
			// When the history is full, the oldest entry is dropped by shifting everything left,
			// and the new position takes the last slot.
			for (int i = 1; i < STACK_COUNT; i++) posList[i - 1] = posList[i];
			posList[currentPos] = pos;
		}
		// Discards forward history: for example, after going back twice, a new jump makes gotoNext
		// return INCORRECT_POSITION.
		livePos = currentPos;
	}
	
	public static int gotoPrev() {
		if (currentPos > 0) {
			currentPos--;
			return posList[currentPos];
		} 
		return INCORRECT_POSITION;
	}
	
	public static boolean backwardEnable() {
		return currentPos > 0; 
	}
	
	public static int gotoNext() {
		if (currentPos < livePos) {
			currentPos++;
			return posList[currentPos];
		} 
		return INCORRECT_POSITION;
	}

	
	public final static void clearPrevPosition() {
		prevPosition.clear();
	}
	
	public final static int getPrevPosition(int idx) {
		Integer i = prevPosition.get(idx);
		if (i == null) return INCORRECT_POSITION;
		return i;
	}
	
	public final static void savePrevPosition(int idx, int value) {
		prevPosition.put(idx, value);
	}
}
