package com.obrovex.alr;

/**
 * Font metrics of the current style, filled by AlFont.modifyPaint and read by the layout.
 */
public class AlFontParameters {
	public int height = 0;
	public int def_line_down = 0;
	public int def_reserv = 0;
	public int base_line_up = 0;
	public int base_line_down = 0;
	public int base_ascent = 0;

	public float space_width = 0;
	public float space_width_current = 0;
	public float space_width_standart = 0;
	public float hyph_width = 0;
	public float hyph_width_current = 0;
	public float shadow = 0;
}
