/*
 * Finishes the given player activity whenever a media view it is registered with reports that it
 * has closed.
 */
package com.ralralio.common.media;

final class ActivityCloseListener implements CloseListener {

	final PlayerActivity activity;

	ActivityCloseListener(PlayerActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClose(MediaView v) {
		activity.finish();
	}
}
