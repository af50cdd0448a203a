package com.obteVo;

import android.content.Context;

import com.obrovex.util.AlHyph;

/**
 * The title widget's name for the hyphenator of com.obrovex.util.AlHyph, which does the work.
 * The widget keeps a language of its own (none until reinit_hyph), apart from the one the
 * reading screen sets.
 */
public class ALHyphen {
	private static int lang = 0;

	public static void reinit_hyph(Context context, int lang0) {
		lang = lang0;
	}

	public static void getHyph(TitleView.OneWord word, boolean use) {
		AlHyph.getHyph(word.text, word.count, word.hyph, lang, use);
		word.need_flags |= TitleView.FLAG_WORD_DOHYPH;
	}

	/** Ends a word: a Unicode space (no-break space included) or a tab. */
	public static boolean isSpaceSeparator(char c) {
		return c == '\t' || Character.getType(c) == Character.SPACE_SEPARATOR;
	}
}
