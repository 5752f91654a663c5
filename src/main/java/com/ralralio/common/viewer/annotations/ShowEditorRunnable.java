/*
 * Brings the annotation view to the front, updates which text view shows and refits it to the
 * visible area. It then cancels any fade on the editor when showing, or on the viewer otherwise,
 * and fades the whole view to full opacity.
 */
package com.ralralio.common.viewer.annotations;

import android.widget.TextView;

import com.ralralio.common.utility.ViewAnimationUtils;

final class ShowEditorRunnable implements Runnable {
  final TextView editor;
  final boolean show;
  final TextView viewer;
  final TextAnnotView annotView;

  ShowEditorRunnable(TextAnnotView annotView, boolean show, TextView editor, TextView viewer) {
    this.annotView = annotView;
    this.show = show;
    this.editor = editor;
    this.viewer = viewer;
  }

  @Override
  public final void run() {
    annotView.bringToFront();
    annotView.updateTextVisibility();
    annotView.fitToVisibleRect();

    ViewAnimationUtils.cancelFade(show ? editor : viewer);
    ViewAnimationUtils.fadeTo(annotView, 1.0f);
  }
}
