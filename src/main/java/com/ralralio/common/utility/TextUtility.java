package com.ralralio.common.utility;

/**
 * Text helpers for the searches: normalize for accent-insensitive matching, isWordBreak for whole
 * word matching.
 */
public final class TextUtility {

	/**
	 * The text without accents, e.g. "Crème brûlée" gives "Creme brulee". Letters that decompose
	 * into several characters change the length.
	 */
	public static String normalize(final String text) {
		return org.apache.commons.lang3.StringUtils.stripAccents(text);
	}

	/**
	 * Whether the character separates words: anything but a letter or a digit.
	 */
	public static boolean isWordBreak(final char c) {
		return !Character.isLetterOrDigit(c);
	}
}
