package com.ralralio.common.viewer.navigation;

import android.support.v4.view.ViewPager;

import com.ralralio.common.document.Hyperlink;
import com.ralralio.common.viewer.pageview.PageActionListener;
import com.ralralio.common.viewer.pageview.PageFactory;
import com.ralralio.common.viewer.pageview.PageView;

/** Mediates between document pages and the pager holding them by loading, unloading and
 * configuring pages. Creates objects that the pager widget will treat as views.
 * Dispatches events received from these  objects to listeners added to the source. */
public interface PageNavigation {
	/** Sets the widget which will be holding the views created by this source. */
	public void attachPager(ViewPager pager);
	/** Notifies of user actions on page views. */
	public void addPageActionListener(PageActionListener listener);
	/** Signals that configuration changes were made that should trigger rearrange. */
	public void navigateToAnchor(String anchor);
	/** Opens the first page of the screen indexed as specified, or opens the first page of the document
	 * if the sequence number does not match any in the collection. */
	public boolean goToPage(int sequenceNumber);
	/** Opens the link specified, or if yield is disabled then opens the first page of
	 * the document if the link does not match one in the collection. */
	public boolean goTo(Hyperlink link, boolean yield);
	/** Pages on the current screen; with commit set only the existing ones, else one slot per page. */
	public PageView[] getVisiblePages(boolean commit);
	/** Returns page indices for the screen specified. */
	public int[] getPageIndices(int forScreen);
	/** Number of pages on each screen of paged mode. */
	public int getPagesPerScreen();
	/** Pages of the book being displayed, or already prepared for display. */
	public PageView[] getAdjacentPages();
	/** Retrieves the link of the last page displayed at the current read position. */
	public Hyperlink getCurrentLink();
	/** Links of the pages displayed on the current screen or frame. */
	public Hyperlink[] getVisibleLinks();
	/** Number of screens in the pager. */
	public int getScreenCount();
	/** Object that supplies data for the pages created by this. */
	public PageFactory getDocumentProvider();
	/** Updates all pages. */
	public void refresh();
}
