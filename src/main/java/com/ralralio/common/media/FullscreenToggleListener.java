package com.ralralio.common.media;

/**
 * Told when web video enters (true) or leaves (false) fullscreen.
 */
public interface FullscreenToggleListener {
	void onFullscreenToggle(boolean isFullscreen);
}
