/*
 * Bitmap callback passed to a hotspot overlay's draw call. When the bitmap arrives, it sends the
 * bitmap to the surface's engine together with the hotspot index and overlay kind captured when
 * the callback was built, then recycles it.
 */
package com.ralralio.common.viewer.pageview.gesture;

import android.graphics.Bitmap;

import com.ralralio.common.document.BitmapCallback;

final class OverlayLoadCallback implements BitmapCallback {
    final HotspotSurfaceView surface;
    final int pageIndex;
    final int overlayId;

    OverlayLoadCallback(HotspotSurfaceView _surface, int _pageIndex, int _overlayId) {
        surface = _surface;
        pageIndex = _pageIndex;
        overlayId = _overlayId;
    }

    @Override
    public final void onPageRendered(Bitmap _bitmap, int _resolution) {
        HotspotSurfaceView.applyHotspotOverlay(this.surface, this.pageIndex, _bitmap, this.overlayId, _resolution);
        // The bitmap is recycled as soon as the engine call returns, so it must not be used after
        // this callback.
        _bitmap.recycle();
    }
}
