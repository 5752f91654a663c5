/*
 * Listens to pagination started by PageNavigator.navigateToAnchor, reporting progress and, when
 * pages change, rebuilding the pager's screens and returning to the link that was current before
 * pagination.
 */
package com.ralralio.common.viewer.navigation;

import com.ralralio.common.document.Document;
import com.ralralio.common.document.Hyperlink;
import com.ralralio.common.document.PageListener;
import com.ralralio.common.viewer.pageview.PageView;

final class PageUpdateCallback implements PageListener {
	final PageNavigator owner;
	final Hyperlink link;

	PageUpdateCallback(PageNavigator owner, Hyperlink link) {
		this.owner = owner;
		this.link = link;
	}
	
	@Override
	public void onChanged() {
		Document doc = this.owner.documentProvider.getDocument();
		// Every adjacent page gets the document's new page count as its selection index.
		int selection = doc.getPageCount();
		PageView[] whenFinished = this.owner.getAdjacentPages();
		for (PageView pageView: whenFinished) pageView.setSelectionIndex(selection);
		// With notifying false, PageNavigator.destroyItem refreshes removed views instead of
		// having the provider reload them.
		this.owner.notifying = false;
		this.owner.notifyDataSetChanged();
		this.owner.notifying = true;
		this.owner.navigator.onPageCountChanged();
		// The link was captured before pagination, so the reader stays at the same place even
		// though the page indices have changed.
		this.owner.goTo(this.link, false);
		this.owner.navigator.showProgress(100);
	}
	
	@Override
	public void onRangeChanged(int here, int limit) {
		// Example: here 30 and limit 120 give 3000 / 120.0 = 25 percent.
		this.owner.navigator.showProgress(Math.round(here * 100 / (float) limit));
	}
}
