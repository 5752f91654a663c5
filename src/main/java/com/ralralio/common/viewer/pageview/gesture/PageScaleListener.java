/*
 * Pinch-zoom listener for a HotspotSurfaceView. Each scale step passes the scale factor and the
 * current and previous focus points to applyScale, and calls onReady when the view changed. It
 * sets the surface's shared dragging flag during a pinch, so that the end of the pinch settles the
 * viewport once.
 */
package com.ralralio.common.viewer.pageview.gesture;

import android.view.ScaleGestureDetector;

final class PageScaleListener implements ScaleGestureDetector.OnScaleGestureListener {
    final HotspotSurfaceView surface;
    float lastFocusX;
    float lastFocusY;

    PageScaleListener(HotspotSurfaceView _surface) {
        surface = _surface;
    }

    @Override
    public final boolean onScaleBegin(ScaleGestureDetector _detector) {
        // The previous focus starts equal to the current one, so the first step has no pan from
        // focus movement.
        this.lastFocusX = _detector.getFocusX();
        this.lastFocusY = _detector.getFocusY();
        return true;
    }

    @Override
    public final boolean onScale(ScaleGestureDetector _detector) {
        float factor = _detector.getScaleFactor();
        float focusX = _detector.getFocusX();
        float focusY = _detector.getFocusY();
        if(HotspotSurfaceView.applyScale(this.surface, factor, focusX, focusY, this.lastFocusX, this.lastFocusY)) {
            this.surface.onReady();
        }

        // Stored so the next step can pan by the distance the focus moved.
        this.lastFocusX = focusX;
        this.lastFocusY = focusY;
        // The flag is set even when this step changed nothing, so the end of the pinch still runs
        // adjustViewport.
        this.surface.dragging = true;
        return true;
    }

    @Override
    public final void onScaleEnd(ScaleGestureDetector _detector) {
        // Clearing dragging after adjusting keeps a later ACTION_UP in onTouchEvent from adjusting
        // the viewport a second time.
        if(this.surface.dragging) {
            if(this.surface.adjustViewport()) {
                this.surface.onReady();
            }

            this.surface.dragging = false;
        }

    }
}
