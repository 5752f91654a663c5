/*
 * Loads a book cover bitmap asynchronously and hands it to a callback. HTML documents get a status
 * placeholder. Other formats use a cover PNG in the book folder at the wanted resolution; when
 * that file is missing, it is scaled from the full-size __cover.png and cached.
 */
package com.ralralio.common.document;

import com.ralralio.common.Ralralio;
import com.ralralio.common.library.BookItem;

import java.io.File;

public final class BookCoverPage {
  public enum Resolution {
    SMALL,
    MEDIUM,
    BIG
  }
  
  public static void loadCoverForItem(BookItem book, Resolution quality, CoverCallback callback) {
    loadCover(book.bundleId, book.location, book.format, quality, callback);
  }
  
  public static void loadCover(String bookId, File location, Document.Format format, Resolution quality, CoverCallback callback) {
    if(format == Document.Format.HTML) {
      // form documents show a status placeholder instead of a cover file
      Ralralio.executeTask(new PlaceholderCoverTask(quality, bookId, callback), new Void[0]);
    } else {
      // Example: SMALL reads __cover_small.png, MEDIUM reads __cover_medium.png and BIG reads
      // __cover.png.
      String name = "__cover";
      if(quality == Resolution.SMALL)
        name += "_small";
      else if(quality == Resolution.MEDIUM)
        name += "_medium";
      name += ".png";
      File coverFile = new File(location, name);
      if(coverFile.exists())
        Ralralio.executeTask(new DecodeCoverTask(callback, bookId), new File[]{coverFile});
      else {
        // For BIG this is the file already checked, so BIG either decodes directly or reports
        // null; only SMALL and MEDIUM reach the scaling task. When neither file exists, the
        // callback gets null at once on the calling thread.
        File cached = new File(location, "__cover.png");
        if(cached.exists())
          Ralralio.executeTask(new ScaleCoverTask(quality, callback, bookId), new File[]{cached, coverFile});
        else
          callback.onCoverLoaded(null);
      }
    }
  }
}
