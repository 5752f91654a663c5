/*
 * Makes the annotation blink by redrawing it every 500 ms. Each run increments blinkCount and
 * reposts the view's delayedTask while the count is below 4, so the runs at counts 1, 2 and 3
 * repost. The fourth run resets the count to 0 and clears delayedTask.
 */
package com.ralralio.common.viewer.annotations;

import com.ralralio.common.Ralralio;

final class FlashRunnable implements Runnable {
  final TextAnnotView annotView;

  FlashRunnable(TextAnnotView annotView) {
    this.annotView = annotView;
  }

  @Override
  public final void run() {
    if (++annotView.blinkCount < 4) {
      Ralralio.postOnMainDelayed(annotView.delayedTask, 500L);
    } else {
      annotView.blinkCount = 0;
      annotView.delayedTask = null;
    }

    annotView.invalidate();
  }
}
