/*
 * Declares what a viewer host offers its navigation menus: showing and recording links, reaching
 * the document, page state and activity, and refreshing the view, bookmarks and progress.
 */
package com.ralralio.common.viewer.navigation;

import android.app.Activity;

import com.ralralio.common.document.Document;
import com.ralralio.common.document.Hyperlink;

public interface BookNavigator {

  public void showLink(Hyperlink link);

  public void recordHistory(Hyperlink link);

  public Document getDocument();

  public PageNavigation getPageState();

  public void showProgress(int mode);

  public void refreshView();

  public void updateBookmarks();

  public void onPageCountChanged();


  public Activity getActivity();

  public static enum ViewerMode {
    NORMAL,
    SEARCH,
    DRAWING,
    TEXT_ANNOT,
    GENERIC_TOOL
  }

}
