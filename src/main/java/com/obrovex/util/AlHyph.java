package com.obrovex.util;

import com.obrovex.alr.calcVisual;

/**
 * Rule-based hyphenation of one word. The marks go into hyph[k], for a break before text[k]:
 * 'D' after a dash or slash (break, no hyphen added), 'B' around CJK characters (break, no
 * hyphen added), and at the syllable breaks of the chosen language '-' (break, hyphen added) or,
 * when hyphenation is not in use, '0' (the same place, taken only when a word must be split
 * anyway). 0 means no break.
 *
 * Syllable rules, inside each run of letters: both parts keep at least two letters and a vowel;
 * a break comes after a letter that closes a syllable (e.g. Russian й, ь, ъ), between a vowel
 * and a consonant followed by a vowel, and after the first consonant of a cluster that follows a
 * vowel. A consonant pair of the language (e.g. English "th") counts as one consonant and is
 * never split. Letters of another script count as consonants, so words of another language get
 * no syllable breaks.
 *
 * Languages (keyscreen_hyph): 0 none, 1 ru, 2 en, 3 de, 4 uk, 5 be, 6 bg, 7 pl, 8 cs, 9 sk,
 * 10 fr, 11 es, 12 it, 13 pt, 14 ro, 15 hu, 16 tr, 17 az, 18 el.
 */
public class AlHyph {
	/** Per language: vowels, letters that close a syllable, consonant pairs kept together. */
	private static final String[][] LANG = {
		null,
		{"аеёиоуыэюя", "йьъ", ""},
		{"aeiouy", "", "ch ck gh ph qu sh th wh"},
		{"aeiouyäöü", "", "ch ck ph qu sc"},
		{"аеєиіїоуюя", "йь", ""},
		{"аеёіоуыэюя", "йўь", ""},
		{"аъеиоуюя", "йь", ""},
		{"aąeęioóuy", "", "ch cz dz dź dż rz sz"},
		{"aáeéěiíoóuúůyý", "", "ch"},
		{"aáäeéiíoóôuúyý", "", "ch dz dž"},
		{"aàâæeéèêëiîïoôœuùûüyÿ", "", "ch gn ph qu th"},
		{"aáeéiíoóuúü", "", "ch ll qu rr"},
		{"aàeèéiìíoòóuùú", "", "ch gh gl gn qu sc"},
		{"aáàâãeéêiíoóôõuú", "", "ch gu lh nh qu"},
		{"aăâeiîou", "", "ch gh"},
		{"aáeéiíoóöőuúüű", "", "cs dz gy ly ny sz ty zs"},
		{"aeıioöuü", "", ""},
		{"aeəıioöuü", "", ""},
		{"αάεέηήιίϊΐοόυύϋΰωώ", "", ""},
	};

	private static int lang = 0;

	public static void reinit_hyph(int lang0) {
		lang = lang0;
	}

	public static void getHyph(calcVisual.OneWord word) {
		getHyph(word.text, word.count, word.hyph, lang, true);
		word.need_flags |= calcVisual.FLAG_WORD_DOHYPH;
	}

	private static boolean isCJK(char c) {
		return (c >= 0x3040 && c <= 0x9FFF) || (c >= 0xAC00 && c <= 0xD7A3) || (c >= 0xF900 && c <= 0xFAFF);
	}

	/** Marks text[0..count) into hyph[0..count]; lang as in reinit_hyph, use picks '-' or '0'. */
	public static void getHyph(char[] text, int count, byte[] hyph, int lang, boolean use) {
		for (int k = 0; k <= count; k++)
			hyph[k] = 0;
		for (int k = 1; k < count; k++) {
			char p = text[k - 1], c = text[k];
			if ((p == '-' || p == '\u2010' || p == '\u2013' || p == '\u2014' || p == '/') && Character.isLetterOrDigit(c))
				hyph[k] = 'D';
			else if (isCJK(c) || (isCJK(p) && Character.isLetterOrDigit(c)))
				hyph[k] = 'B';
		}
		if (lang <= 0 || lang >= LANG.length)
			return;

		// 0 not a letter, 1 consonant, 2 vowel, 3 closes a syllable, 4 second letter of a pair
		String[] rule = LANG[lang];
		byte[] cls = new byte[count];
		for (int k = 0; k < count; k++) {
			char l = Character.toLowerCase(text[k]);
			cls[k] = (byte) (!Character.isLetter(l) ? 0 : rule[0].indexOf(l) >= 0 ? 2 : rule[1].indexOf(l) >= 0 ? 3 : 1);
			if (cls[k] == 1 && k > 0 && (cls[k - 1] == 1 || cls[k - 1] == 4)
					&& rule[2].indexOf("" + Character.toLowerCase(text[k - 1]) + l) >= 0)
				cls[k] = 4;
		}

		for (int a = 0, b; a < count; a = b) {
			if (cls[a] == 0) {
				b = a + 1;
				continue;
			}
			int vowels = 0, left = 0;
			for (b = a; b < count && cls[b] != 0; b++)
				if (cls[b] == 2)
					vowels++;
			for (int k = a + 1; k <= b - 2; k++) {
				if (cls[k - 1] == 2)
					left++;
				if (k < a + 2 || left == 0 || left == vowels || cls[k] >= 3 || hyph[k] != 0)
					continue;
				boolean ok;
				if (cls[k - 1] == 3) {
					ok = true;
				} else if (cls[k - 1] == 2) {
					int n = k + 1;
					while (n < b && cls[n] == 4)
						n++;
					ok = cls[k] == 1 && n < b && cls[n] == 2;
				} else {
					int s = k - 1;
					while (cls[s] == 4)
						s--;
					ok = cls[k] == 1 && s > a && cls[s - 1] == 2;
				}
				if (ok)
					hyph[k] = (byte) (use ? '-' : '0');
			}
		}
	}
}
