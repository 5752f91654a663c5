package com.ralralio.common.viewer.pageview;

import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.ralralio.common.document.Hyperlink;
import com.ralralio.common.media.UriDecrypter;
import com.ralralio.common.viewer.annotations.TextAnnotView;
import com.ralralio.common.viewer.search.SearchResult;

/**
 * Abstraction of a displayed page of a book.
 */
public interface PageView {
    /**
     * Zone of the page reported with each tactile touch or tap, so listeners can react by position
     * as well as by duration.
     */
    public enum TactileZone {
        RESERVED, LEFT_MARGIN, RIGHT_MARGIN, TOP_MARGIN, BOTTOM_MARGIN,
        TOP_LEFT_CORNER, TOP_RIGHT_CORNER, BOTTOM_LEFT_CORNER,
        BOTTOM_RIGHT_CORNER, MIDDLE_RECT, OUTSIDE_PAGE
    }

    /**
     * Horizontal placement requested through PageFactory.createAlignedPageView.
     */
    public enum Alignment {
        CENTER, LEFT, RIGHT
    }

    public ViewGroup getView();

    /**
     * @return current zoom ratio of the page
     */
    public float getCurrentZoom();

    /**
     * @return index of the page in the book
     */
    public int getIndexInBook();

    /**
     * Dismiss the popup shown over the page
     */
    public void dismissPopup();

    /**
     * Show or clear the bookmark mark on the page
     * 
     * @param bookmarked - whether to draw or clear the bookmark
     */
    public void setBookmarked(boolean bookmarked);

    /**
     * @return graphic annotation of the page, or null
     */
    public byte[] getGraphicAnnot();

    /**
     * Set the graphic annotation drawn over the page
     * 
     * @param svgData
     *            annotation data
     */
    public void setGraphicAnnot(byte[] svgData);
    
    /**
     * @return page views adjacent to this page
     */
    public PageView[] getNeighbourPages();
    
    /**
     * Remove the annotation balloons
     */
    public void clearBalloons();

    /**
     * Re-render the content of the page
     */
    public void refreshContent();
    
    /**
     * @param isBlocked - whether scrolling is blocked
     */
    public void setBlockScroll(boolean isBlocked);

    /**
     * Highlight the given search results
     */
    public void highlightSearchResults(SearchResult[] markup);

    /**
     * Remove the search result highlights
     */
    public void clearSearchHighlights();
    
    /**
     * Reload the page content
     */
    public void reload();

    /**
     * Stop loading the page content
     */
    public void stopLoading();

    /**
     * Release the page content
     */
    public void recycle();

    /**
     * Lifecycle hooks; the host forwards its own onResume and onPause so the page can follow it.
     */
    public void onResume();

    public void onPause();

    public boolean isLinkTarget(int annotId);

    /**
     * @return whether the page is bookmarked, the flag that setBookmarked sets
     */
    public boolean isRendered();

    /**
     * Open the given link
     */
    public void openLink(Hyperlink partId);
    
    /**
     * Show a popup for the given link
     */
    public void showLinkPopup(String frameId, Hyperlink href, UriDecrypter decrypter);

    /**
     * Set the listener for page gestures
     */
    public void setPageActionListener(PageActionListener listener);

    /**
     * @return whatever was previously assigned, possibly null
     */
    public PageActionListener getPageActionListener();

    /**
     * @return link to this page
     */
    public Hyperlink getPageLink();
    
    /**
     * Attach an overlay view on top of the page-view
     */
    public boolean attachOverlay(ViewGroup overlay);

    /**
     * Remove the balloon of the given annotation
     */
    public void removeAnnotationBalloon(TextAnnotView annot);
    
    /**
     * Anchor the given note to the content at its position. Reflowable pages look the position up
     * in the page script and run onAnchored (when not null) once the note has moved there.
     * 
     * @return true when the note needs no lookup
     */
    public boolean anchorAnnotation(TextAnnotView annot, Runnable onAnchored);
    
    /**
     * @return annotation view selected by user if any
     */
    public TextAnnotView getSelectedAnnotView();
    
    /**
     * Bounds of the page in screen coordinates, as opposed to the page's own view coordinates.
     */
    public RectF getPageRectOnScreen();

    public void setSelectionIndex(int selectPoint);

    public void handleTouch(MotionEvent event);
}
