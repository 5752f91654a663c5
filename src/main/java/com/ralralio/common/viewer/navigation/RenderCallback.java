/*
 * Receives the pagination started by PageViewPagerAdapter.navigateToAnchor. It reports progress
 * percentages to the navigator and, when pagination is done, rebuilds the pager and returns to the
 * link that was current before.
 */
package com.ralralio.common.viewer.navigation;

import com.ralralio.common.document.Hyperlink;
import com.ralralio.common.document.PageListener;
import com.ralralio.common.viewer.pageview.PageView;

final class RenderCallback implements PageListener {
	final PageViewPagerAdapter adapter;
	final Hyperlink link;
	
	RenderCallback(PageViewPagerAdapter adapter, Hyperlink link) {
		this.adapter = adapter;
		this.link = link;
	}
	
	@Override
	public void onChanged() {
		int selectionIndex = adapter.pageFactory.getDocument().getPageCount();
		PageView[] pages = adapter.getAdjacentPages();
		
		for (PageView view : pages) {
			view.setSelectionIndex(selectionIndex);
		}
		
		// Clearing updating makes destroyItem refresh the existing page views instead of reloading
		// them while the pager rebuilds.
		adapter.updating = false;
		adapter.notifyDataSetChanged();
		adapter.updating = true;
		
		adapter.navigator.onPageCountChanged();
		adapter.goTo(link, false);
		
		adapter.navigator.showProgress(100);
	}
	
	@Override
	public void onRangeChanged(int current, int total) {
		// For example, 3 of 12 gives round(300 / 12.0) = 25 percent.
		adapter.navigator.showProgress(Math.round((float) (current * 100) / total));
	}
}
