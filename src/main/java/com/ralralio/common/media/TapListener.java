package com.ralralio.common.media;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.ralralio.common.Ralralio;
import com.ralralio.common.utility.ViewAnimationUtils;

/**
 * Toggles the PDF player's close button on single taps. A hidden button fades in and is scheduled
 * to hide after 3 seconds; a visible one has its pending hide cancelled and is hidden at once.
 */
final class TapListener extends GestureDetector.SimpleOnGestureListener {

	final PdfPlayerView owner;

	TapListener(PdfPlayerView owner) {
		this.owner = owner;
	}

	@Override
	public final boolean onSingleTapConfirmed(MotionEvent e) {
		if (ViewAnimationUtils.isHidden(owner.closeButton)) {
			ViewAnimationUtils.fadeTo(owner.closeButton, 1f, 200);
			Ralralio.postOnMainDelayed(owner.hideControlsTask, 3000);
		} else {
			Ralralio.cancelOnMainThread(owner.hideControlsTask);
			owner.hideControlsTask.run();
		}
		return true;
	}
}
