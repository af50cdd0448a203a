package com.obrovex.alr;

import android.graphics.Typeface;

/**
 * One cached typeface, with the bold and italic the face lacks and the paint must fake.
 */
public class MyTypefaces {
	public Typeface tpf = null;
	public boolean emul_bold = false;
	public boolean emul_italic = false;
}
