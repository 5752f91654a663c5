/*
 * SurfaceView that drives a native rendering context created from one or two pages. It forwards
 * surface lifecycle, view-matrix changes, style, bookmarks, highlights and hotspots to that
 * context. Native calls write the resulting matrix into viewMatrix, and its first four entries are
 * copied into pageViewRect after each change. Animated moves run as a MatrixAnimator kept in
 * pendingAnimation. Preview paths wait until the surface exists, and the context is destroyed in
 * finalize.
 */
package com.ralralio.pdfengine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.ralralio.common.Ralralio;

import org.apache.commons.lang3.ArrayUtils;

public class PDFSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
  static {
    System.loadLibrary("pdfengine");
  }
  
  public long contextHandle;
  /**
   * Output buffer of 9 floats filled by native calls; only entries 0 to 3 are read, as the page
   * rectangle.
   */
  public float[] viewMatrix;
  public RectF pageViewRect;
  /**
   * Holds the running animator. It is cleared when the animation ends or is cancelled.
   */
  public Runnable pendingAnimation;
  /**
   * Bookmark colour of the last bitmap load requested; null until the first applyStyle.
   */
  Integer currentStyle;
  String previewPathA;
  String previewPathB;
 
  public PDFSurfaceView(Context context, PDFPage pdfPage, boolean isTwoPageView, float scale) {
    super(context);
    this.pageViewRect = new RectF();
    this.viewMatrix = new float[9];
    getHolder().addCallback(this);
    PDFDocument pdfDocument = pdfPage.getDocument();
    // If the page's document has already been collected, contextHandle stays 0.
    if (pdfDocument != null)
      this.contextHandle = createContext(pdfDocument.nativeHandle, isTwoPageView ? 2 : 0, pdfPage.nativePtr, 0L, scale);
  }

  public PDFSurfaceView(Context context, PDFPage pdfPage1, PDFPage pdfPage2, float scale) {
    super(context);
    this.pageViewRect = new RectF();
    this.viewMatrix = new float[9];
    getHolder().addCallback(this);
    // The document comes from pdfPage1 when present, otherwise from pdfPage2. A missing page is
    // sent as pointer 0 in mode 1.
    PDFDocument pdfDocument = (pdfPage1 != null ? pdfPage1 : pdfPage2).getDocument();
    if (pdfDocument != null)
      this.contextHandle = createContext(pdfDocument.nativeHandle, 1, pdfPage1 != null ? pdfPage1.nativePtr : 0L, pdfPage2 != null ? pdfPage2.nativePtr : 0L, scale);
  }

  private static native boolean adjustViewMatrix(long contextHandle, float[] outMatrix);

  private static native long createContext(long docHandle, int mode, long firstPagePtr,
      long secondPagePtr, float scale);

  private static native void destroyContext(long contextHandle);


  public static native void getDoubleTapMatrix(long contextHandle, float x, float y,
      float[] startMatrix, float[] endMatrix);

  private static native float getZoomLevel(long contextHandle);

  public static native boolean handleScale(long contextHandle, float focusX, float focusY, float scaleFactor,
      float spanX, float spanY, float[] outMatrix);

  public static native boolean handleScroll(long contextHandle, float dx, float dy,
      float[] outMatrix);

  private static native void onSurfaceChanged(long contextHandle, int width, int height,
      float[] outMatrix);

  private static native void onSurfaceCreated(long contextHandle, Surface surface);

  private static native void onSurfaceDestroyed(long contextHandle);

  static native void refreshPageBitmaps(long contextHandle);


  private static native void setActiveHighlight(long contextHandle, int index);

  private static native void setActiveHotspot(long contextHandle, int index);

  static native void setBookmarkBitmaps(long contextHandle, Bitmap leftBitmap, Bitmap rightBitmap);

  private static native void setBookmarkState(long contextHandle, boolean leftBookmarked, boolean rightBookmarked);

  private static native void setGraphicAnnots(long contextHandle, byte[] firstAnnots,
      byte[] secondAnnots);

  private static native void setHighlights(long contextHandle, float[] rectCoords);

  private static native void setHotspots(long contextHandle, int firstCount, int secondCount,
      float[] rectCoords);

  static native boolean setViewMatrix(long contextHandle, float[] matrix, float[] outMatrix);

  private static native void setStyle(long contextHandle, int bookmarkColor, int backgroundColor, int highlightColor,
      int hotspotColor);
  
  private static native void setPreviewImagePaths(long contextHandle, String pathA, String pathB);

  public static native void setVisiblePage(long contextHandle, boolean visible);

  public static native void setHotspotDisplay(long contextHandle, int mode);

  public static native void setHotspotOverlay(long contextHandle, int index, Bitmap overlay, int x, int y);

  public final void applyStyle(int bookmarkColor, int backgroundColor, int highlightColor, int hotspotColor) {
    // The style is pushed to native code on every call, even when no bitmap reload follows.
    setStyle(this.contextHandle, bookmarkColor, backgroundColor, highlightColor, hotspotColor);
    // Bitmaps are reloaded only when the bookmark colour differs from the last one loaded for this
    // view.
    if ((currentStyle == null) || (currentStyle.intValue() != bookmarkColor)) {
      currentStyle = Integer.valueOf(bookmarkColor);
      // The loader runs off the main thread, so new bookmark bitmaps reach the context some time
      // after this returns.
      Ralralio.executeTask(new BookmarkBitmapLoader(this, bookmarkColor), new Void[0]);
    }
  }

  /**
   * Paths are only stored here; surfaceCreated sends them to native code.
   */
  public final void setPreviewPaths(String pathA, String pathB) {
    this.previewPathA = pathA;
    this.previewPathB = pathB;
  }

  public final void updateBookmarkState(boolean leftBookmarked, boolean rightBookmarked) {
    setBookmarkState(this.contextHandle, leftBookmarked, rightBookmarked);
  }

  public final void updateGraphicAnnots(byte[] firstAnnots, byte[] secondAnnots) {
    setGraphicAnnots(this.contextHandle, firstAnnots, secondAnnots);
  }

  public final void updateHotspots(RectF[] firstRects, RectF[] secondRects) {
    // First-page rects come first and second-page rects after them. The two counts passed below
    // tell native code where the split lies.
    RectF[] allRects = (RectF[]) ArrayUtils.addAll(firstRects, secondRects);
    // With 2 first and 1 second rect, the array holds 12 floats and the second page's rect sits at
    // indices 8 to 11.
    float[] rectCoords = new float[4 * allRects.length];
    for (int i = 0; i < allRects.length; i++) {
      rectCoords[(i * 4 + 0)] = allRects[i].left;
      rectCoords[(i * 4 + 1)] = allRects[i].top;
      rectCoords[(i * 4 + 2)] = allRects[i].right;
      rectCoords[(i * 4 + 3)] = allRects[i].bottom;
    }
    setHotspots(this.contextHandle, firstRects.length, secondRects.length, rectCoords);
  }

  /**
   * Called by MatrixAnimator when an animation finishes; it does nothing unless overridden.
   */
  public void onReady() {}

  public final void cancelAnimation() {
    if (this.pendingAnimation != null) {
      // Cancelling mid-way leaves the view at the last interpolated frame.
      Ralralio.cancelOnMainThread(this.pendingAnimation);
      this.pendingAnimation = null;
    }
  }

  public final boolean adjustViewport() {
    // The animation is cancelled first so a later frame cannot overwrite the adjusted matrix.
    cancelAnimation();
    boolean adjusted = adjustViewMatrix(this.contextHandle, this.viewMatrix);
    if (adjusted)
      this.pageViewRect.set(this.viewMatrix[0], this.viewMatrix[1], this.viewMatrix[2],
          this.viewMatrix[3]);
    // Page bitmaps are refreshed even when no adjustment was made.
    refreshPageBitmaps(this.contextHandle);
    return adjusted;
  }

  protected void finalize() throws Throwable {
    try {
      destroyContext(this.contextHandle);
      this.contextHandle = 0L;
    } finally {
      super.finalize();
    }
  }

  public float getCurrentZoomLevel() {
    return getZoomLevel(this.contextHandle);
  }

  public RectF getPageViewRect() {
    return this.pageViewRect;
  }

  public void setActiveHighlight(int index) {
    setActiveHighlight(this.contextHandle, index);
  }

  public void setActiveHotspot(int index) {
    setActiveHotspot(this.contextHandle, index);
  }

  public void setHighlights(RectF[] rects) {
    // Each rect becomes four floats in left, top, right, bottom order, as in updateHotspots.
    float[] rectCoords = new float[4 * rects.length];
    for (int i = 0; i < rects.length; i++) {
      rectCoords[(i * 4 + 0)] = rects[i].left;
      rectCoords[(i * 4 + 1)] = rects[i].top;
      rectCoords[(i * 4 + 2)] = rects[i].right;
      rectCoords[(i * 4 + 3)] = rects[i].bottom;
    }
    setHighlights(this.contextHandle, rectCoords);
  }

  public void surfaceChanged(SurfaceHolder holder, int format, int width,
      int height) {
    // Native code writes the new matrix for the given size, and pageViewRect follows its first
    // four entries.
    onSurfaceChanged(this.contextHandle, width, height, this.viewMatrix);
    this.pageViewRect.set(this.viewMatrix[0], this.viewMatrix[1], this.viewMatrix[2],
        this.viewMatrix[3]);
  }

  public void surfaceCreated(SurfaceHolder holder) {
    onSurfaceCreated(this.contextHandle, holder.getSurface());
    // Stored preview paths are sent once the surface exists, then cleared so a recreated surface
    // does not resend them.
    if ((previewPathA != null) || (previewPathB != null)) {
      setPreviewImagePaths(this.contextHandle, previewPathA, previewPathB);
      previewPathA = null;
      previewPathB = null;
    }
  }

  public void surfaceDestroyed(SurfaceHolder holder) {
    onSurfaceDestroyed(this.contextHandle);
  }
}
