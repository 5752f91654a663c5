package com.ralralio.common.media;

/**
 * Told the size in pixels that a media view's content would like to have.
 */
public interface SizeHintListener {
	void onSizeHint(int width, int height);
}
