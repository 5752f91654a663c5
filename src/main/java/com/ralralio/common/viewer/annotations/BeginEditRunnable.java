package com.ralralio.common.viewer.annotations;

import android.widget.TextView;

import com.ralralio.common.utility.ViewAnimationUtils;

/**
 * Finishes starting an edit on the main thread: brings the note to the front, refits it, fades it
 * to full opacity, then focuses the title or the body field and shows the keyboard for it.
 */
final class BeginEditRunnable implements Runnable {
  final TextAnnotView annotView;
  final boolean editTitle;
  final TextView titleView;
  final TextView bodyView;

  BeginEditRunnable(TextAnnotView annotView, boolean editTitle, TextView titleView, TextView bodyView) {
    this.annotView = annotView;
    this.editTitle = editTitle;
    this.titleView = titleView;
    this.bodyView = bodyView;
  }

  @Override
  public final void run() {
    annotView.bringToFront();
    annotView.updateTextVisibility();
    // Reads the visible window area now, as the first layout pass of the edit may not have run.
    annotView.layoutListener.onGlobalLayout();
    annotView.fitToVisibleRect();
    ViewAnimationUtils.fadeTo(annotView, 1.0f);

    ViewAnimationUtils.focusView(editTitle ? titleView : bodyView);
  }
}
