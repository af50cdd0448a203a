package com.obrovex.alr;

/**
 * One menu page: its state and, per entry, the action, the drawable and the caption string.
 */
public class OneOpt {
	public int state;
	public int[] action;
	public int[] picture;
	public int[] caption;

	public static OneOpt addOne(int state, int[] action, int[] picture, int[] caption) {
		OneOpt o = new OneOpt();
		o.state = state;
		o.action = action;
		o.picture = picture;
		o.caption = caption;
		return o;
	}
}
