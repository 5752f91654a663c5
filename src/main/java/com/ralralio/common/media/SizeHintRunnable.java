/*
 * Runnable that sends a 600 dp square size hint, in pixels, to the GenericPlayerView's listener;
 * density 2.0 gives 1200x1200.
 */
package com.ralralio.common.media;

final class SizeHintRunnable implements Runnable {

 final GenericPlayerView container;

 SizeHintRunnable(GenericPlayerView webPlayerView) {
  container = webPlayerView;
 }

 @Override
 public final void run() {
  float webviewDensity = container.getResources().getDisplayMetrics().density;
  container.sizeHintListener.onSizeHint(Math.round(600.0f * webviewDensity), Math.round(600.0f * webviewDensity));
 }
}
