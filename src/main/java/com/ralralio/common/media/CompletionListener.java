/*
 * Handles the end of video playback by treating the owner's hotspotFlags as a repeat counter: a
 * positive value is decremented and playback restarts, and zero releases the view.
 */
package com.ralralio.common.media;

import android.media.MediaPlayer;

final class CompletionListener implements MediaPlayer.OnCompletionListener {

	final VideoPlayerView owner;

	CompletionListener(VideoPlayerView owner) {
		this.owner = owner;
	}

	@Override
	public final void onCompletion(MediaPlayer mp) {
		if (owner.hotspotFlags > 0) {
			// A starting value of 2 gives three plays in total before release.
			--owner.hotspotFlags;
			mp.start();
		}
		// A negative loop count repeats playback indefinitely
		else if (owner.hotspotFlags < 0) {
			mp.start();
		} else {
			owner.release();
		}
	}
}
