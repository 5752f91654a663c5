/*
 * Receives a page point from the page script and stores it on a text annotation as a position
 * relative to the page size. The string is parsed into a point, scaled by the width and height
 * captured at construction, and applied only when it lands on the page.
 */
package com.ralralio.common.viewer.pageview.web;

import android.graphics.PointF;

import com.ralralio.common.document.TextAnnotation;
import com.ralralio.common.utility.ValueParser;
import com.ralralio.common.viewer.annotations.TextAnnotView;

final class AnnotationPointCallback implements ResultCallback {
    final HtmlPageView owner;
    final int pageWidth;
    final int pageHeight;
    final TextAnnotation annotation;
    final TextAnnotView view;
    final Runnable onDone;

    AnnotationPointCallback(HtmlPageView page, int width, int height, TextAnnotation ann, TextAnnotView annView, Runnable callback) {
        this.owner = page;
        this.pageWidth = width;
        this.pageHeight = height;
        this.annotation = ann;
        this.view = annView;
        this.onDone = callback;
    }

    @Override
    public final void onResult(String pointData) {
        PointF point = ValueParser.parsePoint(pointData);
        if (point != null) {
            // Dividing by the page size gives a fraction. For example, x 150 on a 600-wide page
            // becomes 0.25.
            float relX = point.x / this.pageWidth;
            float relY = point.y / this.pageHeight;
            if (relX >= 0.0f && relX <= 1.0f && relY >= 0.0f && relY <= 1.0f) {
                this.annotation.setPosition(relX, relY);
                this.annotation.createdTime = System.currentTimeMillis();
                this.view.markModified();
            }
        }
        // Runs whether or not parsing succeeded, so onDone must be non-null.
        this.onDone.run();
    }
}
