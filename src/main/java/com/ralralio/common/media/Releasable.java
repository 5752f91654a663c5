package com.ralralio.common.media;

/**
 * Told when a web video's chrome client lets go of its player, so the player can be released.
 */
public interface Releasable {
	void onRelease();
}
