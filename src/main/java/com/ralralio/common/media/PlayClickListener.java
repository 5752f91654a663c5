package com.ralralio.common.media;

import android.view.View;

/**
 * Starts the video player view when the play control is clicked.
 */
final class PlayClickListener implements View.OnClickListener {

	final VideoPlayerView owner;

	PlayClickListener(VideoPlayerView owner) {
		this.owner = owner;
	}

	@Override
	public final void onClick(View v) {
		owner.start();
	}
}
