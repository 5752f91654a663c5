/*
 * Created by the two-page adapter's navigateToAnchor and handed to pageFactory.startPagination. It
 * shares that adapter's navigator, pageFactory and notificationsEnabled fields, and it keeps the
 * link that was current before pagination began.
 */
package com.ralralio.common.viewer.navigation;

import com.ralralio.common.document.Hyperlink;
import com.ralralio.common.document.PageListener;
import com.ralralio.common.viewer.pageview.PageView;

/*
 * Reports pagination progress and, once pagination is done, reloads the
 * pager and returns to the target link.
 */

final class NavigationCallback implements PageListener {
	
	final PageViewPagerAdapter2 owner;
	final Hyperlink target;
	
	NavigationCallback(PageViewPagerAdapter2 owner, Hyperlink target){
		this.owner = owner;
		this.target = target;
	}

	@Override
	public final void onRangeChanged(int position, int total) {
		// Position 3 of a total of 8 gives 300 / 8 = 37.5, which rounds to 38 percent.
		int percentage = Math.round((float)(position * 100) / total);
		owner.navigator.showProgress(percentage);
	}

	@Override
	public final void onChanged() {
		int pageCount = owner.pageFactory.getDocument().getPageCount();
		PageView[] adjacent = owner.getAdjacentPages();
		for (PageView page : adjacent){
			page.setSelectionIndex(pageCount);
		}
		// Notifications are switched off around notifyDataSetChanged so that destroyItem only
		// refreshes the detached page views instead of reloading them through the page factory.
		owner.notificationsEnabled = false;
		owner.notifyDataSetChanged();
		owner.notificationsEnabled = true;
		owner.navigator.onPageCountChanged();
		// goTo maps the saved link through the new page count to a pager position.
		owner.goTo(this.target, false);
		owner.navigator.showProgress(100);
	}
}
