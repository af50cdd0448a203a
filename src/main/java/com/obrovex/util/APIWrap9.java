package com.obrovex.util;

import java.text.Normalizer;

/**
 * Unicode normalisation, which APIWrap uses from API 9 on. Composed form, so a letter with a
 * combining accent equals the precomposed letter.
 */
public class APIWrap9 {
	public static final String getNormalizeUnicode(String str) {
		return Normalizer.normalize(str, Normalizer.Form.NFC);
	}
}
