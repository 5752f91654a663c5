/*
 * Abstract FrameLayout base for media players tied to a PlayableLink and an optional UriDecrypter.
 * Subclasses implement start and override the playback methods. By default a view reports that it
 * is not playing, reports position -1 and does nothing on pause. The setters only store listeners
 * and the UI profile callback in fields for subclasses to read.
 */
package com.ralralio.common.media;

import android.content.Context;
import android.graphics.RectF;
import android.view.View;
import android.widget.FrameLayout;

import com.ralralio.common.document.PlayableLink;

public abstract class MediaView extends FrameLayout {
 
 PlayableLink hotspot;
 UriDecrypter decrypter;
 
 CloseListener completionListener;
 SizeHintListener sizeHintListener;
 PlaybackHost uiProfileCallback;
 View closeButton;

 MediaView(Context context, PlayableLink hotspot, UriDecrypter decrypter) {
  super(context);
  this.hotspot = hotspot;
  this.decrypter = decrypter;
 }

 public abstract void start();
 
 public boolean isPlaying() {
  return false;
 }

 public void pause() {
  
 }

 public void release() {
  // Notifies the close listener and then clears it, so repeated releases report at most one close.
  if (completionListener != null) {
   completionListener.onClose(this);
   completionListener = null;
  }
 }
 
 public int getCurrentPosition() {
  return -1;
 }

 public UriDecrypter getDecrypter() {
  return decrypter;
 }

 public PlayableLink getHotspot() {
  return hotspot;
 }

 public void setDecrypter(UriDecrypter decrypter) {
  this.decrypter = decrypter;
 }
 
 public void setOnCompletionListener(CloseListener listener) {
  completionListener = listener;
 }
 
 public void setOnSingleTapListener(SingleTapListener listener) {
  
 }

 public void setOnSizeHintListener(SizeHintListener listener) {
  sizeHintListener = listener;
 }

 public void setUiProfileRequestCallback(PlaybackHost callback) {
  uiProfileCallback = callback;
 }
 
 /**
  * Treats the hotspot rect as fractions of source. For source (100,50)-(500,350) and a hotspot
  * rect of 0.25, 0.1, 0.75, 0.5, the result is (200,80)-(400,200).
  */
 public final RectF mapRect(RectF source) {
  RectF mapped = new RectF(hotspot.getRect());
  mapped.left   = (source.width()  * mapped.left  ) + source.left;
  mapped.right  = (source.width()  * mapped.right ) + source.left;
  mapped.top    = (source.height() * mapped.top   ) + source.top;
  mapped.bottom = (source.height() * mapped.bottom) + source.top;
  return mapped;
 }
}
