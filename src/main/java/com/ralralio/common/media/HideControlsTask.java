package com.ralralio.common.media;

import com.ralralio.common.utility.ViewAnimationUtils;

/**
 * Fades out the PDF view's close button.
 */
final class HideControlsTask implements Runnable {

	final PdfPlayerView owner;

	HideControlsTask(PdfPlayerView pdfPlayerView) {
		owner = pdfPlayerView;
	}

	@Override
	public final void run() {
		ViewAnimationUtils.fadeTo(owner.closeButton, 0f, 200);
	}
}
