/*
 * Fades an image player's close button to fully transparent over 200 ms when run.
 */
package com.ralralio.common.media;

import com.ralralio.common.utility.ViewAnimationUtils;

final class HideImageControlsTask implements Runnable {
	final ImagePlayerView owner;

	HideImageControlsTask(ImagePlayerView owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		ViewAnimationUtils.fadeTo(owner.closeButton, 0f, 200);
	}
}
