/*
 * Turns gestures found by PageContainer's GestureDetector into actions. Balloons are offered each
 * gesture first, left side before right. A single tap they do not take becomes a tactile tap, and
 * a double tap becomes a tactile touch or a zoom animation. Single and double taps clear the
 * container's pressed hotspot, so that a recognised gesture does not also fire it on release.
 */
package com.ralralio.common.viewer.pageview.gesture;

import android.graphics.Point;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.ralralio.common.Ralralio;
import com.ralralio.common.viewer.annotations.TextAnnotView;
import com.ralralio.common.viewer.pageview.PageView;
import com.ralralio.pdfengine.MatrixAnimator;
import com.ralralio.pdfengine.PDFSurfaceView;

final class TapListener extends GestureDetector.SimpleOnGestureListener {
    private final PageContainer container;
    
    TapListener(PageContainer container) {
        this.container = container;
    }

    @Override
    public final boolean onDoubleTap(MotionEvent evt) {
        container.activeHotspot = null;
        container.surface.setActiveHotspot(null);
        for (TextAnnotView view : container.firstAnnots) {
            // A double tap goes to each balloon's handleLongPress in balloon-local coordinates,
            // and handling stops at the first balloon that accepts it.
            if (view.handleLongPress(evt.getX() - view.getLeft(), evt.getY() - view.getTop())) {
                return true;
            }
        }
        for (TextAnnotView view : container.secondAnnots) {
            if (view.handleLongPress(evt.getX() - view.getLeft(), evt.getY() - view.getTop())) {
                return true;
            }
        }
        // Let the listener handle the double tap, otherwise animate the page zoom
        PageView.TactileZone zone = container.zoneAt(evt.getX(), evt.getY());
        PageView page = container.pageAt(evt.getX());
        boolean intercepted = false;
        if (container.actionListener != null) {
            Point point = new Point(Math.round(evt.getX()), Math.round(evt.getY()));
            // The listener gets the raw container point, not the page-relative point that
            // dispatchTap builds; returning true stops the zoom.
            intercepted = container.actionListener.onTactileTouch(page, container, point, zone);
        }
        if (!intercepted) {
            PDFSurfaceView surfaceView = container.surface;
            float x = evt.getX();
            float y = evt.getY();
            // Any running animation is cancelled first. The native call fills a start and an end
            // 3x3 matrix for zooming at the tap, and the animator is kept as pendingAnimation and
            // posted to the main thread.
            surfaceView.cancelAnimation();
            float[] startMatrix = new float[9];
            float[] endMatrix = new float[9];
            PDFSurfaceView.getDoubleTapMatrix(surfaceView.contextHandle, x, y, startMatrix, endMatrix);
            surfaceView.pendingAnimation = new MatrixAnimator(surfaceView, startMatrix, endMatrix);
            Ralralio.postOnMainThread(surfaceView.pendingAnimation);
        }
        // The double tap is always reported as consumed.
        return true;
    }

    @Override
    public final void onLongPress(MotionEvent evt) {
        float x = evt.getX();
        float y = evt.getY();
        for (TextAnnotView view : container.firstAnnots) {
            // A long press starts dragging the first balloon under the finger and clears the
            // pressed hotspot. If no balloon starts a drag, the hotspot stays pressed.
            if (view.beginDrag(x - view.getLeft(), y - view.getTop())) {
                container.activeHotspot = null;
                container.surface.setActiveHotspot(null);
                return;
            }
        }

        for (TextAnnotView view : container.secondAnnots) {
            if (view.beginDrag(x - view.getLeft(), y - view.getTop())) {
                container.activeHotspot = null;
                container.surface.setActiveHotspot(null);
                return;
            }
        }
    }

    @Override
    public final boolean onSingleTapConfirmed(MotionEvent evt) {
        container.activeHotspot =  null;
        container.surface.setActiveHotspot(null);
        long tapDuration = evt.getEventTime() - evt.getDownTime();
        for (TextAnnotView view : container.firstAnnots) {
            if (view.handleTap(evt.getX() - view.getLeft(), evt.getY() - view.getTop())) {
                return true;
            }
        }
        for (TextAnnotView view : container.secondAnnots) {
            if (view.handleTap(evt.getX() - view.getLeft(), evt.getY() - view.getTop())) {
                return true;
            }
        }
        // A tap that no balloon takes goes to dispatchTap and is reported as a SHORT tap.
        container.dispatchTap(evt.getX(), evt.getY());
        return true;
    }
}
