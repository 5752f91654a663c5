/*
 * Hosts a single page or a two-page spread. A HotspotSurfaceView fills the layout, and text
 * annotation balloons and media views sit on top of it. The surface reports the on-screen page
 * rectangle through onRectChanged, which moves media and balloons into place and then notifies
 * layoutListeners. Touches pass through onInterceptTouchEvent, which tracks a pressed hotspot and
 * fires it on release, and then feed the GestureDetector; its TapListener routes taps, double taps
 * and long presses back through dispatchTap, zoneAt and pageAt. Search results are kept in the
 * links and linkIds arrays, which openLink later uses to make an annotation or a highlight blink.
 */
package com.ralralio.common.viewer.pageview.gesture;

import android.content.Context;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ralralio.common.Ralralio;
import com.ralralio.common.document.Hotspot;
import com.ralralio.common.document.Hyperlink;
import com.ralralio.common.document.PageLocation;
import com.ralralio.common.document.TextAnnotation;
import com.ralralio.common.document.ibk.PageWithHotspots;
import com.ralralio.common.media.MediaPlayerFactory;
import com.ralralio.common.media.MediaView;
import com.ralralio.common.media.UriDecrypter;
import com.ralralio.common.viewer.annotations.TextAnnotView;
import com.ralralio.common.viewer.pageview.PageActionListener;
import com.ralralio.common.viewer.pageview.PageActionListener.TapDuration;
import com.ralralio.common.viewer.pageview.PageView;
import com.ralralio.common.viewer.pageview.PageView.TactileZone;
import com.ralralio.common.viewer.search.IBKTextSearchResult;
import com.ralralio.common.viewer.search.SearchResult;
import com.ralralio.common.viewer.search.TextAnnotSearchResult;
import com.ralralio.pdfengine.PDFSurfaceView;

import org.apache.commons.lang3.ArrayUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.UUID;

final public class PageContainer extends RelativeLayout implements PageView, PageRectListener {
    /**
     * Every relayout in onRectChanged calls onPageViewReady on each listener, not just the first
     * relayout.
     */
    public ArrayList<PageViewCallback> layoutListeners = new ArrayList();
    /**
     * Holds one entry for a single page, or two (left, then right) for a spread. The code checks
     * spread entries for null before using them.
     */
    PageWithHotspots[] pages;
    /**
     * Holds the last page rectangle reported by the surface. It stays null until the first
     * onRectChanged, and until then zoneAt, pageAt and the hotspot lookup do no hit-testing.
     */
    RectF pageRect;
    /**
     * Balloons of the single page or the left spread page; secondAnnots holds those of the right
     * page. Both are changed by replacing the whole array.
     */
    TextAnnotView[] firstAnnots = new TextAnnotView[0];
    TextAnnotView[] secondAnnots = new TextAnnotView[0];
    /**
     * When annotation results (type 4) set these, they run parallel to linkIds. Text results (type
     * 1) fill links alone, and openLink tells the two cases apart by comparing the lengths.
     */
    Hyperlink[] links;
    UUID[] linkIds;
    /**
     * getCurrentZoom multiplies this base zoom by the surface's own zoom level.
     */
    float zoom;
    /**
     * Sets how many milliseconds a press must last before a hotspot is highlighted or fired.
     * setLinkPrioritized sets it to 0 or 200.
     */
    long longPressDelay;
    byte[] graphicAnnot;
    byte[] secondGraphicAnnot;
    /**
     * While true, isLinkTarget returns true without consulting the surface.
     */
    boolean blockScroll;
    /**
     * recycle sets this flag and onPause clears it. recycle posts a refresh only while it is
     * clear, and onPause releases media only while it is set.
     */
    boolean mediaActive = false;

    /**
     * Media views currently added as children. onRectChanged lays them out again, and
     * onInterceptTouchEvent lets touches inside them through untouched.
     */
    ArrayList<MediaView> mediaViews = new ArrayList<>();

    PageActionListener actionListener;
    HotspotSurfaceView surface;
    GestureDetector gestureDetector;

    /**
     * Views paused by reload, so that clearBalloons restarts only those.
     */
    ArrayList<MediaView> pausedMedia = new ArrayList<>();
    /**
     * Position of ACTION_DOWN. A later move of more than 5 dp from it cancels the pressed hotspot.
     */
    float downX;
    float downY;

    /**
     * Builds a spread. Passing true as the last flag removes the hold delay, so hotspots react as
     * soon as they are pressed.
     */
    public PageContainer(Context context, File ebook, PageWithHotspots first, PageWithHotspots second,
                  float zoom, int focusDuration, boolean longPressEvents) {
        super(context);
        pages = new PageWithHotspots[] {first, second};
        initialize(context, new HotspotSurfaceView(context, ebook, first, second, focusDuration), zoom);
        setLinkPrioritized(longPressEvents);
    }

    /**
     * Builds a single page. The right flag goes only to the surface; pages gets one entry.
     */
    public PageContainer(Context context, File ebook, PageWithHotspots page, boolean right,
                  float zoom, int focusDuration, boolean linkPriority) {
        super(context);
        pages = new PageWithHotspots[] {page};
        initialize(context, new HotspotSurfaceView(context, ebook, page, right, focusDuration), zoom);
        setLinkPrioritized(linkPriority);
    }

    private void initialize(Context c, HotspotSurfaceView surface, float zoom) {
        this.zoom = zoom;
        this.surface = surface;
        // Registering this container as the surface's rect listener is what delivers
        // page-rectangle updates to onRectChanged.
        surface.setOnPageViewRectChangeListener(this);
        addView(surface, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // A single TapListener handles both the gesture callbacks and the double-tap callbacks.
        TapListener tapListener = new TapListener(this);
        gestureDetector = new GestureDetector(c, tapListener);
        gestureDetector.setOnDoubleTapListener(tapListener);
    }

    /**
     * Creates an empty balloon, appends it to the left or right list and adds it as a child. This
     * method does not position it; onRectChanged applies its bounds.
     */
    public final TextAnnotView addAnnotation(boolean firstPage) {
        TextAnnotView annotView = new TextAnnotView(getContext(), new TextAnnotation(), this);
        if (firstPage) {
            firstAnnots = (TextAnnotView[]) ArrayUtils.add(firstAnnots, annotView);
        } else {
            secondAnnots = (TextAnnotView[]) ArrayUtils.add(secondAnnots, annotView);
        }
        addView(annotView);
        return annotView;
    }

    // Additional methods
    PageView pageAt(float x) {
        // Returns this container for a single page, or before the first layout. In a spread it
        // picks the side by comparing x with the midpoint of pageRect: with left 0 and right 800,
        // x = 399 gives the left page. An empty side gives null.
        PageView page = this;
        if (pages.length > 1 && pageRect != null) {
            if (x < 0.5 * (pageRect.left + pageRect.right)) {
                page = pages[0] != null ? new SpreadSidePageView(this, pages[0], true) : null;
            } else{
                page = pages[1] != null ? new SpreadSidePageView(this, pages[1], false) : null;
            }
        }
        return page;
    }

    /**
     * Turns a tap in container coordinates into a point relative to the tapped page and reports it
     * as a SHORT tap. A tap on an empty spread side reports the raw point with OUTSIDE_PAGE.
     */
    void dispatchTap(float x, float y) {
        if (actionListener != null) {
            TactileZone zone;
            Point point;
            PageView page = pageAt(x);
            if (page != null) {
                RectF pageRect = page.getPageRectOnScreen();
                point = new Point(Math.round(x - pageRect.left), Math.round(y - pageRect.top));
                // The zone is computed against the container's whole pageRect, not against the
                // rectangle of the side that was tapped.
                zone = zoneAt(x, y);
            } else {
                point = new Point(Math.round(x), Math.round(y));
                zone = TactileZone.OUTSIDE_PAGE;
            }
            actionListener.onTactileTap(page, this, point, zone, TapDuration.SHORT);
        }
    }

    /**
     * Called from ACTION_UP once a hotspot has been pressed for at least longPressDelay.
     */
    void notifyHotspot(Hotspot hotspot) {
        if (actionListener != null) {
            actionListener.onLinkClick(this, hotspot);
        }
    }

    @Override
    public final void onRectChanged(RectF layoutRect) {
        pageRect = layoutRect;
        // Auto-layout media views
        Iterator iterator = mediaViews.iterator();
        while (iterator.hasNext()) {
            MediaView view = (MediaView) iterator.next();
            // mapRect fits the media view into the new page rectangle. Margins are rounded down
            // and sizes rounded up, so the view covers fractional pixel edges.
            RectF rect = view.mapRect(pageRect);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
            params.leftMargin = (int) Math.floor(rect.left);
            params.topMargin = (int) Math.floor(rect.top);
            params.width = (int) Math.ceil(rect.width());
            params.height = (int) Math.ceil(rect.height());
            view.setLayoutParams(params);
        }
        // Auto-layout text annotation views
        if (pages.length > 1) {
            TextAnnotView[] annots;
            int count;
            if (firstAnnots.length > 0) {
                // In a spread, left balloons get the left half of the rectangle and right balloons
                // the right half: a rectangle from 0 to 800 gives 0..400 and 400..800.
                RectF adjusted = new RectF(layoutRect);
                adjusted.right -= adjusted.width() / 2f;
                annots = firstAnnots;
                count = annots.length;
                for (int index = 0; index < count; index++) annots[index].applyBounds(adjusted);
            }
            if (secondAnnots.length > 0) {
                RectF adjusted = new RectF(layoutRect);
                adjusted.left += adjusted.width() / 2f;
                annots = secondAnnots;
                count = annots.length;
                for (int index = 0; index < count; index++) annots[index].applyBounds(adjusted);
            }
        } else {
            // For a single page only firstAnnots is laid out; secondAnnots is not touched here.
            for (TextAnnotView annot : firstAnnots) {
                annot.applyBounds(layoutRect);
            }
        }
        // Listeners run after media and balloons have been repositioned.
        for (PageViewCallback listener : layoutListeners) {
            listener.onPageViewReady(this);
        }
    }

    /**
     * Handles only the side chosen by firstPage. Each view's layout listener is detached before
     * the view is removed, and then the array is reset to empty.
     */
    void clearAnnotations(boolean firstPage) {
        if (firstPage && firstAnnots.length > 0) {
            for (TextAnnotView view : firstAnnots) {
                view.detachLayoutListener();
                removeView(view);
            }
            firstAnnots = new TextAnnotView[0];
        }
        if (!firstPage && secondAnnots.length > 0) {
            for (TextAnnotView view : secondAnnots) {
                view.detachLayoutListener();
                removeView(view);
            }
            secondAnnots = new TextAnnotView[0];
        }
    }

    TactileZone zoneAt(float x, float y) {
        TactileZone result = TactileZone.OUTSIDE_PAGE;
        if (pageRect != null && pageRect.contains(x, y)) {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // Splits pageRect into a 3x3 grid whose border is 10% of the smaller screen dimension.
            // On a 1080x1920 screen the border is 108 px, so a point 50 px right of pageRect.left
            // at mid-height is LEFT_MARGIN. The x tests run first, so if the page is narrower than
            // two borders the left column wins. Points outside pageRect are OUTSIDE_PAGE.
            float border = Math.min(metrics.widthPixels, metrics.heightPixels) * 0.1f;
            float right = pageRect.right - border;
            float bottom  = pageRect.bottom - border;
            float left = pageRect.left + border;
            float top = pageRect.top + border;
            if (x < left) {
                if (y < top) result = TactileZone.TOP_LEFT_CORNER;
                else if (y > bottom) result = TactileZone.BOTTOM_LEFT_CORNER;
                else  result = TactileZone.LEFT_MARGIN;
            } else if (x > right) {
                if (y < top) result = TactileZone.TOP_RIGHT_CORNER;
                else if (y > bottom) result = TactileZone.BOTTOM_RIGHT_CORNER;
                else result = TactileZone.RIGHT_MARGIN;
            } else if (y < top) result = TactileZone.TOP_MARGIN;
            else if (y > bottom) result = TactileZone.BOTTOM_MARGIN;
            else result = TactileZone.MIDDLE_RECT;
        }
        return result;
    }

    @Override
    public final void setSelectionIndex(int index) {
        // Intentionally empty
    }

    @Override
    public final void handleTouch(MotionEvent evt) {
        // Intentionally empty
    }

    /**
     * Returns the first page's hidden flag, the same flag that setBookmarked writes and
     * refreshBookmarks reads.
     */
    @Override
    public final boolean isRendered() {
        return pages[0] != null && pages[0].hidden;
    }

    @Override
    public final PageActionListener getPageActionListener() {
        return actionListener;
    }

    @Override
    public final void clearSearchHighlights() {
        // Nulling links and linkIds also stops openLink from matching earlier results.
        surface.clearHighlights();
        links = null;
        linkIds = null;
    }

    @Override
    public final void highlightSearchResults(SearchResult[] searchResults) {
        // The resultType of the first entry decides how the whole array is handled and what every
        // entry is cast to.
        if (searchResults != null && searchResults.length > 0) {
            // Type 1 is text hits. Each rectangle is copied and paired with its result's link, so
            // links gains one entry per rectangle: two results with 3 and 1 rectangles add 4
            // links.
            if (searchResults[0].resultType == 1) {
                ArrayList<RectF> rectList = new ArrayList<>();
                ArrayList<Hyperlink> links = new ArrayList<>();
                Hyperlink link = searchResults[0].link;
                if (link instanceof PageLocation) {
                    for (SearchResult result : searchResults) {
                        RectF[] rects = ((IBKTextSearchResult)result).rects;
                        int count = rects.length;
                        for (int index = 0; index < count; index++) {
                            RectF rect = rects[index];
                            rectList.add(new RectF(rect));
                            links.add(result.link);
                        }
                    }
                    // rightSide is true only when the first result's page index equals the right
                    // spread page's index.
                    boolean rightSide = pages.length > 1 && pages[1] != null
                            && pages[1].index == ((PageLocation) link).page;
                    surface.addHighlights(rightSide, rectList.toArray(new RectF[rectList.size()]));
                    // Repeated calls append, so links keeps growing until clearSearchHighlights
                    // runs.
                    if (this.links == null) {
                        this.links = links.toArray(new Hyperlink[links.size()]);
                    } else {
                        this.links = (Hyperlink[]) ArrayUtils.addAll(this.links,
                                links.toArray(new Hyperlink[links.size()]));
                    }
                }
            } else  if (searchResults[0].resultType == 4) {
                // Type 4 is annotation hits. links and linkIds grow together: the call appends
                // when the two arrays are already parallel and starts over otherwise, which drops
                // any type-1 links added before.
                int copyIndex;
                if (links != null && linkIds != null && links.length == linkIds.length) {
                    copyIndex = links.length;
                    links = Arrays.copyOf(links, copyIndex + searchResults.length);
                    linkIds = Arrays.copyOf(linkIds, copyIndex + searchResults.length);
                } else {
                    copyIndex = 0;
                    links = new Hyperlink[searchResults.length];
                    linkIds = new UUID[searchResults.length];
                }
                for (int i = 0; i < searchResults.length; i++) {
                    links[copyIndex + i] = searchResults[i].link;
                    TextAnnotSearchResult result = (TextAnnotSearchResult) searchResults[i];
                    linkIds[copyIndex + i] = result.uuid;
                }
            }
        }
    }

    public final ViewGroup getFullscreenContainer() {
        return this;
    }

    @Override
    public final boolean attachOverlay(ViewGroup overlay) {
        Log.e("Ralralio", "This should never happen");
        return false;
    }

    /**
     * A null array leaves that side as it is. A non-null array replaces it: the old views are
     * detached and removed before the new ones are added. The new views are not positioned until
     * onRectChanged.
     */
    public final void setAnnotations(TextAnnotView[] left, TextAnnotView[] right) {
        if (left != null) {
            for (TextAnnotView view : firstAnnots) {
                view.detachLayoutListener();
                removeView(view);
            }
            firstAnnots = left;
            for (TextAnnotView view : firstAnnots) {
                addView(view);
            }
        }
        if (right != null) {
            for (TextAnnotView view : secondAnnots) {
                view.detachLayoutListener();
                removeView(view);
            }
            secondAnnots = right;
            for (TextAnnotView view : secondAnnots) {
                addView(view);
            }
        }
    }

    @Override
    public final byte[] getGraphicAnnot() {
        return graphicAnnot;
    }

    /**
     * Stores the image for one side and then passes both sides' images to the surface.
     */
    public final void setGraphicAnnots(boolean left, byte[] image) {
        if (left) {
            graphicAnnot = image;
        } else {
            secondGraphicAnnot = image;
        }
        surface.updateGraphicAnnots(graphicAnnot, secondGraphicAnnot);
    }

    @Override
    public final void setGraphicAnnot(byte[] image) {
        graphicAnnot = image;
        surface.updateGraphicAnnots(graphicAnnot, secondGraphicAnnot);
    }


    @Override
    public final ViewGroup getView() {
        return this;
    }

    public final PageWithHotspots[] getPages() {
        return pages;
    }

    @Override
    public final float getCurrentZoom() {
        return zoom * surface.getCurrentZoomLevel();
    }

    @Override
    public final PageView[] getNeighbourPages() {
        PageView[] pageViews;
        // In a spread, returns two new side views, with null for an empty side. For a single page
        // it returns only this container.
        if (pages.length > 1) {
            pageViews = new PageView[] {
                    pages[0] != null ?
                            new SpreadSidePageView(this, pages[0], true) : null,
                    pages.length > 1 && pages[1] != null ?
                            new SpreadSidePageView(this, pages[1], false) : null};
        } else {
            pageViews = new PageView[] { this };
        }
        return pageViews;
    }

    /**
     * Passing true removes the 200 ms hold, so hotspots highlight on press and fire on any
     * release.
     */
    public final void setLinkPrioritized(boolean activateOnPressDown) {
        longPressDelay = activateOnPressDown ? 0L : 200L;
    }

    @Override
    public final void recycle() {
        // The mediaActive check means at most one HotspotRefreshTask is posted until onPause
        // clears the flag.
        if (!mediaActive) {
            mediaActive = true;
            Ralralio.postOnMainThread(new HotspotRefreshTask(this));
        }
    }

    @Override
    public final void setPageActionListener(PageActionListener listener) {
        actionListener = listener;
    }

    @Override
    public final void stopLoading() {
        // Marks the native page context as not visible; onResume sets the flag back.
        PDFSurfaceView.setVisiblePage(surface.contextHandle, false);
    }

    @Override
    public final void reload() {
        // Pauses every playing media view that pausedMedia does not already hold and records it
        // there. The inner do-while skips views that are idle or already recorded.
        Iterator iterator = mediaViews.iterator();
        while (true) {
            MediaView view;
            do {
                if (!iterator.hasNext()) {
                    return;
                }
                view = (MediaView) iterator.next();
            } while (!view.isPlaying() || pausedMedia.contains(view));
            view.pause();
            pausedMedia.add(view);
        }
    }

    @Override
    public final Hyperlink getPageLink() {
        // Points at the first page's index, or -1 when the left spread side is empty.
        return new PageLocation(pages[0] != null ? pages[0].index : -1);
    }

    @Override
    public final void openLink(Hyperlink link) {
        // Links are matched by identity with ==, not with equals, so only the objects stored by
        // highlightSearchResults can match.
        if (this.links != null) {
            // Parallel arrays mean annotation results. The code makes the first balloon whose
            // annotation uuid matches blink, searching the left side first and then the right.
            if (linkIds != null && linkIds.length == links.length) {
                for (int i = 0; i < links.length; i++) {
                    if (links[i] == link) {
                        UUID uuid = linkIds[i];
                        boolean found = false;
                        for (TextAnnotView view : firstAnnots) {
                            if (view.getTextAnnot().uuid.equals(uuid)) {
                                view.startBlink();
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            for (TextAnnotView view : secondAnnots) {
                                if (view.getTextAnnot().uuid.equals(uuid)) {
                                    view.startBlink();
                                    return;
                                }
                            }
                        }
                        return;
                    }
                }
            } else {
                // Otherwise the links are text highlights. Any earlier blink task is cancelled
                // first, so it does not run alongside the new one. The cancel happens even when no
                // link matches.
                if (pendingLinkTask != null) {
                    Ralralio.cancelOnMainThread(pendingLinkTask);
                }
                for (int i = 0; i < this.links.length; i++) {
                    if (this.links[i] == link) {
                        pendingLinkTask = new HighlightBlinkTask(this, i);
                        // The task is run at once on the calling thread, not posted.
                        pendingLinkTask.run();
                        break;
                    }
                }
            }
        }
    }

    /**
     * The last blink task started by openLink, kept so that the next call can cancel it on the
     * main thread.
     */
    HighlightBlinkTask pendingLinkTask;

    @Override
    public final void removeAnnotationBalloon(TextAnnotView balloon) {
        // Both sides are checked, and a balloon found on neither side is ignored.
        int index = ArrayUtils.indexOf(firstAnnots, balloon);
        if (index >= 0) {
            balloon.detachLayoutListener();
            removeView(balloon);
            firstAnnots = (TextAnnotView[]) ArrayUtils.remove(firstAnnots, index);
        }
        index = ArrayUtils.indexOf(secondAnnots, balloon);
        if (index >= 0) {
            balloon.detachLayoutListener();
            removeView(balloon);
            secondAnnots = (TextAnnotView[]) ArrayUtils.remove(secondAnnots, index);
        }
    }

    @Override
    public final void showLinkPopup(String directory, Hyperlink link, UriDecrypter decrypter) {
        // Only Hotspot links open media. If the factory returns null, nothing is added.
        if (link instanceof Hotspot) {
            MediaView view = MediaPlayerFactory.create(getContext(), directory, (Hotspot) link, decrypter);
            if (view != null) {
                // The initial placement uses the current pageRect; because the view is also added
                // to mediaViews, onRectChanged handles later relayouts.
                RectF rect = view.mapRect(pageRect);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) Math.ceil(rect.width()),
                        (int) Math.ceil(rect.height()));
                params.leftMargin = (int) Math.floor(rect.left);
                params.topMargin = (int) Math.floor(rect.top);
                params.bottomMargin = Integer.MIN_VALUE;
                params.rightMargin = Integer.MIN_VALUE;
                addView(view, params);
                mediaViews.add(view);
                // On completion, CompletionRemover takes the view out of mediaViews and out of the
                // layout. Taps on the view are offset by rect and sent to dispatchTap.
                view.setOnCompletionListener(new CompletionRemover(this));
                view.setOnSingleTapListener(new OffsetTapListener(this, rect));
                view.start();
            }
        }
    }

    @Override
    public final void refreshContent() {
        // Each completion listener is cleared before release, so that a close callback cannot
        // remove entries from mediaViews while the list is being iterated.
        Iterator iterator = mediaViews.iterator();
        while (true) {
            if (!iterator.hasNext()) {
                mediaViews.clear();
                break;
            }
            MediaView view = (MediaView) iterator.next();
            view.setOnCompletionListener(null);
            view.release();
            removeView(view);
        }
        removeView(surface);
        // The balloons are detached and removed, but firstAnnots and secondAnnots keep their
        // entries.
        TextAnnotView[] first = firstAnnots;
        int count = first.length;
        for(int index = 0; index < count; index++) {
            TextAnnotView view = first[index];
            view.detachLayoutListener();
            removeView(view);
        }
        TextAnnotView[] second = secondAnnots;
        count = second.length;

        for(int index = 0; index < count; index++) {
            TextAnnotView view = second[index];
            view.detachLayoutListener();
            removeView(view);
        }
    }

    @Override
    public final RectF getPageRectOnScreen() {
        // Returns a copy of the surface's rectangle, so changing the result does not affect the
        // surface.
        RectF rectF = new RectF();
        rectF.set(surface.pageViewRect);
        return rectF;
    }

    @Override
    public final void clearBalloons() {
        // Resumes media that reload paused, skipping any view no longer in mediaViews, and then
        // forgets them all.
        for (MediaView view : pausedMedia) {
            if (mediaViews.contains(view)) {
                view.start();
            }
        }
        pausedMedia.clear();
    }

    @Override
    public final void setBlockScroll(boolean blocked) {
        blockScroll = blocked;
    }

    @Override
    public final boolean isLinkTarget(int velocityX) {
        // Returns true when scrolling is blocked. Otherwise it checks whether the page still
        // reaches, within 0.5 px, past the edge the fling moves toward: velocityX > 0 with the
        // page's left at -20 gives true. The answer is cached in the surface's multiTouch; with
        // velocityX 0 and nothing cached, the result is false.
        if (!blockScroll) {
            HotspotSurfaceView view = surface;
            boolean canScroll;
            if (view.multiTouch != null) {
                canScroll = view.multiTouch;
            } else {
                // Cache whether the page still extends beyond the edge in that direction
                if (velocityX > 0) {
                    view.multiTouch = view.getPageViewRect().left < -0.5;
                } else if (velocityX < 0) {
                    view.multiTouch = view.getPageViewRect().right > view.getWidth() + 0.5;
                }
                canScroll = view.multiTouch != null ? view.multiTouch.booleanValue() : false;
            }
            if (!canScroll) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final TextAnnotView getSelectedAnnotView() {
        // Each call creates a new empty balloon on the first or single page and adds it.
        return this.addAnnotation(true);
    }

    @Override
    public final int getIndexInBook() {
        // Returns the first page's index, else the right page's index, else -1.
        return pages.length > 0 && pages[0] != null ? pages[0].index
                : pages.length > 1 && pages[1] != null ? pages[1].index : -1;
    }

    public final ScaleGestureDetector getScaleDetector() {
        return surface.scaleDetector;
    }

    public final void refreshBookmarks() {
        // Passes each side's hidden flag to the surface; an empty spread side counts as false.
        boolean hideL = false;
        boolean hideR = false;
        if (pages.length == 1) {
            hideL = pages[0].hidden;
        } else {
            if (pages[0] != null) {
                hideL = pages[0].hidden;
            }
            if (pages[1] != null) {
                hideR = pages[1].hidden;
            }
        }
        surface.updateBookmarkState(hideL, hideR);
    }

    @Override
    public final void dismissPopup() {
        // Clears both sides in a spread; a single page uses only firstAnnots.
        clearAnnotations(true);
        if (pages.length > 1) {
            clearAnnotations(false);
        }
    }

    @Override
    public final boolean anchorAnnotation(TextAnnotView view, Runnable task) {
        return true;
    }

    @Override
    public final void setBookmarked(boolean bookmarked) {
        // Only the first page's hidden flag is written; the right spread page is left as it is.
        if (pages[0] != null) {
            pages[0].hidden = bookmarked;
        }
        refreshBookmarks();
    }

    @Override
    public final void onResume() {
        PDFSurfaceView.setVisiblePage(surface.contextHandle, true);
    }

    @Override
    public final void onPause() {
        // Works on a copy because entries are removed from mediaViews inside the loop. The
        // released views stay in the layout here.
        if (mediaActive) {
            mediaActive = false;
            MediaView[] localView = mediaViews.toArray(new MediaView[mediaViews.size()]);
            for (MediaView view : localView) {
                view.release();
                mediaViews.remove(view);
            }
        }
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent event) {
        float xCoord = event.getX();
        float yCoord = event.getY();
        // A touch inside any media view returns false at once, so the media gets it and no hotspot
        // or gesture tracking takes place.
        for (MediaView view : mediaViews) {
            if (xCoord >= view.getLeft() && xCoord <= view.getRight()
                    && yCoord >= view.getTop() && yCoord <= view.getBottom()) {
                return false;
            }
        }
        DisplayMetrics metrics;
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                downX = xCoord;
                downY = yCoord;
                // Balloons have first claim on a press: if the press lands on one, no hotspot is
                // tracked.
                boolean consumed = false;
                for (TextAnnotView view : firstAnnots) {
                    if (view.containsPoint(xCoord - view.getLeft(), yCoord - view.getTop())) {
                        consumed = true;
                        break;
                    }
                }
                if (!consumed) {
                    for (TextAnnotView view : secondAnnots) {
                        if (view.containsPoint(xCoord - view.getLeft(), yCoord - view.getTop())) {
                            consumed = true;
                            break;
                        }
                    }
                }
                if (!consumed && pageRect != null) {
                    // Hotspot bounds are compared in page-relative units, so the touch is
                    // normalised: x = 300 on a page spanning 100 to 500 gives 0.5. The first
                    // hotspot that contains the point wins.
                    float relX = (xCoord - pageRect.left) / pageRect.width();
                    float relY = (yCoord - pageRect.top) / pageRect.height();
                    for (Hotspot hotspot : surface.getHotspots()) {
                        if (hotspot.getBounds().contains(relX, relY)) {
                            activeHotspot = hotspot;
                            // Subtracts the time already passed since the down event, so the
                            // highlight appears longPressDelay after the press, or at once if that
                            // time has passed. With a 200 ms delay and 30 ms elapsed, the task is
                            // posted for 170 ms later.
                            long eventDelta = SystemClock.uptimeMillis() - event.getEventTime();
                            if (eventDelta >= longPressDelay) {
                                surface.setActiveHotspot(activeHotspot);
                            } else {
                                Ralralio.postOnMainDelayed(new ActiveHotspotTask(this),
                                        longPressDelay - eventDelta);
                            }
                            break;
                        }
                    }
                }
                break;
            // A second finger or a cancel drops the pressed hotspot.
            case MotionEvent.ACTION_POINTER_DOWN:
                // Intentional fall-through
            case MotionEvent.ACTION_CANCEL:
                if (activeHotspot != null) {
                    activeHotspot = null;
                    surface.setActiveHotspot(null);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (activeHotspot != null) {
                    metrics = getResources().getDisplayMetrics();
                    // Moving more than 5 dp from the down position on either axis cancels the
                    // press.
                    if (Math.abs(xCoord - downX) > 5.0f * metrics.density
                            || Math.abs(yCoord - downY) > 5.0f * metrics.density) {
                        activeHotspot = null;
                        surface.setActiveHotspot(null);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (activeHotspot != null) {
                    Hotspot hotspot = activeHotspot;
                    activeHotspot = null;
                    surface.setActiveHotspot(null);
                    // The hotspot fires only if it was held for at least longPressDelay. Returning
                    // true intercepts the gesture and skips the gesture detector for this event; a
                    // shorter release only clears the highlight.
                    long duration = event.getEventTime() - event.getDownTime();
                    if (duration >= longPressDelay) {
                        notifyHotspot(hotspot);
                        return true;
                    }
                }
                break;
        }
        // Every event that reaches this point feeds the gesture detector, and returning false lets
        // the children keep receiving touches.
        gestureDetector.onTouchEvent(event);
        return false;
    }

    /**
     * The hotspot under the current press. It is set on ACTION_DOWN and cleared on cancel, move
     * and release, and also by TapListener.
     */
    Hotspot activeHotspot;

}
