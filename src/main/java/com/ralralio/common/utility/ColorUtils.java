package com.ralralio.common.utility;

public final class ColorUtils {

	/**
	 * The colour with its alpha replaced (0 to 255).
	 */
	public static int withAlpha(final int color, final int alpha) {
		return (color & 0x00ffffff) | (alpha << 24);
	}
}
