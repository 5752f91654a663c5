/*
 * Runs once the video is prepared. It hides the loading indicator and sets up the seek bar and
 * time label from the duration. It then seeks to any requested start position and fades the
 * control panel to 80% opacity. Finally it sets playbackState to 3 and calls start.
 */
package com.ralralio.common.media;

import android.media.MediaPlayer;
import android.view.View;

import com.ralralio.common.utility.TimeFormat;
import com.ralralio.common.utility.ViewAnimationUtils;

final class PreparedListener implements MediaPlayer.OnPreparedListener {
	final VideoPlayerView owner;

	PreparedListener(VideoPlayerView owner) {
		this.owner = owner;
	}

	@Override
	public final void onPrepared(MediaPlayer mp) {
		owner.loadingIndicator.setVisibility(View.GONE);
		if (owner.seekBar != null) {
			owner.seekBar.setEnabled(true);
			// unusedFlag holds the duration in ms; ProgressUpdater and SeekBarListener subtract
			// positions from it.
			owner.unusedFlag = mp.getDuration();
			owner.seekBar.setMax(owner.unusedFlag);
			// Shows the full length as buffered until BufferingListener updates it.
			owner.seekBar.setSecondaryProgress(owner.unusedFlag);
			// Shows the remaining time: a duration of 90000 with startPosition 30000 gives 60
			// seconds, and a negative start counts as 0.
			owner.timeLabel.setText(TimeFormat.formatSeconds(
					(owner.unusedFlag - Math.max(owner.startPosition, 0)) / 1000));
		}
		if (owner.startPosition > 0) {
			owner.mediaPlayer.seekTo(owner.startPosition);
		}
		if (owner.controlPanel != null) {
			ViewAnimationUtils.fadeTo(owner.controlPanel, 0.8f,
					200);
		}
		owner.playbackState = 3;
		owner.start();
	}
}
