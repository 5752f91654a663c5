/*
 * Wraps a native document handle loaded from a file path with the app's assets. The constructor
 * throws IOException when loading yields a zero handle. It tries to unlock when a password is
 * given or the document reports itself locked. Pages are opened into PDFPage objects supplied by
 * the caller, which receive the native page pointer and a weak reference back. close and finalize
 * free the handle.
 */
package com.ralralio.pdfengine;

import android.content.res.AssetManager;
import android.util.Log;

import com.ralralio.common.Ralralio;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

import org.apache.commons.lang3.StringUtils;

public class PDFDocument {
  static {
    System.loadLibrary("pdfengine");
  }

  public long nativeHandle;
  public File file;
  public int flags;

  public PDFDocument(int flags, File file, String password) throws IOException {
    this.flags = flags;
    this.file = file;
    this.nativeHandle = loadPDF(this.file.getAbsolutePath(), Ralralio.getInstance().getAssets());
    if (this.nativeHandle == 0L)
      throw new IOException("Could not load " + file.toString());
    // With no password but a locked document, an empty string is tried. A failed unlock is only
    // logged, and construction still succeeds.
    if ((password != null) || (isLocked(this.nativeHandle))) {
      boolean unlocked = unlock(this.nativeHandle, StringUtils.defaultString(password));
      if (!unlocked) {
        Log.e("Ralralio", "Unable to unlock PDF, incorrect password");
      }
    }
  }

  private static native Object getCatalog(long docHandle);

  private static native long getPDFPage(long docHandle, int pageIndex);

  private static native int getPageIndex(long docHandle, long pageObjectHandle);

  private static native boolean isLocked(long docHandle);

  private static native long loadPDF(String path, AssetManager assets);

  private static native boolean unlock(long docHandle, String password);

  public static native void buildOutlineMap(long docHandle);

  public static native Object getInfo(long docHandle);

  public static native String getPageOutline(long docHandle, int pageIndex);

  public final int indexOfPageObject(PDFObject pageObject) {
    int index = -1;
    // Only a dictionary object (type 6) carries a page handle; any other type returns -1.
    if (pageObject.type == 6)
      index = getPageIndex(this.nativeHandle, ((Long)pageObject.value).longValue());
    return index;
  }

  public final PDFObject loadCatalog() {
    return new PDFObject(getCatalog(this.nativeHandle));
  }

  /**
   * When the native side returns 0, the page is left untouched and false is returned.
   */
  public final boolean openPage(int pageIndex, PDFPage page) {
    long pagePtr = getPDFPage(this.nativeHandle, pageIndex);
    boolean opened;
    if (pagePtr != 0L) {
      opened = true;
      // The weak reference keeps the page from holding the document reachable, so getDocument can
      // later return null.
      page.documentRef = new WeakReference(this);
      page.nativePtr = pagePtr;
    }
    else {
      opened = false;
    }
    return opened;
  }

  public final void close() {
    if (this.nativeHandle != 0L) {
      unloadPDF(this.nativeHandle);
      // Zeroing the handle stops finalize from unloading it a second time.
      this.nativeHandle = 0L;
    }
  }

  protected void finalize() throws Throwable {
    try {
      if (this.nativeHandle != 0L)
        unloadPDF(this.nativeHandle);
    }
    finally {
      super.finalize();
    }
  }

  public static native int[] searchArticle(long docHandle, String query);

  public static native int pageCount(long docHandle);

  public static native void initArticleSearch(long docHandle);

  private static native void unloadPDF(long docHandle);
}
