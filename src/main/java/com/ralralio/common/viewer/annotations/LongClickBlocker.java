/*
 * Long-click listener that always reports the event as consumed, so the view's default long-click
 * handling does not run.
 */
package com.ralralio.common.viewer.annotations;

import android.view.View;

final class LongClickBlocker implements View.OnLongClickListener {
  final TextAnnotView annotView;

  LongClickBlocker(TextAnnotView annotView) {
    this.annotView = annotView;
  }

  @Override
  public final boolean onLongClick(View v) {
    return true;
  }
}
