/*
 * Finishes AnnotationTextCallback's work by converting the marker's point into page-relative
 * coordinates on the shared annotation. It then marks the view modified and runs the parent's
 * onDone if there is one.
 */
package com.ralralio.common.viewer.pageview.web;

import android.graphics.PointF;

import com.ralralio.common.utility.ValueParser;

final class MarkerPointCallback implements ResultCallback {
    final AnnotationTextCallback parent;

    MarkerPointCallback(AnnotationTextCallback callback) {
        this.parent = callback;
    }

    @Override
    public final void onResult(String pointData) {
        PointF point = ValueParser.parsePoint(pointData);
        if (point != null) {
            float relX = point.x / this.parent.pageWidth;
            float relY = point.y / this.parent.pageHeight;
            // A point off the page keeps the old position, but the view is still marked modified,
            // since the parent already changed the location.
            if (relX >= 0.0f && relX <= 1.0f && relY >= 0.0f && relY <= 1.0f) {
                this.parent.annotation.setPosition(relX, relY);
                this.parent.annotation.createdTime = System.currentTimeMillis();
            }
            this.parent.view.markModified();
        }
        if (this.parent.onDone != null) {
            this.parent.onDone.run();
        }
    }
}
