/*
 * Task that hides the video controls, but only if the owner is still in playbackState 4 when it
 * runs. It then marks the controls hidden, fades the control panel and close button to transparent
 * over 200 ms, and calls setPlaying(true) on the UI profile callback.
 */
package com.ralralio.common.media;

import com.ralralio.common.utility.ViewAnimationUtils;

final class ControlsFadeTask implements Runnable {
	final VideoPlayerView owner;

	ControlsFadeTask(VideoPlayerView owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// In any other state the task does nothing, so the controls stay visible.
		if (owner.playbackState == 4) {
			owner.controlsHidden = true;
			if (owner.controlPanel != null) {
				ViewAnimationUtils.fadeTo(owner.controlPanel, 0f, 200);
			}
			if (owner.closeButton != null) {
				ViewAnimationUtils.fadeTo(owner.closeButton, 0f, 200);
			}
			if (owner.uiProfileCallback != null) {
				owner.uiProfileCallback.setPlaying(true);
			}
		}
	}
}
