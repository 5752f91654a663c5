package com.ralralio.common.media;

import com.ralralio.common.Ralralio;
import com.ralralio.common.utility.TimeFormat;

/**
 * While playbackState is 4, copies the player position to the seek bar and shows the remaining
 * whole seconds, then posts owner.seekUpdater again after 200 ms. In any other state the loop
 * stops.
 */
final class ProgressUpdater implements Runnable {

	final VideoPlayerView owner;

	ProgressUpdater(VideoPlayerView owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		if (owner.playbackState == 4) {
			int position = owner.mediaPlayer.getCurrentPosition();
			owner.seekBar.setProgress(position);
			// For example, a duration of 125000 and a position of 5000 give 120 seconds remaining.
			owner.timeLabel.setText(TimeFormat.formatSeconds((owner.unusedFlag - position) / 1000));
			Ralralio.postOnMainDelayed(owner.seekUpdater, 200L);
		}
	}
}
