/*
 * Adapts FSPlayerActivity to PlaybackHost: it reports the navigation bar height as the position
 * and hides navigation while playing, and does nothing when there is no UI profile.
 */
package com.ralralio.common.media;

final class PlayerControlAdapter implements PlaybackHost {

	final FSPlayerActivity activity;

	PlayerControlAdapter(FSPlayerActivity activity) {
		this.activity = activity;
	}

	@Override
	public int getPosition() {
		return (activity.uiProfile != null) ? activity.uiProfile.getNavigationBarHeight() : 0;
	}

	@Override
	public void setPlaying(boolean playing) {
		if (activity.uiProfile != null) {
			activity.uiProfile.setNavigationHidden(playing);
		}
	}
}
