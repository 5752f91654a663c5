/*
 * Parcelable PlayableLink built from a plain URL string. Its playback options are fixed: centered,
 * with controls, no close button, no autoplay, zero flags, and no rect or size.
 */
package com.ralralio.common.media;

import android.graphics.RectF;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.Gravity;

import com.ralralio.common.document.Hyperlink;
import com.ralralio.common.document.PlayableLink;

@SuppressWarnings("rawtypes")
public class ExternalPlayableUrl implements PlayableLink {

 String url;
 
 /**
  * Parcelable requires this static CREATOR so the link can be read back from an Intent extra, as
  * PlayerActivity does.
  */
 public static final Parcelable.Creator CREATOR = new ExternalPlayableUrlCreator();

 /**
  * Reads exactly what writeToParcel writes, a single string, so the two must change together.
  */
 ExternalPlayableUrl(Parcel in) {
  url = in.readString();
 }

 public ExternalPlayableUrl(String url) {
  this.url = url;
 }

 @Override
 public int describeContents() {
  return 0;
 }

 @Override
 public void writeToParcel(Parcel dest, int flags) {
  dest.writeString(url);
 }

 @Override
 public final Uri getUri() {
  return Uri.parse(url);
 }
 
 @Override
 public final RectF getRect() {
  return null;
 }

 @Override
 public final int getGravity() {
  return Gravity.CENTER;
 }

 @Override
 public final boolean hasControls() {
  return true;
 }

 @Override
 public final boolean hasCloseButton() {
  return false;
 }

 @Override
 public final boolean isAutoPlay() {
  return false;
 }

 @Override
 public final int getFlags() {
  return 0;
 }

 /**
  * PlayerActivity treats a zero width or height as an unknown video size.
  */
 @Override
 public final int getWidth() {
  return 0;
 }

 @Override
 public final int getHeight() {
  return 0;
 }

 @Override
 public final Hyperlink.Type getLinkType() {
  return Hyperlink.Type.EXTERNAL;
 }
}
