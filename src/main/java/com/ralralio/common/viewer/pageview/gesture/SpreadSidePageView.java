/*
 * Presents one half of a two-page spread as a PageView of its own. Each instance holds three
 * things: the shared PageContainer, the PageWithHotspots for its side, and a flag telling whether
 * it is the first side. Most calls are passed straight to the container. Spread-wide lifecycle and
 * cleanup calls are passed on by only one side. The side flag picks this side's graphic annotation
 * slot and its half of the spread's screen rect, and it is also the side argument handed to the
 * container's annotation methods. Touch and selection calls do nothing here. The page index and
 * page link come from the side's own page.
 */
package com.ralralio.common.viewer.pageview.gesture;

import android.graphics.RectF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.ralralio.common.document.Hyperlink;
import com.ralralio.common.document.PageLocation;
import com.ralralio.common.document.ibk.PageWithHotspots;
import com.ralralio.common.media.UriDecrypter;
import com.ralralio.common.viewer.annotations.TextAnnotView;
import com.ralralio.common.viewer.pageview.PageActionListener;
import com.ralralio.common.viewer.pageview.PageView;
import com.ralralio.common.viewer.search.SearchResult;

public final class SpreadSidePageView implements PageView {
    boolean isFirstPage;
    PageContainer spread;
    PageWithHotspots page;

    /**
     * Package-private, so only code in this package creates side views.
     */
    SpreadSidePageView(PageContainer spread, PageWithHotspots page, boolean isFirstPage) {
        this.spread = spread;
        this.page = page;
        this.isFirstPage = isFirstPage;
    }

    @Override
    public final void setSelectionIndex(int index) {
    }

    @Override
    public final void handleTouch(MotionEvent event) {
    }

    @Override
    public final void openLink(Hyperlink hyperlink) {
        this.spread.openLink(hyperlink);
    }

    @Override
    public final void removeAnnotationBalloon(TextAnnotView annotView) {
        this.spread.removeAnnotationBalloon(annotView);
    }

    @Override
    public final void showLinkPopup(String imageCacheDir, Hyperlink hyperlink, UriDecrypter decrypter) {
        this.spread.showLinkPopup(imageCacheDir, hyperlink, decrypter);
    }

    @Override
    public final void highlightSearchResults(SearchResult[] searchResults) {
        this.spread.highlightSearchResults(searchResults);
    }

    @Override
    public final boolean isRendered() {
        return this.page.hidden;
    }

    @Override
    public final boolean attachOverlay(ViewGroup overlayer) {
        // Never attaches anything: every overlay is answered by logging an error and returning
        // false.
        Log.e("Ralralio", "This should never happen");
        return false;
    }

    @Override
    public final boolean anchorAnnotation(TextAnnotView annotView, Runnable fallback) {
        // Returns true without using the view or the fallback, so the fallback is never run here.
        return true;
    }

    // Spread-wide calls are forwarded by one side only, or by this side when the spread has no first page.
    @Override
    public final void clearSearchHighlights() {
        PageContainer spread = this.spread;
        if (this.isFirstPage || spread.pages[0] == null) {
            this.spread.clearSearchHighlights();
        }
    }

    @Override
    public final boolean isLinkTarget(int pageIndex) {
        return this.spread.isLinkTarget(pageIndex);
    }

    @Override
    public final void recycle() {
        PageContainer spread = this.spread;
        // Without this guard each side of the spread would forward the call, so the shared
        // container would get it once per side.
        if (this.isFirstPage || spread.pages[0] == null) {
            this.spread.recycle();
        }
    }

    @Override
    public final void onPause() {
        PageContainer spread = this.spread;
        if (this.isFirstPage || spread.pages[0] == null) {
            this.spread.onPause();
        }
    }

    @Override
    public final void onResume() {
        PageContainer spread = this.spread;
        if (this.isFirstPage || spread.pages[0] == null) {
            this.spread.onResume();
        }
    }

    @Override
    public final void stopLoading() {
        PageContainer spread = this.spread;
        if (this.isFirstPage || spread.pages[0] == null) {
            this.spread.stopLoading();
        }
    }

    @Override
    public final void reload() {
        PageContainer spread = this.spread;
        if (this.isFirstPage || spread.pages[0] == null) {
            this.spread.reload();
        }
    }

    @Override
    public final boolean equals(Object object) {
        boolean equal = false;
        if (!(object instanceof SpreadSidePageView)) {
            return false;
        }
        SpreadSidePageView other = (SpreadSidePageView)object;
        // Compares references only: two side views are equal when they share the same container
        // and the same page object, whatever their isFirstPage flag.
        if (this.spread == other.spread && this.page == other.page) {
            equal = true;
        }
        return equal;
    }

    @Override
    public final float getCurrentZoom() {
        // Zoom belongs to the container, so both sides report the same value.
        return this.spread.getCurrentZoom();
    }

    @Override
    public final byte[] getGraphicAnnot() {
        PageContainer spread = this.spread;
        // The first page reads graphicAnnot and the other side reads secondGraphicAnnot.
        return this.isFirstPage ? spread.graphicAnnot : spread.secondGraphicAnnot;
    }

    @Override
    public final int getIndexInBook() {
        return this.page.index;
    }

    @Override
    public final PageActionListener getPageActionListener() {
        return this.spread.getPageActionListener();
    }

    @Override
    public final Hyperlink getPageLink() {
        // Builds a fresh PageLocation on each call from the side's own page index, not from the
        // spread's.
        return new PageLocation(this.page.index);
    }

    @Override
    public final RectF getPageRectOnScreen() {
        // Example: spread left 0, right 800. The first page gets 0..400 and the other side gets
        // 400..800.
        RectF spreadRect = new RectF(this.spread.getPageRectOnScreen());
        // Works on a copy, so halving it leaves the rect the container returned unchanged.
        if (this.isFirstPage) {
            spreadRect.right -= spreadRect.width() / 2.0f;
        } else {
            spreadRect.left += spreadRect.width() / 2.0f;
        }
        return spreadRect;
    }

    @Override
    public final ViewGroup getView() {
        // Both sides return the same container, so the view is shared by the spread and is not per
        // side.
        return this.spread;
    }

    @Override
    public final void clearBalloons() {
        PageContainer spread = this.spread;
        if (this.isFirstPage || spread.pages[0] == null) {
            this.spread.clearBalloons();
        }
    }

    @Override
    public final void refreshContent() {
        PageContainer spread = this.spread;
        if (this.isFirstPage || spread.pages[0] == null) {
            this.spread.refreshContent();
        }
    }

    @Override
    public final PageView[] getNeighbourPages() {
        // A side lists only itself, never the other side of its spread.
        return new PageView[]{this};
    }

    @Override
    public final TextAnnotView getSelectedAnnotView() {
        // Delegates to the container's addAnnotation with this side's flag and returns its result.
        return this.spread.addAnnotation(this.isFirstPage);
    }

    @Override
    public final void dismissPopup() {
        // Maps to the container's clearAnnotations, passing this side's flag.
        this.spread.clearAnnotations(this.isFirstPage);
    }

    @Override
    public final void setBlockScroll(boolean block) {
        this.spread.setBlockScroll(block);
    }

    @Override
    public final void setBookmarked(boolean bookmarked) {
        // Updates the page first and only then asks the container to refresh its bookmarks.
        this.page.hidden = bookmarked;
        this.spread.refreshBookmarks();
    }

    @Override
    public final void setGraphicAnnot(byte[] instructions) {
        this.spread.setGraphicAnnots(this.isFirstPage, instructions);
    }

    @Override
    public final void setPageActionListener(PageActionListener pageActionListener) {
        this.spread.setPageActionListener(pageActionListener);
    }
}
