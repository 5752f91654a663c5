package com.ralralio.common.utility;

import java.util.Locale;

public final class TimeFormat {

	/**
	 * "m:ss", or "h:mm:ss" from an hour on. Example: 75 gives 1:15, 3725 gives 1:02:05.
	 */
	public static String formatSeconds(final int seconds) {
		final int hours = seconds / 3600, minutes = (seconds / 60) % 60, secs = seconds % 60;
		if (hours > 0)
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
		return String.format(Locale.US, "%d:%02d", minutes, secs);
	}
}
