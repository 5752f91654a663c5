package com.ralralio.common.media;

import android.media.MediaPlayer;
import android.view.View;

/**
 * Reacts to MediaPlayer info events: it shows or hides the loading indicator as buffering starts
 * and ends, and disables the seek bar for streams that cannot be seeked.
 */
final class InfoListener implements MediaPlayer.OnInfoListener {

	final VideoPlayerView owner;

	InfoListener(VideoPlayerView owner) {
		this.owner = owner;
	}

	@Override
	public final boolean onInfo(MediaPlayer mp, int what, int extra) {
		switch (what) {
			case MediaPlayer.MEDIA_INFO_BUFFERING_START:
				owner.loadingIndicator.setVisibility(View.VISIBLE);
				break;
			case MediaPlayer.MEDIA_INFO_BUFFERING_END:
				owner.loadingIndicator.setVisibility(View.GONE);
				break;
			case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
				if (owner.seekBar != null) {
					owner.seekBar.setEnabled(false);
				}
				break;
		}

		// Returns true for every event, including ones this switch ignores.
		return true;
	}
}
