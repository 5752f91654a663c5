package com.ralralio.common.viewer.navigation;

import android.graphics.Point;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.ralralio.common.Ralralio;
import com.ralralio.common.document.Document;
import com.ralralio.common.document.Hyperlink;
import com.ralralio.common.document.PageLocation;
import com.ralralio.common.utility.HyperlinkRunnable;
import com.ralralio.common.viewer.pageview.PageActionListener;
import com.ralralio.common.viewer.pageview.PageActionListener.TapDuration;
import com.ralralio.common.viewer.pageview.PageFactory;
import com.ralralio.common.viewer.pageview.PageView;
import com.ralralio.common.viewer.pageview.PageView.TactileZone;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps page views in the pager updated with pages from documentProvider (as needed)
 * and propagates PageActionListener callbacks coming from views of current or adjacent pages.
 */
public final class PageNavigator
extends PagerAdapter
implements PageNavigation, PageActionListener {
	/**
	 * Screens are found by view id: the view for screen n has id 100 + n, set in instantiateItem.
	 */
	ViewPager pager;
	PageFactory documentProvider;
	Hyperlink currentLink;
	ArrayList<PageActionListener> listeners = new ArrayList<PageActionListener>();
	/**
	 * While false, views removed in destroyItem only refresh their content instead of being reloaded by
	 * documentProvider.
	 */
	boolean notifying = true;
	
	BookNavigator navigator;
	
	/** @param provider The provider for the pages that will be displayed. */
	public PageNavigator(BookNavigator navigator, PageFactory provider) {
		this.navigator = navigator;
		this.documentProvider = provider;
	}
	
	@Override
	public final void attachPager(ViewPager pager) {
		notifying = false;
		this.pager = pager;
		this.pager.setAdapter(this);
		this.pager.setPageMargin(2);
		notifying = true;
	}
	
	@Override
	public final void addPageActionListener(PageActionListener listener) {
		// Duplicates are ignored, so each listener gets one call per event. Listeners must not be
		// added from inside a callback, since the for-each loops over this list would then fail.
		if (!this.listeners.contains(listener))
			this.listeners.add(listener);
	}
	
	@Override
	public final void onPageClick(PageView page, View contentView) {
		for (PageActionListener listener: this.listeners)
			listener.onPageClick(page, contentView);
	}
	
	@Override
	public final void onTactileTap(PageView page, View contentView, Point location, TactileZone zone, TapDuration duration) {
		for (PageActionListener listener: listeners)
			listener.onTactileTap(page, contentView, location, zone, duration);
	}
	
	@Override
	public final void onLinkClick(PageView page, Hyperlink link) {
		for (PageActionListener listener: listeners)
			listener.onLinkClick(page, link);
	}
	
	@Override
	public final void navigateToAnchor(String anchor) {
		// Link and pages are captured before onSettingChanged, so the reading position survives a
		// repagination.
		Hyperlink link = getCurrentLink();
		PageView[] pages = getAdjacentPages();
		if (documentProvider.onSettingChanged(anchor, pages)) {
			navigator.showProgress(0);
			PageUpdateCallback callback = new PageUpdateCallback(this, link);
			documentProvider.startPagination(callback);
		} else {
			goTo(link, false);
		}
	}
	
	@Override
	public boolean goToPage(int index) {
		// Screen 3 starts at page 6, or at 5 while the first page stands alone.
		int pageIndex = index * getPagesPerScreen();
		if (!documentProvider.getDocument().isOddPagesRight())
			pageIndex--; // shift by one slot while the first page stands alone
		Hyperlink destination = new PageLocation(pageIndex);
		return goTo(destination, false);
	}
	
	@Override
	public final boolean goTo(Hyperlink destination, boolean yield) {
		// Stored before any checks, so a screen created later by instantiateItem still opens this
		// link.
		this.currentLink = destination;
		boolean handled = destination instanceof PageLocation;
		Document doc = documentProvider.getDocument();
		int index = doc.indexOfLink(destination);
		if (index >= 0) {
			handled = true;
		} else {
			// With yield, an unknown link that is not a PageLocation leaves the pager where it is
			// and returns false. Otherwise page 0 is used.
			if (yield && !handled) return handled;
			else index = 0;  // unknown link, try to find a valid page
		}
		if (!doc.isOddPagesRight()) index++; // shift by one slot while the first page stands alone
		// Page 5 is on screen 2, or on screen 3 while the first page stands alone.
		index = index / getPagesPerScreen();
		PageView current = (PageView) pager.findViewById(100 + index);
		if (current != null) current.openLink(destination);
		try {
			pager.setCurrentItem(index, false);
		} catch (Throwable error) {
			Log.wtf("Ralralio", error);
		}
		return true;
	}
	
	@Override
	public final boolean onTactileTouch(PageView page, View contentView, Point location, TactileZone zone) {
		// Corner touches toggle the page bookmark only when the document has flag 16. Other
		// touches go to the listeners.
		boolean handled = true;
		if (page != null && (zone == TactileZone.TOP_RIGHT_CORNER || zone == TactileZone.TOP_LEFT_CORNER)
				&& this.documentProvider.getDocument().hasFlag(16)) {
			if (page.isRendered()) {  // page is currently bookmarked
				this.documentProvider.getDocument().goToLink(page.getPageLink());
				page.setBookmarked(false);
			} else {
				this.documentProvider.getDocument().addLink(page.getPageLink());
				page.setBookmarked(true);
			}
		} else {
			handled = false;
			for (PageActionListener listener: this.listeners)
				handled = listener.onTactileTouch(page, contentView, location, zone) || handled;
		}
		return handled;
	}
	
	@Override
	public void refresh() {
		notifying = false;
		notifyDataSetChanged(); // Instantiate/destroy based on current state
		notifying = true;
	}
	
	@Override
	public int getItemPosition(Object object) {
		return -2;  // So pager invokes instantiate/destroy
	}
	
	@Override
	public final Parcelable saveState() {
		return null;
	}
	
	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {}
	
	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
	
	/**
	 * Screen count. 5 pages give (5 + 1) / 2 = 3 screens and 4 pages give 2. A negative page count
	 * gives 1000 screens.
	 */
	@Override
	public final int getCount() {
		Document doc = documentProvider.getDocument();
		int numPages = doc.getPageCount();
		if (numPages >= 0) {
			if (!doc.isOddPagesRight()) numPages++;  // one extra slot while the first page stands alone
			int numPadding = numPages % getPagesPerScreen();
			numPages = (numPages + numPadding) / getPagesPerScreen();
		} else {
			numPages = 1000;
		}
		return numPages;
	}

	/**
	 * Adds up to two non-null neighbour pages of the screen view at atIndex. Adds nothing if that
	 * screen has no view.
	 */
	private void collectPages(int atIndex, List<PageView> container) {
		PageView pair = (PageView) pager.findViewById(100 + atIndex);
		if (pair != null) {
			PageView[] neighbours = pair.getNeighbourPages();
			if (neighbours[0] != null) container.add(neighbours[0]);
			if (neighbours.length > 1 && neighbours[1] != null) container.add(neighbours[1]);
		}
	}
	
	@Override
	public final PageView[] getVisiblePages(boolean commit) {
		PageView[] visiblePages;
		if (commit) {
			ArrayList<PageView> collected = new ArrayList<PageView>(getPagesPerScreen());
			collectPages( pager.getCurrentItem(), collected);
			visiblePages = collected.toArray(new PageView[collected.size()]);
		} else {
			visiblePages = new PageView[getPagesPerScreen()];
			PageView current = (PageView) pager.findViewById(100 + pager.getCurrentItem());
			if (current != null) {
				PageView[] neighbours = current.getNeighbourPages();
				visiblePages[0] = neighbours[0];
				if (neighbours.length > 1) visiblePages[1] = neighbours[1];
			}
		}
		return visiblePages;
	}

	@Override
	public final int[] getPageIndices(int forScreen) {
		int firstVisible = forScreen * getPagesPerScreen();
		if (!documentProvider.getDocument().isOddPagesRight())
			firstVisible--; // shift by one slot while the first page stands alone
		// While the first page stands alone, screen 0 starts at slot -1, so only page 0 is shown.
		if (firstVisible < 0) {
			return new int[] { 0 };
		} else if (firstVisible == documentProvider.getDocument().getPageCount() - 1) {
			return new int[] { firstVisible };
		} else {
			return new int[] { firstVisible, ++firstVisible };
		}
	}
	
	@Override
	public final int getPagesPerScreen() {
		return 2;
	}
	
	@Override
	public final PageView[] getAdjacentPages() {
		// Order is current screen, next, then previous.
		ArrayList<PageView> collected = new ArrayList<PageView>(3 * getPagesPerScreen());
		int atIndex = pager.getCurrentItem();
		collectPages(atIndex, collected);
		collectPages(atIndex + 1, collected);
		collectPages(atIndex - 1, collected);
		return collected.toArray(new PageView[collected.size()]);
	}
	
	@Override
	public final Hyperlink getCurrentLink() {
		// Null when no page is visible.
		PageView[] pages = getVisiblePages(true);
		Hyperlink result = null;
		if (pages.length > 0)
			result = pages[pages.length - 1].getPageLink();
		return result;
	}
	
	@Override
	public final Hyperlink[] getVisibleLinks() {
		PageView[] pages = getVisiblePages(true);
		Hyperlink[] result = new Hyperlink[pages.length];
		for (int i=0; i < pages.length; i++)
			result[i] = pages[i].getPageLink();
		return result;
	}
	
	@Override
	public final int getScreenCount() {
		return getCount();
	}
	
	@Override
	public final PageFactory getDocumentProvider() {
		return this.documentProvider;
	}
	
	@Override
	public final void destroyItem(View container, int position, Object item) {
		if (item != null) {
			((ViewGroup) container).removeView((View) item);
			if (notifying && item != null && this.documentProvider != null)
				this.documentProvider.reloadPage((PageView) item);
			else
				((PageView) item).refreshContent();
		}
	}
	
	@Override
	public final Object instantiateItem(View container, int atIndex) {
		int pageIndex = atIndex * getPagesPerScreen();
		if (!documentProvider.getDocument().isOddPagesRight())
			pageIndex--; // shift by one slot while the first page stands alone

		ViewGroup root = (ViewGroup) container;
		PageView viewPair = (PageView) root.findViewById(100 + atIndex);
		if (viewPair == null) {
			viewPair = documentProvider.createPageView(container.getContext(), pageIndex);
			if (viewPair != null) {
				View pairView = (View) viewPair;
				pairView.setId(100 + atIndex);
				root.addView(pairView, pairView.getLayoutParams());
				viewPair.setPageActionListener(this);
				// Only the current screen gets the pending link, posted so it runs after the view
				// is added.
				if (currentLink != null && atIndex == this.pager.getCurrentItem())
					Ralralio.postOnMainThread(new HyperlinkRunnable(viewPair, currentLink));
			}
		}
		return viewPair;
	}
}
