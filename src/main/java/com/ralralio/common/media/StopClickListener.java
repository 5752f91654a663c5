package com.ralralio.common.media;

import android.view.View;

/**
 * Releases the video player view when the stop control is clicked.
 */
final class StopClickListener implements View.OnClickListener {

	final VideoPlayerView owner;

	StopClickListener(VideoPlayerView owner) {
		this.owner = owner;
	}

	@Override
	public final void onClick(View v) {
		owner.release();
	}
}
