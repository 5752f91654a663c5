/*
 * Releasable that releases its GenericPlayerView when onRelease is called.
 */
package com.ralralio.common.media;

final class ReleaseCallback implements Releasable {

 final GenericPlayerView container;

 ReleaseCallback(GenericPlayerView webPlayerView) {
  container = webPlayerView;
 }

 @Override
 public final void onRelease() {
  container.release();
 }
}
