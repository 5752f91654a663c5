/*
 * Watches global layout while the annotation is being edited, to track the soft keyboard. It
 * measures the window's visible frame into the view's shared visibleRect and moves its top down by
 * the support action bar height. The keyboard counts as shown when the root view is more than 200
 * px taller than that rect. Only a change of state is stored in keyboardVisible, and only then is
 * a refit posted.
 */
package com.ralralio.common.viewer.annotations;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewTreeObserver;

import com.ralralio.common.Ralralio;

final class KeyboardVisibilityListener implements ViewTreeObserver.OnGlobalLayoutListener {
  final TextAnnotView annotView;

  KeyboardVisibilityListener(TextAnnotView annotView) {
    this.annotView = annotView;
  }

  @Override
  public final void onGlobalLayout() {
    if (annotView.editing) {
      Context context = annotView.getContext();
      int statusBarHeight = 0;

      if (context instanceof AppCompatActivity) {
        statusBarHeight = ((AppCompatActivity) context).getSupportActionBar().getHeight();
      }

      annotView.getRootView().getWindowVisibleDisplayFrame(annotView.visibleRect);
      Rect visibleRect = annotView.visibleRect;
      visibleRect.top += statusBarHeight;

      // For example, a 1920 px root with an 1100 px visible rect differs by 820, which means
      // visible.
      boolean visible = annotView.getRootView().getHeight() - annotView.visibleRect.height() > 200;

      if (annotView.keyboardVisible != visible) {
        annotView.keyboardVisible = visible;
        Ralralio.postOnMainThread(new LayoutChangeRunnable(this));
      }
    }
  }
}
