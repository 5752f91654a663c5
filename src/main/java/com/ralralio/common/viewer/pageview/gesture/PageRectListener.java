/*
 * Receives the page view rectangle each time HotspotSurfaceView's onReady runs.
 */
package com.ralralio.common.viewer.pageview.gesture;

import android.graphics.RectF;

public interface PageRectListener {
    void onRectChanged(RectF rect);
}
