package com.ralralio.common.media;

/**
 * The screen that hosts a full screen player: getPosition is the height in pixels that the
 * player's controls keep free at the bottom, setPlaying(true) hides the system navigation while
 * the controls are hidden and setPlaying(false) shows it again.
 */
public interface PlaybackHost {
	int getPosition();

	void setPlaying(boolean playing);
}
