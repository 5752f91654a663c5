package com.ralralio.common.media;

import android.widget.SeekBar;

import com.ralralio.common.utility.TimeFormat;

/**
 * Connects the seek bar to the video player. In state 4, playback pauses while the thumb is held
 * and resumes when it is released. Progress changes seek the player and refresh the remaining-time
 * label.
 */
final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {

	final VideoPlayerView owner;

	SeekBarListener(VideoPlayerView owner) {
		this.owner = owner;
	}

	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// By Java precedence this reads as (fromUser and state 4) or state 3, so in state 3 every
		// change seeks, whether the user made it or not.
		if (fromUser && owner.playbackState == 4
				|| owner.playbackState == 3) {
			owner.mediaPlayer.seekTo(progress);
			owner.timeLabel.setText(TimeFormat.formatSeconds((owner.unusedFlag - progress) / 1000));
		}
	}

	@Override
	public final void onStartTrackingTouch(SeekBar seekBar) {
		if (owner.playbackState == 4) {
			owner.mediaPlayer.pause();
		}
	}

	@Override
	public final void onStopTrackingTouch(SeekBar seekBar) {
		if (owner.playbackState == 4) {
			owner.mediaPlayer.start();
		}
	}
}
