/*
 * Shows buffering progress on the owner's seek bar, if there is one, as secondary progress scaled
 * to the bar's maximum.
 */
package com.ralralio.common.media;

import android.media.MediaPlayer;

final class BufferingListener implements MediaPlayer.OnBufferingUpdateListener {

	final VideoPlayerView owner;

	BufferingListener(VideoPlayerView owner) {
		this.owner = owner;
	}

	@Override
	public final void onBufferingUpdate(MediaPlayer mp, int percent) {
		if (owner.seekBar != null) {
			// Multiplying before dividing keeps integer precision: a max of 60000 at 25 percent
			// gives 15000.
			owner.seekBar.setSecondaryProgress((owner.seekBar.getMax() * percent) / 100);
		}
	}
}
