/*
 * Touch listener that feeds every event to the scale gesture detector, keeps the gallery fully
 * opaque while a finger is down, and schedules auto-hiding once the gesture ends.
 */
package com.ralralio.common.viewer;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.ralralio.common.Ralralio;
import com.ralralio.common.utility.ViewAnimationUtils;

final class ViewTouchListener implements
		View.OnTouchListener {
	final BookViewer viewer; final ScaleGestureDetector detector;
	
	ViewTouchListener(final BookViewer viewer, final ScaleGestureDetector detector) {
		this.viewer = viewer;
		this.detector = detector;
	}
	
	@SuppressLint("ClickableViewAccessibility")
	@Override public final boolean onTouch(final View view, final MotionEvent event) {
		this.detector.onTouchEvent(event);
		// Masking drops the pointer index bits, so secondary pointer events match none of the
		// branches.
		final int action = event.getAction() & MotionEvent.ACTION_MASK;
		/**/ if (action == MotionEvent.ACTION_DOWN) {
			// keep the thumbnails fully visible while touching
			Ralralio.cancelOnMainThread(this.viewer.autoHideTask);
			ViewAnimationUtils.fadeTo(this.viewer.gallery, 1.0F, 0);
			this.viewer.galleryVisible = true;
		}
		else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
			this.viewer.scheduleHide();
		// Returning false leaves the event for the view's own handling.
		return false;
	}
}
