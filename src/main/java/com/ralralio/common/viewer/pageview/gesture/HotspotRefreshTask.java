/*
 * Runnable that walks the surface view's hotspots and hands each one marked auto-play to the
 * container's notifyHotspot.
 */
package com.ralralio.common.viewer.pageview.gesture;

import com.ralralio.common.document.Hotspot;

final class HotspotRefreshTask implements Runnable {
    final PageContainer view;

    HotspotRefreshTask(PageContainer _v) {
        view = _v;
    }

    @Override
    public final void run() {
        Hotspot[] hotspots;
        // The array is read once per run; an empty array sends no notifications.
        int count = (hotspots = this.view.surface.getHotspots()).length;

        for(int index = 0; index < count; ++index) {
            Hotspot hotspot;
            if((hotspot = hotspots[index]).isAutoPlay()) {
                this.view.notifyHotspot(hotspot);
            }
        }

    }
}
