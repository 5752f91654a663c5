/*
 * Pauses the video player view when the pause control is clicked.
 */
package com.ralralio.common.media;

import android.view.View;

final class PauseClickListener implements View.OnClickListener {

	final VideoPlayerView owner;

	PauseClickListener(VideoPlayerView owner) {
		this.owner = owner;
	}

	@Override
	public final void onClick(View v) {
		owner.pause();
	}
}
