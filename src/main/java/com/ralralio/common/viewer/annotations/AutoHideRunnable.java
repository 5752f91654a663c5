/*
 * Delayed check that sets edit mode to the negation of annotation.visible, but only when more than
 * a second has passed since lastClickTime.
 */
package com.ralralio.common.viewer.annotations;

import android.os.SystemClock;

final class AutoHideRunnable implements Runnable {
  final TextAnnotView annotView;

  AutoHideRunnable(TextAnnotView annotView) {
    this.annotView = annotView;
  }

  @Override
  public final void run() {
    if (SystemClock.uptimeMillis() - annotView.lastClickTime > 1000L) {
      annotView.setEditMode(!annotView.annotation.visible);
    }
  }
}
