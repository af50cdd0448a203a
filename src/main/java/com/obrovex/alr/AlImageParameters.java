package com.obrovex.alr;

/**
 * real_width and real_height are the decoded image size; width and height its size on the page.
 */
public class AlImageParameters {
	public int width = 0;
	public int height = 0;
	public int real_width = 0;
	public int real_height = 0;
}
