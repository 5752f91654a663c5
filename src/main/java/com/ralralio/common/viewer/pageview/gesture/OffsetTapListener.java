/*
 * Passes single taps from a media view on to its PageContainer. The tap position is shifted by the
 * left and top of the rectangle given at construction, so dispatchTap receives container
 * coordinates.
 */
package com.ralralio.common.viewer.pageview.gesture;

import android.graphics.RectF;

import com.ralralio.common.media.SingleTapListener;

final class OffsetTapListener implements SingleTapListener {
    private final RectF bounds;
    private final PageContainer container;

    OffsetTapListener(PageContainer container, RectF rect) {
        this.container = container;
        bounds = rect;
    }

    @Override
    public final void onSingleTap(int x, int y) {
        // The compound assignment narrows the sum back to int, so any fractional offset is cut off
        // toward zero.
        x += bounds.left;
        y += bounds.top;
        container.dispatchTap(x, y);
    }
}
