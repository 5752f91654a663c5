/*
 * PDF surface view that adds hotspots, search highlights and touch handling on top of the engine
 * view. A constructor builds either one page or a two-page spread; for a spread it maps each
 * page's unit coordinates into one shared unit square, with the left page in the left half.
 * onTouchEvent passes every event to a ScaleGestureDetector, whose PageScaleListener zooms through
 * applyScale, and turns single-finger moves into native scrolls. After each change the engine's
 * viewMatrix is copied into pageViewRect, and onReady reports that rectangle to the
 * PageRectListener. The dragging flag is shared with PageScaleListener so that a pan or pinch ends
 * with adjustViewport.
 */
package com.ralralio.common.viewer.pageview.gesture;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;

import com.ralralio.common.BoolResources;
import com.ralralio.common.Ralralio;
import com.ralralio.common.document.Hotspot;
import com.ralralio.common.document.ibk.PageWithHotspots;
import com.ralralio.common.library.ThumbnailService;
import com.ralralio.common.utility.HotspotDisplay;
import com.ralralio.pdfengine.PDFSurfaceView;

import org.apache.commons.lang3.ArrayUtils;

import java.io.File;

public final class HotspotSurfaceView extends PDFSurfaceView {
    /**
     * Read once from a boolean resource when the class loads; when true, the constructors give the
     * engine thumbnail files as preview images.
     */
    static boolean enablePagePreview;
    /**
     * For a spread, the first page's hotspots come first, then the second page's, all in spread
     * coordinates. Positions in this array are the indices used by setActiveHotspot and by the
     * overlay callbacks.
     */
    Hotspot[] hotspots;
    /**
     * Grows with each addHighlights call until clearHighlights swaps in an empty array.
     */
    RectF[] highlights;
    ScaleGestureDetector scaleDetector;
    PageRectListener rectListener;
    /**
     * Null for a single page. For a spread it holds each page's width and height as fractions of
     * the spread: {w0, h0, w1, h1}.
     */
    float[] pageScales;
    /**
     * Position of the tracked pointer at the last event, used to compute scroll deltas.
     */
    float lastX;
    float lastY;
    /**
     * True once a scroll or pinch has changed the view in the current gesture, so the gesture's
     * end runs adjustViewport.
     */
    boolean dragging;
    /**
     * Id of the pointer that drives scrolling; -1 while no pointer is tracked.
     */
    int activePointerId;
    /**
     * TRUE after a second pointer touches down; reset to null when the gesture ends.
     */
    Boolean multiTouch;

    static {
        enablePagePreview = Ralralio.getInstance().getResources().getBoolean(BoolResources.enable_page_preview);
    }

    public HotspotSurfaceView(Context _ctx, File _dir, PageWithHotspots _px, boolean _fillWidth, int _zoom) {
        super(_ctx, _px, _fillWidth, _zoom);
        this.dragging = false;
        this.activePointerId = -1;
        this.highlights = new RectF[0];
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Ralralio.getInstance());
        // The viewer's own hotspot display preference wins; without it, the app-wide
        // HotspotDisplay setting is used.
        int display = prefs.getInt("HotspotDisplay.viewer", HotspotDisplay.getHotspotDisplay());
        this.applyStyle(_px.objectNumber, _px.zoom, display, _px.rotation);
        if(enablePagePreview) {
            this.setPreviewPaths(ThumbnailService.getThumbFile(_dir, _px.index).getAbsolutePath(), null);
        }

        this.hotspots = _px.getHotspots();
        RectF[] bounds = new RectF[this.hotspots.length];

        for(int i = 0; i < this.hotspots.length; ++i) {
            bounds[i] = this.hotspots[i].getBounds();
        }

        // A single page has no second page, so the second bounds list is empty.
        this.updateHotspots(bounds, new RectF[0]);
        boolean hidden = _px.hidden;
        this.updateBookmarkState(hidden, false);
        this.setupGestures(_ctx);
    }

    public HotspotSurfaceView(Context _ctx, File _dir, PageWithHotspots _page0, PageWithHotspots _page1, int _zoom) {
        super(_ctx, _page0, _page1, _zoom);
        this.dragging = false;
        this.activePointerId = -1;
        this.highlights = new RectF[0];
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Ralralio.getInstance());
        int display = prefs.getInt("HotspotDisplay.viewer", HotspotDisplay.getHotspotDisplay());
        // Style, zoom and rotation come from the first page, or from the second when the first is
        // null; at least one page must be non-null.
        PageWithHotspots p = _page0 != null?_page0:_page1;
        this.applyStyle(p.objectNumber, p.zoom, display, p.rotation);
        if(enablePagePreview) {
            this.setPreviewPaths(_page0 != null?ThumbnailService.getThumbFile(_dir, _page0.index).getAbsolutePath():null, _page1 != null?ThumbnailService.getThumbFile(_dir, _page1.index).getAbsolutePath():null);
        }

        // A missing page counts as a zero-size rectangle, so only the other page sets the spread's
        // size.
        RectF firstRect = _page0 != null?_page0.getPageRect():new RectF();
        RectF secondRect = _page1 != null?_page1.getPageRect():new RectF();
        // The spread is twice as wide as the wider page and as tall as the taller one. Example:
        // pages 600x800 and 500x900 give total width 1200 and height 900, so the scales are 0.5,
        // 0.889, 0.417 and 1.0.
        float totalWidth = Math.max(firstRect.width(), secondRect.width()) * 2.0F;
        float maxHeight = Math.max(firstRect.height(), secondRect.height());
        float firstWidth = firstRect.width() / totalWidth;
        float firstHeight = firstRect.height() / maxHeight;
        float secondWidth = secondRect.width() / totalWidth;
        float secondHeight = secondRect.height() / maxHeight;
        this.pageScales = new float[]{firstWidth, firstHeight, secondWidth, secondHeight};
        Hotspot[] firstHotspots = _page0 != null?_page0.getHotspots():new Hotspot[0];
        Hotspot[] secondHotspots = _page1 != null?_page1.getHotspots():new Hotspot[0];
        if(firstHotspots.length > 0 || secondHotspots.length > 0) {
            // ArrayUtils.clone makes shallow copies, so writing transformed hotspots back does not
            // replace entries in the arrays the pages returned.
            firstHotspots = (Hotspot[])ArrayUtils.clone(firstHotspots);
            secondHotspots = (Hotspot[])ArrayUtils.clone(secondHotspots);
            // Left page fills the left half, right page the right half, both centred vertically
            firstRect.set(0.0F, 0.0F, firstWidth, firstHeight);
            // The left page ends at x = 0.5 and the right page starts there, so narrower pages sit
            // against the centre line. With the numbers above, the first page spans x 0 to 0.5 and
            // y 0.056 to 0.944, and the second spans x 0.5 to 0.917 and y 0 to 1.
            firstRect.offset(0.5F - firstWidth, 0.5F - firstHeight * 0.5F);
            secondRect.set(0.0F, 0.0F, secondWidth, secondHeight);
            secondRect.offset(0.5F, 0.5F - secondHeight * 0.5F);
            RectF unit = new RectF(0.0F, 0.0F, 1.0F, 1.0F);
            Matrix transform;
            (transform = new Matrix()).setRectToRect(unit, firstRect, Matrix.ScaleToFit.FILL);

            int i;
            for(i = 0; i < firstHotspots.length; ++i) {
                Hotspot hotspot = firstHotspots[i];
                firstHotspots[i] = hotspot.transform(transform);
            }

            transform.reset();
            transform.setRectToRect(unit, secondRect, Matrix.ScaleToFit.FILL);

            for(i = 0; i < secondHotspots.length; ++i) {
                Hotspot hotspot = secondHotspots[i];
                secondHotspots[i] = hotspot.transform(transform);
            }

            // The order here (first page, then second) must match the bounds lists passed to
            // updateHotspots, because indices into this array identify hotspots to the engine.
            this.hotspots = (Hotspot[])ArrayUtils.addAll(firstHotspots, secondHotspots);
            RectF[] firstBounds = new RectF[firstHotspots.length];

            for(i = 0; i < firstHotspots.length; ++i) {
                firstBounds[i] = firstHotspots[i].getBounds();
            }

            RectF[] secondBounds = new RectF[secondHotspots.length];

            for(i = 0; i < secondHotspots.length; ++i) {
                secondBounds[i] = secondHotspots[i].getBounds();
            }

            this.updateHotspots(firstBounds, secondBounds);
        } else {
            // With no hotspots on either page, updateHotspots is never called for a spread.
            this.hotspots = new Hotspot[0];
        }

        boolean firstHidden = _page0 != null?_page0.hidden:false;
        boolean secondHidden = _page1 != null?_page1.hidden:false;
        this.updateBookmarkState(firstHidden, secondHidden);
        this.setupGestures(_ctx);
    }

    private void setupGestures(Context _ctx) {
        // The listener is created before any touch can arrive, because onTouchEvent calls the
        // detector without a null check.
        this.scaleDetector = new ScaleGestureDetector(_ctx, new PageScaleListener(this));

        for(int i = 0; i < this.hotspots.length; ++i) {
            Hotspot.Overlay overlay;
            if((overlay = this.hotspots[i].getOverlay()) != null) {
                int kind = overlay.getKind();
                // Each callback carries the hotspot's position in hotspots and the overlay's kind,
                // so the finished bitmap reaches the matching hotspot in the engine.
                overlay.draw(new OverlayLoadCallback(this, i, kind));
            }
        }

    }

    // Gives the overlay callback access to the engine handle of this view
    static void applyHotspotOverlay(HotspotSurfaceView _surface, int _index, Bitmap _bitmap, int _kind, int _resolution) {
        PDFSurfaceView.setHotspotOverlay(_surface.contextHandle, _index, _bitmap, _kind, _resolution);
    }

    // Gives the scale listener access to the engine state of this view
    static boolean applyScale(HotspotSurfaceView _surface, float _factor, float _focusX, float _focusY, float _lastFocusX, float _lastFocusY) {
        // Any running view animation is stopped first so that the pinch alone moves the view. On
        // success, the first four entries of viewMatrix become the new page view rectangle, and
        // the caller then calls onReady.
        _surface.cancelAnimation();
        boolean scaled = false;
        if(PDFSurfaceView.handleScale(_surface.contextHandle, _factor, _focusX, _focusY, _lastFocusX, _lastFocusY, _surface.viewMatrix)) {
            _surface.pageViewRect.set(_surface.viewMatrix[0], _surface.viewMatrix[1], _surface.viewMatrix[2], _surface.viewMatrix[3]);
            scaled = true;
        }

        return scaled;
    }

    public final void clearHighlights() {
        // A new empty array is assigned rather than clearing in place, and the engine is told at
        // once.
        this.highlights = new RectF[0];
        super.setHighlights(this.highlights);
    }

    public final void addHighlights(boolean _isOtherPage, RectF[] _rect) {
        // Rectangles arrive in the page's unit coordinates. For a spread they are mapped into the
        // same slot the constructor gave that page; _isOtherPage picks the right-hand slot. For a
        // single page they are stored as given.
        if(this.pageScales != null) {
            Matrix transform;
            RectF target;
            if(!_isOtherPage) {
                (target = new RectF(0.0F, 0.0F, this.pageScales[0], this.pageScales[1])).offset(0.5F - this.pageScales[0], 0.5F - this.pageScales[1] * 0.5F);
                RectF unit = new RectF(0.0F, 0.0F, 1.0F, 1.0F);
                (transform = new Matrix()).setRectToRect(unit, target, Matrix.ScaleToFit.FILL);
                int count = _rect.length;

                for(int i = 0; i < count; ++i) {
                    RectF rect = _rect[i];
                    // mapRect changes each rectangle in place, so the caller's array ends up
                    // holding spread coordinates.
                    transform.mapRect(rect);
                }

                // New rectangles are added after the existing ones, so results for both pages of a
                // spread build up together.
                this.highlights = (RectF[])ArrayUtils.addAll(this.highlights, _rect);
            } else if(_isOtherPage) {
                (target = new RectF(0.0F, 0.0F, this.pageScales[2], this.pageScales[3])).offset(0.5F, 0.5F - this.pageScales[3] * 0.5F);
                RectF unit = new RectF(0.0F, 0.0F, 1.0F, 1.0F);
                (transform = new Matrix()).setRectToRect(unit, target, Matrix.ScaleToFit.FILL);
                int count = _rect.length;

                for(int i = 0; i < count; ++i) {
                    RectF rect = _rect[i];
                    transform.mapRect(rect);
                }

                this.highlights = (RectF[])ArrayUtils.addAll(this.highlights, _rect);
            }
        } else {
            this.highlights = (RectF[])ArrayUtils.addAll(this.highlights, _rect);
        }

        // The whole accumulated array is sent to the engine each time, not just the new
        // rectangles.
        super.setHighlights(this.highlights);
    }

    @Override
    public final void onReady() {
        // Called after every scroll, scale, viewport adjustment and surface resize; does nothing
        // while no listener is set.
        if(this.rectListener != null) {
            this.rectListener.onRectChanged(this.getPageViewRect());
        }

    }

    public final Hotspot[] getHotspots() {
        return this.hotspots;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public final boolean onTouchEvent(MotionEvent _ev) {
        // Every event goes to the scale detector first, so a pinch is seen even while the code
        // below tracks a single finger.
        this.scaleDetector.onTouchEvent(_ev);
        int pointerIndex;
        switch(_ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                this.lastX = _ev.getX();
                this.lastY = _ev.getY();
                // A new gesture always starts by tracking its first pointer and with dragging
                // cleared.
                this.activePointerId = _ev.getPointerId(0);
                this.dragging = false;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The viewport is settled only if this gesture actually moved the view; a true
                // result from adjustViewport means the rectangle changed, so the listener is told.
                if(this.dragging && this.adjustViewport()) {
                    this.onReady();
                }

                this.activePointerId = -1;
                this.multiTouch = null;
                this.dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves are ignored while no pointer is tracked, for example after ACTION_UP.
                if(this.activePointerId != -1) {
                    pointerIndex = _ev.findPointerIndex(this.activePointerId);
                    float x = _ev.getX(pointerIndex);
                    float y = _ev.getY(pointerIndex);
                    // Only a single finger scrolls; two-finger moves are left to the scale
                    // detector. Zero-length moves are skipped.
                    if(_ev.getPointerCount() == 1 && (x != this.lastX || y != this.lastY)) {
                        float dx = x - this.lastX;
                        float dy = y - this.lastY;
                        boolean handled = false;
                        // Scrolling is blocked while an animation is pending. When the native
                        // scroll succeeds, the view rectangle is refreshed from viewMatrix.
                        if (pendingAnimation == null && handleScroll(contextHandle, dx, dy, viewMatrix)) {
                            handled = true;
                            this.pageViewRect.set(
                                    this.viewMatrix[0],
                                    this.viewMatrix[1],
                                    this.viewMatrix[2],
                                    this.viewMatrix[3]
                            );
                        }
                        if(handled) {
                            this.dragging = true;
                            this.onReady();
                        }
                    }

                    // The last position is updated even when no scroll happened, so the next delta
                    // is measured from here and the view does not jump when a second finger lifts.
                    this.lastX = x;
                    this.lastY = y;
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                this.multiTouch = Boolean.TRUE;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Reads the index of the lifted pointer from the action's pointer-index bits.
                int actionIndex = (_ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                if(_ev.getPointerId(actionIndex) == this.activePointerId) {
                    // If the tracked finger lifts, tracking moves to the other finger (index 1
                    // when index 0 lifted, otherwise 0). Resetting the last position keeps the
                    // next delta small.
                    pointerIndex = actionIndex == 0?1:0;
                    this.lastX = _ev.getX(pointerIndex);
                    this.lastY = _ev.getY(pointerIndex);
                    this.activePointerId = _ev.getPointerId(pointerIndex);
                }
        }

        return true;
    }

    public final void setActiveHotspot(Hotspot _hp) {
        // The hotspot becomes its index in hotspots; null, or a hotspot not in the array, gives -1
        // through ArrayUtils.indexOf.
        this.setActiveHotspot(_hp != null? ArrayUtils.indexOf(this.hotspots, _hp):-1);
    }

    public final void setOnPageViewRectChangeListener(PageRectListener _l) {
        this.rectListener = _l;
    }

    public final void setSpecialHighlight(int _index) {
        // HighlightBlinkTask passes -1 here to clear the highlight between blinks.
        super.setActiveHighlight(_index);
    }

    @Override
    public final void surfaceChanged(SurfaceHolder _holder, int _format, int _width, int _height) {
        super.surfaceChanged(_holder, _format, _width, _height);
        // After the engine handles the new surface size, the listener gets the resulting page
        // rectangle.
        this.onReady();
    }
}
