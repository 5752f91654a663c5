/*
 * Maps a document onto a ViewPager. instantiateItem builds a PageContainerLayout with id 100 +
 * position, holding the RIGHT-aligned view for pageIndex (id 3, placed at the left edge), the
 * LEFT-aligned view for pageIndex + 1 (id 5, placed at the right edge) and a divider.
 * collectPageViews, getVisiblePages, destroyItem and the tap mapping all find views by those ids.
 * Events from each page view come back through the PageActionListener methods and are passed on to
 * the registered listeners. goTo stores pendingLink so that a spread built later at the current
 * position opens that link.
 */
package com.ralralio.common.viewer.navigation;

import android.graphics.Point;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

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

import org.apache.commons.lang3.ArrayUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/*
 * Pager adapter showing two facing pages per pager position.
 */

public final class PageViewPagerAdapter2 extends PagerAdapter implements PageNavigation, PageActionListener {
	
	/**
	 * Raw list of registered listeners, called in the order they were added. addPageActionListener
	 * skips duplicates, and OutsideTapListener reads this list directly.
	 */
	ArrayList listeners = new ArrayList();
	/**
	 * While this is false, pages detached in destroyItem are refreshed instead of reloaded through
	 * pageFactory.
	 */
	boolean notificationsEnabled = true;
		
	ViewPager pager;
	BookNavigator navigator;
	PageFactory pageFactory;
	/**
	 * Holds the last link passed to goTo. Nothing in this class clears it, so every spread built
	 * later at the pager's current position posts it to its page views.
	 */
	Hyperlink pendingLink;

	public PageViewPagerAdapter2(BookNavigator navigator, PageFactory factory){
		this.navigator = navigator;
		this.pageFactory = factory;
	}
	
	/**
	 * Appends the id-3 view and then the id-5 view of the container at a position. A position with
	 * no container adds nothing, so a caller gets zero to two views per position.
	 */
	private void collectPageViews(int viewPosition, List views){
		
		ViewGroup stack = (ViewGroup)pager.findViewById(viewPosition + 100);
		if (stack != null){
			PageView page = (PageView)stack.findViewById(3);
			if (page != null){
				views.add(page);
			}
			page = (PageView)stack.findViewById(5);
			if (page != null){
				views.add(page);
			}
		}
	}
	
	@Override
	public final Object instantiateItem(View baseStack, int index) {
		
		ViewGroup stack = (ViewGroup)baseStack;
		
		// When the first page stands alone, indices shift down by one: position 0 holds -1 and 0,
		// position 1 holds 1 and 2. A null page view is skipped.
		int pageIndex = index * 2;
		if (!pageFactory.getDocument().isOddPagesRight()) pageIndex--;
		
		// Either call may return null for an index outside the document. For example, pageIndex is
		// -1 at position 0 when the first page stands alone.
		PageView rightPage = pageFactory.createAlignedPageView(baseStack.getContext(), pageIndex, PageView.Alignment.RIGHT, false);
		PageView leftPage = pageFactory.createAlignedPageView(baseStack.getContext(), pageIndex + 1, PageView.Alignment.LEFT, false);
		
		// An existing container with this id is returned as it is; only a newly made container is
		// filled.
		PageContainerLayout pagerPanel = (PageContainerLayout)stack.findViewById(100 + index);
		if (pagerPanel == null){
			pagerPanel = new PageContainerLayout(baseStack.getContext());
			pagerPanel.setId(100 + index);
			stack.addView(pagerPanel);
			
			if (rightPage != null){
				rightPage.setPageActionListener(this);
				View pageView = (View)rightPage;
				pageView.setId(3);
				ViewGroup.LayoutParams params = pageView.getLayoutParams();
				RelativeLayout.LayoutParams rlParameters = new RelativeLayout.LayoutParams(params.width, params.height);
				rlParameters.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				pagerPanel.addView(pageView, rlParameters);
				// Only pages whose overlay attached to the container join its list of views that
				// get copies of touch events.
				if (rightPage.attachOverlay(pagerPanel)){
					pagerPanel.pageViews = (PageView[])ArrayUtils.add(pagerPanel.pageViews, rightPage);
				}
			}
			if (leftPage != null){
				View pageView = (View)leftPage;
				pageView.setId(5);
				leftPage.setPageActionListener(this);
				ViewGroup.LayoutParams params = pageView.getLayoutParams();
				RelativeLayout.LayoutParams rlParameters = new RelativeLayout.LayoutParams(params.width, params.height);
				rlParameters.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				pagerPanel.addView(pageView, rlParameters);
				if (leftPage.attachOverlay(pagerPanel)){
					pagerPanel.pageViews = (PageView[])ArrayUtils.add(pagerPanel.pageViews, leftPage);
				}
			}
			
			// When one page is missing, the container takes clicks itself, so a tap on the blank
			// half reaches the listeners as an outside-page tap.
			if (rightPage == null || leftPage == null){
				pagerPanel.setOnClickListener(new OutsideTapListener(this));
			}
			
			// A 2-pixel centred strip in the document's background colour separates the two pages.
			// It is added last, so it is drawn over both.
			View shadowSplit = new View(baseStack.getContext());
			shadowSplit.setBackgroundColor(pageFactory.getDocument().getBackgroundColor());
			RelativeLayout.LayoutParams rlParameters = new RelativeLayout.LayoutParams(2, RelativeLayout.LayoutParams.MATCH_PARENT);
			rlParameters.addRule(RelativeLayout.CENTER_HORIZONTAL);
			pagerPanel.addView(shadowSplit, rlParameters);
			
			// Only when the built position is the one on screen is the last goTo link posted to
			// each page, to run later on the main thread.
			if (pendingLink != null && index == pager.getCurrentItem()){
				if (rightPage != null) Ralralio.postOnMainThread(new HyperlinkRunnable(rightPage, pendingLink));
				if (leftPage != null) Ralralio.postOnMainThread(new HyperlinkRunnable(leftPage, pendingLink));
			}
		}
		return pagerPanel;
	}

	@Override
	public final void restoreState(Parcelable state, ClassLoader loader) {
	}
	
	
	@Override
	public final void attachPager(ViewPager pager) {
		// Notifications are off during setAdapter, so any destroyItem during setup only refreshes
		// pages.
		notificationsEnabled = false;
		this.pager = pager;
		this.pager.setAdapter(this);
		this.pager.setPageMargin(2);
		notificationsEnabled = true;
	}
	

	@Override
	public final void addPageActionListener(PageActionListener listener) {
		// Adding a listener twice has no effect, so each event reaches each listener once.
		if (!this.listeners.contains(listener)){
			this.listeners.add(listener);
		}
	}
	
	@Override
	public final void onPageClick(PageView sender, View canvas) {
		Iterator iterator = this.listeners.iterator();
		while (iterator.hasNext()){
			((PageActionListener)iterator.next()).onPageClick(sender, canvas);
		}
	}

	@Override
	public final void onTactileTap(PageView sender, View canvas, Point coordinates, TactileZone zone, TapDuration duration) {
		
		// Zones on each page's side facing the other page are mapped inward. For the id-3 view on
		// the left, the right corners become the top or bottom margin and the right margin becomes
		// the middle rectangle. The id-5 view maps its left side the same way.
		if (canvas.getId() == 3){
			//right page
			
			if (zone == TactileZone.TOP_RIGHT_CORNER)
				zone = TactileZone.TOP_MARGIN;
			
			if (zone == TactileZone.RIGHT_MARGIN)
				zone = TactileZone.MIDDLE_RECT;
			
			if (zone == TactileZone.BOTTOM_RIGHT_CORNER)
				zone = TactileZone.BOTTOM_MARGIN;
		}
		else if (canvas.getId() == 5){
			//left page
			
			if (zone == TactileZone.TOP_LEFT_CORNER)
				zone = TactileZone.TOP_MARGIN;
			
			if (zone == TactileZone.LEFT_MARGIN)
				zone = TactileZone.MIDDLE_RECT;
			
			if (zone == TactileZone.BOTTOM_LEFT_CORNER)
				zone = TactileZone.BOTTOM_MARGIN;
		}
		else return;
		
		Iterator iterator = this.listeners.iterator();
		while (iterator.hasNext()){
			((PageActionListener)iterator.next()).onTactileTap(sender, canvas, coordinates, zone, duration);
		}
	}

	@Override
	public final void onLinkClick(PageView sender, Hyperlink link) {
		Iterator iterator = this.listeners.iterator();
		while (iterator.hasNext()){
			((PageActionListener)iterator.next()).onLinkClick(sender, link);
		}
	}

	@Override
	public final boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the container itself as the key, so a view matches its key by
		// identity.
		return view == object;
	}

	@Override
	public final boolean onTactileTouch(PageView sender, View canvas, Point coordinates, TactileZone zone) {
		
		//see if the bookmark zone was hit
		if (sender != null && (zone == TactileZone.TOP_RIGHT_CORNER || zone == TactileZone.TOP_LEFT_CORNER) ){
			// When the document has flag 16, a corner touch is handled here and the listeners are
			// not asked. A rendered page calls goToLink and is unmarked; any other page adds its
			// link and is marked.
			if (pageFactory.getDocument().hasFlag(16)){
				if (sender.isRendered()){
					pageFactory.getDocument().goToLink(sender.getPageLink());
					sender.setBookmarked(false);
				}
				else {
					pageFactory.getDocument().addLink(sender.getPageLink());
					sender.setBookmarked(true);
				}
				return true;
			}
		}
		
		boolean success = false;
		Iterator iterator = this.listeners.iterator();
		while (iterator.hasNext()){
			// The listener is called before the || so that no listener is skipped. The result is
			// true if any listener returned true.
			success = ((PageActionListener)iterator.next()).onTactileTouch(sender, canvas, coordinates, zone) || success;
		}
		return success;
	}

	@Override
	public final void navigateToAnchor(String text) {
		// The current link is read before the setting changes so that navigation can come back to
		// the same place.
		Hyperlink link = getCurrentLink();
		PageView[] pages = getAdjacentPages();
		// When onSettingChanged returns true, progress is reset to 0 and pagination starts with a
		// NavigationCallback for the saved link. Otherwise the pager simply goes back to that
		// link.
		if (pageFactory.onSettingChanged(text, pages)){
			navigator.showProgress(0);
			pageFactory.startPagination(new NavigationCallback(this, link));
		}
		else {
			goTo(link, false);
		}
	}

	@Override
	public final void refresh() {
		// Because getItemPosition reports every item as gone, this rebuilds all live containers.
		// With notifications off, destroyItem refreshes the page views instead of reloading them.
		notificationsEnabled = false;
		this.notifyDataSetChanged();
		notificationsEnabled = true;
	}

	@Override
	public final boolean goToPage(int page) {
		// For example, page 2 gives index 4, or 3 when the first page stands alone.
		int baseIndex = page * 2;
		if (!pageFactory.getDocument().isOddPagesRight()) baseIndex--;
		return goTo(new PageLocation(baseIndex), false);
	}

	@Override
	public final boolean goTo(Hyperlink link, boolean balloon) {
		
		pendingLink = link; //see instantiateItem
		
		Document document = pageFactory.getDocument();
		int pageIndex = document.indexOfLink(link);
		// For an unknown link, page 0 is used when balloon is false or the link is a PageLocation.
		// Otherwise the method returns false without moving the pager, although pendingLink is
		// already set.
		if (pageIndex < 0){
			if (!balloon || link instanceof PageLocation){
				pageIndex = 0;
			}
			else {
				return false;
			}
		}
		// This undoes the shift in instantiateItem: when the first page stands alone, page 3
		// becomes 4, position 2, which holds pages 3 and 4.
		if (!document.isOddPagesRight()) pageIndex++;
		// Integer division pairs indices: when the first page is paired, page 5 gives position 2.
		int position = pageIndex / 2;
		
		//open the link on the page views themselves
		ArrayList viewCollection = new ArrayList();
		// Only a container that is already built gets openLink here. A position not yet built gets
		// the link through pendingLink when it is instantiated.
		collectPageViews(position, viewCollection);
		Iterator iterator = viewCollection.iterator();
		while (iterator.hasNext()){
			((PageView)iterator.next()).openLink(link);
		}
				
		// An error from setCurrentItem is logged and not rethrown, so goTo still returns true.
		try {
			pager.setCurrentItem(position, false);
		}
		catch (Throwable ex){
			Log.wtf("Ralralio", ex);
		}
		
		return true;
	}

	@Override
	public final PageView[] getVisiblePages(boolean loadedViews) {
		PageView[] results;
		if (loadedViews){
			ArrayList collection = new ArrayList(2);
			collectPageViews(pager.getCurrentItem(), collection);
			results = (PageView[])collection.toArray(new PageView[collection.size()]);
		}
		else {
			results = new PageView[2];
			ViewGroup stack = (ViewGroup)pager.findViewById(100 + pager.getCurrentItem());
			if (stack != null){
				results[0] = (PageView)stack.findViewById(3);
				results[1] = (PageView)stack.findViewById(5);
			}
		}
		return results;
	}

	@Override
	public final Parcelable saveState() {
		return null;
	}

	@Override
	public final void destroyItem(View baseStack, int position, Object view) {
		// Detaches the container from the pager and each page view from the container. A detached
		// view is reloaded through the factory when notifications are on and a factory exists;
		// otherwise it is refreshed in place.
		if (view != null){
			ViewGroup stack = (ViewGroup)baseStack;
			stack.removeView((View)view);
			ViewGroup viewgroup = (ViewGroup)view;
			View child1 = viewgroup.findViewById(3);
			if (child1 != null){
				viewgroup.removeView(child1);
				if (notificationsEnabled && pageFactory != null){
					pageFactory.reloadPage((PageView)child1);
				}
				else {
					((PageView)child1).refreshContent();
				}
			}
			child1 = viewgroup.findViewById(5);
			if (child1 != null){
				viewgroup.removeView(child1);
				if (notificationsEnabled && pageFactory != null){
					pageFactory.reloadPage((PageView)child1);
				}
				else {
					((PageView)child1).refreshContent();
				}
			}
		}
	}
	
	@Override
	public final int getCount() {
		Document document = this.pageFactory.getDocument();
		int pageCount = document.getPageCount();
		
		// With 5 pages and the first page alone, 5 becomes 6, stays 6, and gives 3 positions. With
		// 4 paired pages, 4 stays 4 and gives 2. A negative page count gives a fixed 1000
		// positions.
		if (pageCount >= 0){
			if (!document.isOddPagesRight()) pageCount++;
			pageCount += pageCount % 2;
			return pageCount / 2;
		}
		else {
			return 1000;
		}
	}


	@Override
	public final int getPagesPerScreen() {
		return 2;
	}
	
	@Override
	public final int getItemPosition(Object object) {
		// Every item is reported as gone, so each notifyDataSetChanged destroys and
		// re-instantiates all live containers.
		return POSITION_NONE;
	}


	@Override
	public final int[] getPageIndices(int position) {
		int pageIndex = position * 2;
		if (!pageFactory.getDocument().isOddPagesRight()) pageIndex--;
		// The shifted first position shows only page 0; the last page alone when it ends the
		// document. With 5 pages and the first page paired, position 2 gives [4].

		if (pageIndex < 0){
			return new int[]{ 0 };
		}
		else if (pageIndex == pageFactory.getDocument().getPageCount() - 1){
			return new int[]{ pageIndex };
		}
		else {
			return new int[]{ pageIndex, pageIndex + 1 };
		}
	}

	@Override
	public final PageView[] getAdjacentPages() {
		// Collects the current spread first, then the next and then the previous one, up to six
		// views.
		ArrayList collection = new ArrayList(6);
		int position = pager.getCurrentItem();
		collectPageViews(position, collection);
		collectPageViews(position + 1, collection);
		collectPageViews(position - 1, collection);
		return (PageView[])collection.toArray(new PageView[collection.size()]);		
	}

	@Override
	public final int getScreenCount() {
		return getCount(); 
	}

	@Override
	public final PageFactory getDocumentProvider() {
		return pageFactory;
	}

	@Override
	public final Hyperlink getCurrentLink() {
		// The last loaded view is used, which is the id-5 view when both exist. The result is null
		// when the current spread is not built.
		PageView[] page = getVisiblePages(true);
		return page.length > 0 ? page[page.length - 1].getPageLink() : null;
	}
	
	@Override
	public final Hyperlink[] getVisibleLinks(){
		PageView[] activePages = getVisiblePages(true);
		// Returns one link per loaded view of the current spread, in id-3 then id-5 order.
		Hyperlink[] links = new Hyperlink[activePages.length];
		for (int u=0; u<activePages.length; u++){
			links[u] = activePages[u].getPageLink();
		}
		return links;
	}
}
