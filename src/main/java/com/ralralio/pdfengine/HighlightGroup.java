/*
 * Plain data holder that pairs a name with an array of rectangles.
 */
package com.ralralio.pdfengine;

import android.graphics.RectF;

public final class HighlightGroup {
  public String name;
  public RectF[] rects;
}
