/*
 * Deferred task that reapplies the view's current pageBounds through applyBounds.
 */
package com.ralralio.common.viewer.annotations;

final class ApplyBoundsRunnable implements Runnable {
  final TextAnnotView annotView;

  ApplyBoundsRunnable(TextAnnotView annotView) {
    this.annotView = annotView;
  }

  @Override
  public final void run() {
    annotView.applyBounds(annotView.pageBounds);
  }
}
