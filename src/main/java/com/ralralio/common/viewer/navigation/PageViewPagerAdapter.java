/*
 * Feeds a ViewPager with one PageView per document page, each created by the PageFactory and given
 * view id position + 100, so lookups by page index go through pager.findViewById. Touch, tap and
 * link events from the pages come back here and are passed on to the registered listeners, except
 * the top-right bookmark touch, which is handled here. Navigation goes through goTo, which records
 * the target as pendingLink. If the target page does not exist yet, instantiateItem opens the link
 * once that page is created.
 */
package com.ralralio.common.viewer.navigation;

import android.graphics.Point;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.ralralio.common.Ralralio;
import com.ralralio.common.document.Hyperlink;
import com.ralralio.common.document.PageLocation;
import com.ralralio.common.utility.HyperlinkRunnable;
import com.ralralio.common.viewer.pageview.PageActionListener;
import com.ralralio.common.viewer.pageview.PageActionListener.TapDuration;
import com.ralralio.common.viewer.pageview.PageFactory;
import com.ralralio.common.viewer.pageview.PageView;
import com.ralralio.common.viewer.pageview.PageView.Alignment;
import com.ralralio.common.viewer.pageview.PageView.TactileZone;

import java.util.ArrayList;

public final class PageViewPagerAdapter extends PagerAdapter implements PageNavigation, PageActionListener {
	BookNavigator navigator;
	PageFactory pageFactory;
	ViewPager pager;
	/**
	 * The last link passed to goTo. instantiateItem opens it on a newly created page only if that
	 * page is the pager's current item.
	 */
	Hyperlink pendingLink;
	ArrayList<PageActionListener> listeners = new ArrayList<PageActionListener>();
	boolean fitWidth;
	/**
	 * While false, destroyItem refreshes removed pages instead of asking the factory to reload
	 * them. attachPager, refresh and RenderCallback clear it around pager rebuilds.
	 */
	boolean updating = true;

	public PageViewPagerAdapter(BookNavigator navigator, PageFactory pageFactory, boolean fitWidth) {
		this.navigator = navigator;
		this.pageFactory = pageFactory;
		this.fitWidth = fitWidth;
	}
	
	@Override
	public final Object instantiateItem(View container, int position) {
		ViewGroup group = (ViewGroup) container;
		// Page views carry their position plus 100 as view id
		PageView pageView = (PageView) group.findViewById(position + 100);
		
		// A page already in the container for this position is reused. If the factory returns
		// null, null becomes the item.
		if (pageView == null) {
			pageView = pageFactory.createAlignedPageView(container.getContext(), position, Alignment.CENTER, fitWidth);
			if (pageView != null) {
				View view = (View) pageView;
				view.setId(position + 100);
				group.addView(view, view.getLayoutParams());
				pageView.setPageActionListener(this);
				
				// The pending link is opened through a runnable posted to the main thread, not
				// directly.
				if (pendingLink != null && position == pager.getCurrentItem()) {
					Ralralio.postOnMainThread(new HyperlinkRunnable(pageView, pendingLink));
				}
			}
		}
		
		return pageView;
	}

	@Override
	public final void restoreState(Parcelable state, ClassLoader loader) {
	}
	
	@Override
	public final void attachPager(ViewPager pager) {
		updating = false;
		
		this.pager = pager;
		this.pager.setAdapter(this);
		this.pager.setPageMargin(2);
		
		updating = true;
	}
	
	@Override
	public final void addPageActionListener(PageActionListener listener) {
		// Duplicates are ignored, so a listener added twice is still called once per event.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	@Override
	public final void onPageClick(PageView page, View trigger) {
		for (PageActionListener listener : listeners) {
			listener.onPageClick(page, trigger);
		}
	}
	
	@Override
	public final void onTactileTap(PageView page, View trigger, Point point, TactileZone zone, TapDuration duration) {
		// Taps are forwarded only from the page currently shown, whose id is its position + 100.
		if (trigger.getId() == (pager.getCurrentItem() + 100)) {
			for (PageActionListener listener : listeners) {
				listener.onTactileTap(page, trigger, point, zone, duration);
			}
		}
	}
	
	@Override
	public final void onLinkClick(PageView page, Hyperlink link) {
		for (PageActionListener listener : listeners) {
			listener.onLinkClick(page, link);
		}
	}
	
	@Override
	public final void navigateToAnchor(String anchor) {
		// The current link is captured before onSettingChanged so RenderCallback can return to it
		// once pagination finishes. If no repagination is needed, the pager goes back to it at
		// once.
		Hyperlink link = getCurrentLink();
		PageView[] pages = getAdjacentPages();
		if (pageFactory.onSettingChanged(anchor, pages)) {
			navigator.showProgress(0);
			
			RenderCallback listener = new RenderCallback(this, link);
			pageFactory.startPagination(listener);
		} else {
			goTo(link, false);
		}
	}
	
	@Override
	public final boolean goToPage(int page) {
		return goTo(new PageLocation(page), false);
	}
	
	@Override
	public final boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public final boolean goTo(Hyperlink link, boolean strict) {
		pendingLink = link;
		int index = pageFactory.getDocument().indexOfLink(link);
		
		if (index < 0) {
			// An unknown link fails only in strict mode, and a PageLocation never fails. In every
			// other case the target falls back to page 0.
			if (strict && !(link instanceof PageLocation)) return false;
			index = 0;
		}
		
		// If the target page already exists, the link is opened now. Otherwise instantiateItem
		// opens pendingLink when it creates that page.
		View view = pager.findViewById(index + 100);
		if (view != null) {
			((PageView) view).openLink(pendingLink);
		}
		
		// Exceptions from setCurrentItem are logged and the call still reports success.
		try {
			pager.setCurrentItem(index, false);
		} catch (Throwable ex) {
			Log.wtf("Ralralio", ex);
		}
		return true;
	}
	
	@Override
	public final boolean onTactileTouch(PageView page, View trigger, Point point, TactileZone zone) {
		boolean result = true;

		// A top-right corner touch toggles the bookmark when hasFlag(16) holds. Any other touch
		// goes to every listener, and each listener is called even after one returns true, because
		// the call comes before the ||.
		if (
			page != null &&
			zone == TactileZone.TOP_RIGHT_CORNER &&
			pageFactory.getDocument().hasFlag(16)
		) {
			if (page.isRendered()) {
				pageFactory.getDocument().goToLink(page.getPageLink());
				page.setBookmarked(false);
			} else {
				pageFactory.getDocument().addLink(page.getPageLink());
				page.setBookmarked(true);
			}
		} else {
			result = false;

			for (PageActionListener listener : listeners) {
				result = listener.onTactileTouch(page, trigger, point, zone) || result;
			}
		}
		
		return result;
	}
	
	@Override
	public final PageView[] getVisiblePages(boolean currentOnly) {
		PageView[] pages = null;
		
		// With currentOnly, the array is empty when the current page has no view. Otherwise it
		// always has one slot, which may hold null.
		if (currentOnly) {
			ArrayList<PageView> visible = new ArrayList<PageView>(1);
			View view;
			
			view = pager.findViewById(pager.getCurrentItem() + 100);
			if (view != null) visible.add((PageView) view);
			
			PageView[] array = new PageView[visible.size()];
			pages = visible.toArray(array);
		} else {
			pages = new PageView[] { (PageView) pager.findViewById(pager.getCurrentItem() + 100) };
		}
		
		return pages;
	}
	
	@Override
	public final PageView[] getAdjacentPages() {
		// The order is current, next, previous. Pages without a view are skipped, so the array has
		// zero to three entries.
		ArrayList<PageView> visible = new ArrayList<PageView>(3);
		View view;
		
		int position = pager.getCurrentItem();
		
		view = pager.findViewById(position + 100);
		if (view != null) visible.add((PageView) view);
		
		view = pager.findViewById(position + 1 + 100);
		if (view != null) visible.add((PageView) view);
		
		view = pager.findViewById(position - 1 + 100);
		if (view != null) visible.add((PageView) view);
		
		PageView[] array = new PageView[visible.size()];
		return visible.toArray(array);
	}
	
	@Override
	public final Parcelable saveState() {
		return null;
	}
	
	@Override
	public final void destroyItem(View container, int position, Object object) {
		if (object != null) {
			((ViewGroup) container).removeView((View) object);
			
			// While updating is set, the factory reloads the removed page. During a rebuild the
			// page is only refreshed.
			if (updating && object != null && pageFactory != null) {
				pageFactory.reloadPage((PageView) object);
			} else {
				((PageView) object).refreshContent();
			}
		}
	}

	@Override
	public final int getCount() {
		int count = pageFactory.getDocument().getPageCount();
		
		// A negative page count from the document is reported as 1000 pages.
		return (count >= 0) ? count : 1000;
	}
	
	@Override
	public final Hyperlink getCurrentLink() {
		View page = pager.findViewById(pager.getCurrentItem() + 100);
		return (page != null ? ((PageView) page).getPageLink() : null);
	}

	@Override
	public final Hyperlink[] getVisibleLinks() {
		View page = pager.findViewById(pager.getCurrentItem() + 100);
		return (page != null ? new Hyperlink[] { ((PageView) page).getPageLink() } : new Hyperlink[0]);
	}

	@Override
	public final int getScreenCount() {
		return getCount();
	}

	@Override
	public final int[] getPageIndices(int position) {
		return new int[] { position };
	}

	@Override
	public final int getPagesPerScreen() {
		return 1;
	}
	
	@Override
	public final int getItemPosition(Object object) {
		// -2 is PagerAdapter.POSITION_NONE, so notifyDataSetChanged makes the pager destroy and
		// recreate every page.
		return -2;
	}

	@Override
	public final void refresh() {
		updating = false;
		notifyDataSetChanged();

		updating = true;
	}
	
	@Override
	public final PageFactory getDocumentProvider() {
		return pageFactory;
	}
}
