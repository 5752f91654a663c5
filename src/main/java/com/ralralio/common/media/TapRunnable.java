/*
 * Main-thread task that delivers one tap's x and y to the tap listener of the bridge's
 * GenericPlayerView.
 */
package com.ralralio.common.media;

final class TapRunnable implements Runnable {
 
 final TapBridge bridge;
 
 final int tapX;
 final int tapY;
 
 TapRunnable(TapBridge tapBridge, int x, int y) {
  bridge = tapBridge;
  tapX = x;
  tapY = y;
 }

 @Override
 public final void run() {
  bridge.container.tapListener.onSingleTap(tapX, tapY);
 }
}
