package com.obrovex.alr;

import com.obrovex.formats.AlSymbols;

/**
 * Puts the words of a laid-out line into display order. Words (runs between spaces) stay in
 * logical order inside, since drawText shapes each word itself; a word is right-to-left when it
 * holds an Arabic character. A line whose first letter is Arabic is right-to-left: its word order
 * is reversed, except that runs of left-to-right words keep theirs. In a left-to-right line only
 * the runs of right-to-left words are reversed. text, style, pos and width move together.
 */
public class ArabicReverse {

	/**
	 * Returns true when the line is right-to-left. scratch is the page's spare item and is not
	 * needed, as the words are swapped in place.
	 */
	public static boolean scanArabic(calcVisual.OneItem line, calcVisual.OneItem scratch) {
		boolean rtl = false;
		for (int i = 0; i < line.count; i++)
			if (Character.isLetter(line.text[i])) {
				rtl = AlSymbols.isArabic(line.text[i]);
				break;
			}

		if (rtl)
			reverseWords(line, 0, line.count);

		// Runs of words of the other direction, with the spaces inside them, are reversed (back).
		int runStart = -1, runEnd = -1;
		for (int i = 0; i < line.count; i++) {
			if (line.text[i] == ' ')
				continue;
			int e = i;
			while (e < line.count && line.text[e] != ' ')
				e++;
			if (isArabicWord(line, i, e) != rtl) {
				if (runStart < 0) runStart = i;
				runEnd = e;
			} else if (runStart >= 0) {
				reverseWords(line, runStart, runEnd);
				runStart = -1;
			}
			i = e;
		}
		if (runStart >= 0)
			reverseWords(line, runStart, runEnd);
		return rtl;
	}

	private static boolean isArabicWord(calcVisual.OneItem line, int s, int e) {
		for (; s < e; s++)
			if (AlSymbols.isArabic(line.text[s]))
				return true;
		return false;
	}

	/**
	 * Reverses the word order of [s, e) and keeps each word's own characters in order.
	 */
	private static void reverseWords(calcVisual.OneItem line, int s, int e) {
		reverse(line, s, e);
		for (int i = s; i < e; i++) {
			int j = i;
			while (j < e && line.text[j] != ' ')
				j++;
			reverse(line, i, j);
			i = j;
		}
	}

	private static void reverse(calcVisual.OneItem line, int s, int e) {
		for (e--; s < e; s++, e--) {
			char c = line.text[s]; line.text[s] = line.text[e]; line.text[e] = c;
			long l = line.style[s]; line.style[s] = line.style[e]; line.style[e] = l;
			int p = line.pos[s]; line.pos[s] = line.pos[e]; line.pos[e] = p;
			float f = line.width[s]; line.width[s] = line.width[e]; line.width[e] = f;
		}
	}
}
