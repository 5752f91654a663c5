/*
 * Holds a native page pointer that PDFDocument.openPage sets, and renders the page into a new
 * ARGB_8888 bitmap at a requested size. The crop box is fetched from native code once and cached.
 * The pointer is released in finalize.
 */
package com.ralralio.pdfengine;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;

import com.ralralio.common.Ralralio;

import java.lang.ref.WeakReference;

public class PDFPage {
  static {
    System.loadLibrary("pdfengine");
  }
  
  public long nativePtr; // Maintained by PDFDocument
  WeakReference documentRef; // Maintained by PDFDocument
  float[] cropBox = null;

  private static native void drawPage(long pagePtr, int mode, AssetManager assets, Bitmap bitmap);

  private static native void getPageCropBox(long pagePtr, float[] box);

  private static native void releasePage(long pagePtr);

  public static native Object getPageDict(long pagePtr);

  public static native int searchText(long pagePtr, String query, int startIndex, Object[] results);

  public final Bitmap render(int width, int height) {
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    // Opaque white is drawn under the page content.
    bitmap.eraseColor(Color.WHITE);
    PDFPage.drawPage(this.nativePtr, 0, Ralralio.getInstance().getAssets(), bitmap);
    return bitmap;
  }

  public final float[] getCropBox() {
    // After the first call the same array is returned each time, so changing it changes the cache.
    if (this.cropBox == null) {
      float[] box = new float[4];
      getPageCropBox(this.nativePtr, box);
      this.cropBox = box;
    }
    return this.cropBox;
  }

  public final RectF getCropRect() { 
    float[] cropBox = getCropBox();
    // A box of {10, 20, 110, 220} gives RectF(0, 0, 100, 200): only the size is kept, with the
    // origin moved to zero.
    return new RectF(0.0F, 0.0F, cropBox[2] - cropBox[0], cropBox[3] - cropBox[1]);
  }

  public final PDFDocument getDocument() {
    // Returns null once the document has been collected.
    return (PDFDocument)this.documentRef.get();
  }

  protected void finalize() throws Throwable {
    try {
      if (this.nativePtr != 0L) {
        releasePage(this.nativePtr);
      }
    } finally {
      super.finalize();
    }
  }
}
