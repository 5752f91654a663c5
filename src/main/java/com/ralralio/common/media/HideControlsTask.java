package com.ralralio.common.media;

import com.ralralio.common.utility.ViewAnimationUtils;

/**
 * Fades out a PDF or image view's close button.
 */
final class HideControlsTask implements Runnable {

	final MediaView owner;

	HideControlsTask(MediaView mediaView) {
		owner = mediaView;
	}

	@Override
	public final void run() {
		ViewAnimationUtils.fadeTo(owner.closeButton, 0f, 200);
	}
}
