/*
 * Acts as the close callback for a media view: when the view closes, it is dropped from its
 * PageContainer's tracked media list and removed from the container's children.
 */
package com.ralralio.common.viewer.pageview.gesture;

import com.ralralio.common.media.CloseListener;
import com.ralralio.common.media.MediaView;

final class CompletionRemover implements CloseListener {
    private final PageContainer container;

    CompletionRemover(PageContainer container) {
        this.container = container;
    }

    @Override
    public final void onClose(MediaView view) {
        container.mediaViews.remove(view);
        container.removeView(view);
    }
}
