/*
 * Builds tinted left and right page-curl bitmaps on a background thread and hands them to the
 * native context of a PDFSurfaceView. doInBackground calls loadBookmarkBitmaps. For each side,
 * that method decodes a mask, recolours the mask's transparent pixels with the style colour, and
 * overlays the curl image on the result. onPostExecute passes both bitmaps to setBookmarkBitmaps
 * and then recycles the Java bitmaps.
 */
package com.ralralio.pdfengine;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.ralralio.common.DrawableIds;
import com.ralralio.common.Ralralio;
import com.ralralio.common.utility.BitmapUtils;

final class BookmarkBitmapLoader extends AsyncTask<Void, Void, Bitmap[]> {
  final int style;
  final PDFSurfaceView surfaceView;

  BookmarkBitmapLoader(PDFSurfaceView pdfSurfaceView, int style) {
    this.surfaceView = pdfSurfaceView;
    this.style = style;
  }

  private Bitmap[] loadBookmarkBitmaps() {
    // Slot 0 holds the left curl and slot 1 the right one.
    Bitmap[] bitmaps = new Bitmap[2];
    Resources resources = Ralralio.getInstance().getResources();
    // a failed decode leaves its slot null
    try {
      Bitmap leftMask = BitmapFactory.decodeResource(resources, DrawableIds.page_curl_left_full_mask);
      Bitmap leftRecolored = BitmapUtils.recolorTransparentPixels(leftMask, this.style);
      Bitmap leftCurl = BitmapFactory.decodeResource(resources, DrawableIds.page_curl_left_full);
      bitmaps[0] = BitmapUtils.overlay(leftRecolored, leftCurl);
    }
    catch (Throwable ignored) { } 
    // Each side has its own try, so a failure on the left curl still lets the right curl be built.
    try {
      Bitmap rightMask = BitmapFactory.decodeResource(resources, DrawableIds.page_curl_right_full_mask);
      Bitmap rightRecolored = BitmapUtils.recolorTransparentPixels(rightMask, this.style);
      Bitmap rightCurl = BitmapFactory.decodeResource(resources, DrawableIds.page_curl_right_full);
      bitmaps[1] = BitmapUtils.overlay(rightRecolored, rightCurl);
    }
    catch (Throwable ignored) { }
    return bitmaps;
  }

  protected final Bitmap[] doInBackground(Void[] params) {
    return loadBookmarkBitmaps();
  }

  protected final void onPostExecute(Bitmap[] bitmaps) {
    // A side that failed arrives here as null and is passed on as null.
    PDFSurfaceView.setBookmarkBitmaps(this.surfaceView.contextHandle, bitmaps[0], bitmaps[1]);
    // Recycling happens only after the native call has returned.
    if (bitmaps[0] != null)
      bitmaps[0].recycle();
    if (bitmaps[1] != null)
      bitmaps[1].recycle();
  }
}
