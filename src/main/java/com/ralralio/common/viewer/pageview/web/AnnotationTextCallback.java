/*
 * Takes a marker id from the page script and records it as the annotation's location when the
 * marker belongs to this page. It then asks the script for that marker's point, and
 * MarkerPointCallback finishes the work.
 */
package com.ralralio.common.viewer.pageview.web;

import com.ralralio.common.document.TextAnnotation;
import com.ralralio.common.viewer.annotations.TextAnnotView;

final class AnnotationTextCallback implements ResultCallback {
    final HtmlPageView owner;
    final TextAnnotation annotation;
    final TextAnnotView view;
    final int pageWidth;
    final int pageHeight;
    final Runnable onDone;

    AnnotationTextCallback(HtmlPageView page, TextAnnotation ann, TextAnnotView annView, int width, int height, Runnable callback) {
        this.owner = page;
        this.annotation = ann;
        this.view = annView;
        this.pageWidth = width;
        this.pageHeight = height;
        this.onDone = callback;
    }

    @Override
    public final void onResult(String markerId) {
        // An empty id, or one on another page, leaves the annotation unchanged, and onDone is then
        // not run from here.
        if (!markerId.isEmpty() && this.owner.isPageContaining(markerId)) {
            this.annotation.location = markerId;
            this.view.markModified();
            this.owner.callScript("MarkerToPoint", markerId, new MarkerPointCallback(this));
        }
    }
}
