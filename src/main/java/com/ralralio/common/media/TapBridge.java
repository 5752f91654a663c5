/*
 * Script-callable bridge that forwards single taps from a web page to the GenericPlayerView's tap
 * listener.
 */
package com.ralralio.common.media;

import android.webkit.JavascriptInterface;

import com.ralralio.common.Ralralio;
import com.ralralio.common.utility.NonObfuscateable;

final class TapBridge implements NonObfuscateable {

 final GenericPlayerView container;

 TapBridge(GenericPlayerView webPlayerView) {
  container = webPlayerView;
 }

 @JavascriptInterface
 public final void singletap(int x, int y) {
  if (container.tapListener != null) {
   // JavascriptInterface calls arrive on a WebView background thread, so the listener is run on
   // the main thread.
   Ralralio.postOnMainThread(new TapRunnable(this, x, y));
  }
 }
}
