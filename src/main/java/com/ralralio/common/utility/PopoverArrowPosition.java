package com.ralralio.common.utility;

/**
 * Possible popover arrow locations.
 */
public enum PopoverArrowPosition {
	/**
	 * RIGHT picks the right-arrow layout; TOP covers everything else.
	 */
	TOP, RIGHT
}
