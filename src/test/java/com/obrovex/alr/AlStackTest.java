/*
 * Walks AlStack's history through a fixed start, two jumps, stepping back to the start and past
 * it, stepping forward again, and then a new jump.
 */
package com.obrovex.alr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class AlStackTest {

	@Test
	public void backAndForwardWalkTheHistoryAndANewJumpDropsTheForwardPart() {
		AlStack.clearStack();
		AlStack.fixPosition(10);
		AlStack.gotoPosition(200);
		AlStack.gotoPosition(300);
		assertEquals(200, AlStack.gotoPrev());
		assertEquals(10, AlStack.gotoPrev());
		assertEquals(AlStack.INCORRECT_POSITION, AlStack.gotoPrev());
		assertFalse(AlStack.backwardEnable());
		assertEquals(200, AlStack.gotoNext());
		// Jumping from 200 drops the forward entry 300, so nothing is ahead and back leads to 200
		// again.
		AlStack.gotoPosition(500);
		assertEquals(AlStack.INCORRECT_POSITION, AlStack.gotoNext());
		assertEquals(200, AlStack.gotoPrev());
	}
}
