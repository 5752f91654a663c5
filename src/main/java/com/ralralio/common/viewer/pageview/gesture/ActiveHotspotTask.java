/*
 * Runnable that copies the container's active hotspot onto its surface view, and does nothing
 * while no hotspot is active.
 */
package com.ralralio.common.viewer.pageview.gesture;

final class ActiveHotspotTask implements Runnable {
    final PageContainer view;

    ActiveHotspotTask(PageContainer _v) {
        view = _v;
    }

    @Override
    public final void run() {
        if(this.view.activeHotspot != null) {
            this.view.surface.setActiveHotspot(this.view.activeHotspot);
        }

    }
}
