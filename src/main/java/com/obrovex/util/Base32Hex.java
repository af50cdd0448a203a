package com.obrovex.util;

/**
 * Base32hex numbers (RFC 4648 digits 0-9 and A-V, either case), as in kindle:embed:XXXX image
 * references.
 */
public class Base32Hex {

	/**
	 * The value of the digits of s. A character that is not a digit throws, unless lenient, when
	 * it is skipped.
	 */
	public static long decode2int(String s, boolean lenient) {
		long res = 0;
		for (int i = 0; i < s.length(); i++) {
			int d = Character.digit(s.charAt(i), 32);
			if (d < 0) {
				if (lenient)
					continue;
				throw new NumberFormatException("not a base32hex digit in " + s);
			}
			res = res * 32 + d;
		}
		return res;
	}
}
