/*
 * Reports a delayed single tap to the page's action listener as a short tactile tap, with the zone
 * under the touch point. The tap is skipped if dragging was set since the gesture began.
 */
package com.ralralio.common.viewer.pageview.web;

import android.graphics.Point;
import android.view.MotionEvent;

import com.ralralio.common.viewer.pageview.PageActionListener;
import com.ralralio.common.viewer.pageview.PageView.TactileZone;

final class SingleTapRunnable implements Runnable {
    final PageGestureListener gesture;
    final MotionEvent event;

    SingleTapRunnable(PageGestureListener gesture, MotionEvent event) {
        this.gesture = gesture;
        this.event = event;
    }

    @Override
    public final void run() {
        if (!this.gesture.owner.dragging) {
            // Coordinates are rounded to whole pixels before the zone lookup, so 120.6 becomes
            // 121.
            Point tap = new Point(Math.round(event.getX()), Math.round(event.getY()));
            TactileZone zone = this.gesture.owner.zoneAt(tap.x, tap.y);
            if (this.gesture.owner.pageActionListener != null) {
                this.gesture.owner.pageActionListener.onTactileTap(this.gesture.owner, this.gesture.owner, tap, zone, PageActionListener.TapDuration.SHORT);
            }
        }
    }
}
