/*
 * Shows an HTML book as a single page by wrapping the media player that plays its index file, and
 * answers the viewer's page interface for a page that never moves, zooms or carries annotations.
 * The player is added, hooked for taps and started in the constructor, so a page view is live as
 * soon as it is built. onResume and onPause start and pause that same player, and recycle releases
 * it. Taps reach the viewer only through the page action listener, which stays null until the
 * viewer sets it.
 */
package com.ralralio.common.viewer.pageview.web;

import android.content.Context;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ralralio.common.document.Hyperlink;
import com.ralralio.common.document.PageLocation;
import com.ralralio.common.media.MediaView;
import com.ralralio.common.media.SingleTapListener;
import com.ralralio.common.media.UriDecrypter;
import com.ralralio.common.viewer.annotations.TextAnnotView;
import com.ralralio.common.viewer.pageview.PageActionListener;
import com.ralralio.common.viewer.pageview.PageView;
import com.ralralio.common.viewer.search.SearchResult;

/**
 * The one page of an HTML book: the player that shows the index file. A single tap on the page
 * that its scripts pass on is a click on the page; it has no notes, drawings or highlights.
 */
public final class HtmlBookPageView extends FrameLayout implements PageView, SingleTapListener {
    final MediaView player;

    PageActionListener pageActionListener;

    /**
     * The player fills the whole frame, this page receives its single taps, and playback begins at
     * once with no separate start call.
     */
    public HtmlBookPageView(Context context, MediaView player) {
        super(context);
        this.player = player;
        addView(player, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        player.setOnSingleTapListener(this);
        player.start();
    }

    /**
     * The tap position is ignored, because the page has no links or annotations to hit-test. A tap
     * that arrives before setPageActionListener is dropped, and this view is passed as both the
     * page and the view that was clicked.
     */
    @Override
    public void onSingleTap(int x, int y) {
        if (pageActionListener != null) {
            pageActionListener.onPageClick(this, this);
        }
    }

    @Override
    public ViewGroup getView() { return this; }

    /**
     * The viewer never scales this page, so its zoom stays at 1.
     */
    @Override
    public float getCurrentZoom() { return 1; }

    @Override
    public int getIndexInBook() { return 0; }

    @Override
    public void dismissPopup() { }

    @Override
    public void setBookmarked(boolean bookmarked) { }

    @Override
    public byte[] getGraphicAnnot() { return null; }

    @Override
    public void setGraphicAnnot(byte[] svgData) { }

    /**
     * The book has no other pages, so the only neighbour is this page itself.
     */
    @Override
    public PageView[] getNeighbourPages() { return new PageView[]{this}; }

    @Override
    public void clearBalloons() { }

    @Override
    public void refreshContent() { }

    @Override
    public void setBlockScroll(boolean isBlocked) { }

    @Override
    public void highlightSearchResults(SearchResult[] markup) { }

    @Override
    public void clearSearchHighlights() { }

    @Override
    public void reload() { }

    @Override
    public void stopLoading() { }

    /**
     * Releases the player, so the view cannot play again after it has been recycled.
     */
    @Override
    public void recycle() {
        player.release();
    }

    @Override
    public void onResume() {
        player.start();
    }

    @Override
    public void onPause() {
        player.pause();
    }

    @Override
    public boolean isLinkTarget(int annotId) { return false; }

    /**
     * Reports itself as always rendered, because loading is left to the player and there is no
     * separate render step to wait for.
     */
    @Override
    public boolean isRendered() { return true; }

    @Override
    public void openLink(Hyperlink partId) { }

    @Override
    public void showLinkPopup(String frameId, Hyperlink href, UriDecrypter decrypter) { }

    @Override
    public void setPageActionListener(PageActionListener listener) { pageActionListener = listener; }

    @Override
    public PageActionListener getPageActionListener() { return pageActionListener; }

    /**
     * Index 0 matches getIndexInBook and the index the search results point to.
     */
    @Override
    public Hyperlink getPageLink() { return new PageLocation(0); }

    @Override
    public boolean attachOverlay(ViewGroup overlay) { return false; }

    @Override
    public void removeAnnotationBalloon(TextAnnotView annot) { }

    /**
     * No note can be anchored on this page, and onAnchored is never run.
     */
    @Override
    public boolean anchorAnnotation(TextAnnotView annot, Runnable onAnchored) { return false; }

    @Override
    public TextAnnotView getSelectedAnnotView() { return null; }

    /**
     * Built from the origin and the view's current size, so it is empty until the view has been
     * laid out.
     */
    @Override
    public RectF getPageRectOnScreen() { return new RectF(0, 0, getWidth(), getHeight()); }

    @Override
    public void setSelectionIndex(int selectPoint) { }

    @Override
    public void handleTouch(MotionEvent event) { }
}
