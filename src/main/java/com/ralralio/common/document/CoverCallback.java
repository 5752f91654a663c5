/*
 * Receives a loaded cover bitmap, or null when no cover could be produced.
 */
package com.ralralio.common.document;

import android.graphics.Bitmap;

public interface CoverCallback {
  void onCoverLoaded(Bitmap cover);
}
