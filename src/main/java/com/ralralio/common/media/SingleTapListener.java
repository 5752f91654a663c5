package com.ralralio.common.media;

/**
 * Told of a single tap on a media view, in the view's own coordinates.
 */
public interface SingleTapListener {
	void onSingleTap(int x, int y);
}
