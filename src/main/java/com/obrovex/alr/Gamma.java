package com.obrovex.alr;

/**
 * Gamma correction of ARGB pixel rows. ramp is the gamma in hundredths (120 = 1.2); each channel,
 * alpha included, becomes 255 * (c / 255) ^ (100 / ramp), so values above 100 raise the text's
 * edge coverage and lighten mid tones. The table is built for the first row after resetCnt.
 */
public class Gamma {
	private static final int[] table = new int[256];
	private static int tableRamp = -1;

	public static void resetCnt() {
		tableRamp = -1;
	}

	public static void gammaShell0(int[] argbRow, int ramp) {
		if (tableRamp != ramp) {
			for (int i = 0; i < 256; i++)
				table[i] = (int) (255 * Math.pow(i / 255.0, 100.0 / ramp) + 0.5);
			tableRamp = ramp;
		}
		for (int i = 0; i < argbRow.length; i++) {
			int c = argbRow[i];
			argbRow[i] = (table[c >>> 24] << 24) | (table[(c >> 16) & 0xff] << 16) | (table[(c >> 8) & 0xff] << 8) | table[c & 0xff];
		}
	}
}
