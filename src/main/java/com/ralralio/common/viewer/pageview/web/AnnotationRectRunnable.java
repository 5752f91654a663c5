/*
 * Defers applying a rectangle to an annotation view until this runnable is executed, and hands the
 * rectangle over unchanged.
 */
package com.ralralio.common.viewer.pageview.web;

import android.graphics.RectF;

import com.ralralio.common.viewer.annotations.TextAnnotView;

final class AnnotationRectRunnable implements Runnable {
    final HtmlPageView owner;
    final TextAnnotView view;
    final RectF rect;

    AnnotationRectRunnable(HtmlPageView page, TextAnnotView annView, RectF bounds) {
        this.owner = page;
        this.view = annView;
        this.rect = bounds;
    }

    @Override
    public final void run() {
        this.view.applyBounds(rect);
    }
}
