/*
 * Abstract view of an open book shared by all formats: identity and metadata, page names and
 * titles, links, bookmarks, outline, renderer, search and preferences. Subclasses supply the
 * abstract getters, and the final helpers here combine them. A hyperlink is mapped to a page index
 * through indexOfLink and then to that page's name or title. Flag bits are tested against
 * getFlags.
 */
package com.ralralio.common.document;

import android.content.SharedPreferences;

import com.ralralio.common.viewer.pageview.PageFactory;
import com.ralralio.common.viewer.search.SearchController;

import java.io.File;
import java.util.Date;
import java.util.Map;

public abstract class Document {
  /**
   * The format picks the page index source in sync state: page names for IBK, spine chapter files
   * for EPUB. HTML documents get placeholder covers.
   */
  public enum Format {
    UNKNOWN,
    IBK,
    EPUB,
    HTML
  }
  
  public abstract BookIdentity getIdentity();
  public abstract Map getMetadata();
  public abstract Format getFormat();
  public abstract File getDirectory();
  public abstract String getVersion();
  public abstract String getBundleId();
  public abstract String getPublishingDate();
  public abstract String getPublisher();
  public abstract int getFlags();
  public abstract int getRevision();
  public abstract Date getExpirationDate();
  public abstract Date getReminderDate();
  public abstract String getTitle();
  public abstract String getAuthor();
  public abstract boolean isReadOnly();
  public abstract boolean isInstalled();
  public abstract int getPageCount();
  public abstract String[] getSourcePaths();
  public abstract String getPageName(int index);
  public abstract String getPageTitle(int index);
  public abstract int getBackgroundColor();
  public abstract boolean isOddPagesRight();
  public abstract TitledLink[] getBookmarks();
  public abstract TableOfContents getOutline();
  public abstract int indexOfLink(Hyperlink link);
  public abstract void addLink(Hyperlink link);
  public abstract NameValuePair[] getInfos();
  public abstract void reset();
  public abstract void save();
  public abstract void removeBookmark(int page);
  public abstract PageFactory getRenderer();
  public abstract SearchController getSearcher();
  public abstract SharedPreferences getPreferences();
  public abstract SharedPreferences getSyncPreferences();
  public abstract void close();
  
  /**
   * True only when every bit of the mask is set. Example: with flags 6, mask 2 gives true and mask
   * 3 gives false; a mask of 0 always gives true.
   */
  public final boolean hasFlag(int mask) {
    return (getFlags() & mask) == mask;
  }
  
  /**
   * Removes the bookmark of the link's page. The result of indexOfLink is passed on unchecked,
   * including negative values.
   */
  public final void goToLink(Hyperlink link) {
    removeBookmark(indexOfLink(link));
  }
  
  public final String getPageNameForLink(Hyperlink link) {
    // A negative index means the link has no page, so null is returned without calling
    // getPageName.
    int index = indexOfLink(link);
    return (index >= 0) ? getPageName(index) : null;
  }
  
  public final String getPageTitleForLink(Hyperlink link) {
    // The same negative-index rule as for page names, applied to titles.
    int index = indexOfLink(link);
    return (index >= 0) ? getPageTitle(index) : null;
  }
}
