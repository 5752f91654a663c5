/*
 * Posted by KeyboardVisibilityListener on a keyboard change, so the view refits to visibleRect
 * after the current layout pass.
 */
package com.ralralio.common.viewer.annotations;

final class LayoutChangeRunnable implements Runnable {
  final KeyboardVisibilityListener listener;

  LayoutChangeRunnable(KeyboardVisibilityListener listener) {
    this.listener = listener;
  }

  @Override
  public final void run() {
    listener.annotView.fitToVisibleRect();
  }
}
