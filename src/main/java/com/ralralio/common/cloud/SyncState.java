/*
 * Holds per-book bookkeeping for one sync run. It keeps timestamps and byte counts, accumulated
 * flags and error text, and a lazily built map from page or chapter file names to page indexes.
 */
package com.ralralio.common.cloud;

import com.ralralio.common.document.Document;
import com.ralralio.common.document.epub.ChapterPages;
import com.ralralio.common.document.epub.EpubDocument;
import com.ralralio.common.store.api.StoreService;

import java.util.HashMap;
import java.util.Map;

final class SyncState {
  String bookId;
  String bookTitle;
  long lastSyncedTime;
  long timeOffset;
  long localTimestamp;
  long serverTimestamp;
  String flags = "";
  String errorMessage = null;
  Map pageIndexMap;
  long localBytes;
  long serverBytes;

  /**
   * Non-negative offsets are relative to timeOffset, while negative ones give an absolute value.
   * Example: with timeOffset 5000, offset 200 gives 5200 and offset -300 gives 300.
   */
  public final long resolveOffset(long offset) {
    return(offset >= 0) ? timeOffset + offset : -offset;
  }
  
  /**
   * The map is built only once per state, so later calls keep the first map even for another
   * document. Formats other than IBK and EPUB get an empty map.
   */
  public final void buildPageIndex(Document doc) {
    if(pageIndexMap == null) {
      pageIndexMap = new HashMap();
      if(doc.getFormat() == Document.Format.IBK) {
        int pageCount = doc.getPageCount();
        for(int i = 0; i < pageCount; ++i)
          pageIndexMap.put(doc.getPageName(i), Integer.valueOf(i));
      } else if(doc.getFormat() == Document.Format.EPUB) {
        ChapterPages[] chapters = ((EpubDocument)doc).spineItems;
        for(int i = 0; i < chapters.length; ++i)
          pageIndexMap.put(chapters[i].fileName, Integer.valueOf(i));
      }
    }
  }
  
  /**
   * Keeps a space-separated list. A reason found anywhere in the text, even inside a longer
   * reason, is not added again. Example: "a", then "b", then "a" gives "a b".
   */
  public final void addFlag(String reason) {
    if(flags.isEmpty())
      flags = reason;
    else if(flags.indexOf(reason) < 0)
      flags += " " + reason;
  }
  
  public final void recordError(Throwable error) {
    String message = StoreService.toRemoteError("BookSync", error).message;
    // Messages are joined with "; " while the text is under 256 characters, so the last message
    // added can push it past that length.
    if(errorMessage == null)
      errorMessage = message;
    else if(errorMessage.length() < 256)
      errorMessage += "; " + message;
  }
}
