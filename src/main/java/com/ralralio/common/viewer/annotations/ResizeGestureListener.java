/*
 * Resizes a balloon note with a pinch gesture. onScaleBegin accepts the gesture only when its
 * focus lies inside the balloon; it then records the start rect and focus, resets the matrix and
 * blocks page scrolling. Each onScale rebuilds the balloon by applying the accumulated scale and
 * focus movement, clamps it to the page and lays it out again. onScaleEnd turns the pixel change
 * into page-fraction deltas, stores them on the annotation and re-enables scrolling.
 */
package com.ralralio.common.viewer.annotations;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.ScaleGestureDetector;

import com.ralralio.common.utility.GeometryUtils;

final class ResizeGestureListener implements ScaleGestureDetector.OnScaleGestureListener {
  /**
   * Accumulates every scale and pan since onScaleBegin, in pixels relative to the page's top-left
   * corner.
   */
  Matrix matrix;
  RectF startRect;
  float lastFocusX;
  float lastFocusY;
  final TextAnnotView annotView;

  ResizeGestureListener(TextAnnotView annotView) {
    this.annotView = annotView;
    startRect = new RectF();
    matrix = new Matrix();
  }

  @Override
  public final boolean onScale(ScaleGestureDetector scaleGestureDetector) {
    float scaleFactor = scaleGestureDetector.getScaleFactor();

    float focusX = (annotView.getLeft() + scaleGestureDetector.getFocusX()) - annotView.pageBounds.left;
    float focusY = (annotView.getTop() + scaleGestureDetector.getFocusY()) - annotView.pageBounds.top;

    // Changes below 1e-6 in scale and focus are ignored, which avoids a needless relayout.
    if (Math.abs(scaleFactor - 1.0f) > 1.0E-6f || Math.abs(focusX - lastFocusX) > 1.0E-6f || Math.abs(focusY - lastFocusY) > 1.0E-6f) {
      matrix.postScale(scaleFactor, scaleFactor, focusX, focusY);
      matrix.postTranslate(focusX - lastFocusX, focusY - lastFocusY);

      // Rebuilding from annotation.bounds, which changes only in onScaleEnd, applies the whole
      // matrix once per step, so scale steps do not compound.
      annotView.balloonBounds.set(annotView.annotation.bounds);
      GeometryUtils.scaleRect(annotView.balloonBounds, annotView.pageBounds.width(), annotView.pageBounds.height());

      matrix.mapRect(annotView.balloonBounds);

      annotView.balloonBounds.offset(annotView.pageBounds.left, annotView.pageBounds.top);

      annotView.clampToPage();

      annotView.anchorX = annotView.pageBounds.left + (annotView.annotation.posX * annotView.pageBounds.width());
      annotView.anchorY = annotView.pageBounds.top + (annotView.annotation.posY * annotView.pageBounds.height());

      annotView.relayout();

      lastFocusX = focusX;
      lastFocusY = focusY;
    }

    return true;
  }

  @Override
  public final boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
    float focusX = scaleGestureDetector.getFocusX();
    float focusY = scaleGestureDetector.getFocusY();

    if (annotView.balloonBounds.contains(focusX, focusY)) {
      startRect.set(annotView.balloonBounds);
      startRect.offset(annotView.getLeft(), annotView.getTop());

      lastFocusX = (focusX + annotView.getLeft()) - annotView.pageBounds.left;
      lastFocusY = (annotView.getTop() + focusY) - annotView.pageBounds.top;

      matrix.reset();
      annotView.pageView.setBlockScroll(true);

      return true;
    }

    return false;
  }

  @Override
  public final void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {
    RectF currentRect = new RectF(annotView.balloonBounds);
    currentRect.offset(annotView.getLeft(), annotView.getTop());

    RectF newRect = new RectF(annotView.annotation.bounds);
    // Pixel deltas are divided by the page size to stay in the normalized units of bounds. For
    // example, 50 px on a 1000 px wide page adds 0.05.
    newRect.left += (currentRect.left - startRect.left) / annotView.pageBounds.width();
    newRect.top += (currentRect.top - startRect.top) / annotView.pageBounds.height();
    newRect.right += (currentRect.right - startRect.right) / annotView.pageBounds.width();
    newRect.bottom += (currentRect.bottom - startRect.bottom) / annotView.pageBounds.height();

    annotView.annotation.setBounds(newRect);
    annotView.markModified();
    annotView.pageView.setBlockScroll(false);
  }
}
