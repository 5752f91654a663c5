/*
 * Animates the native view matrix from one 9-element matrix to another over 400 ms with
 * accelerate-decelerate easing. Each run interpolates every element, sends the result through
 * setViewMatrix, and copies the first four entries written back into the view's pageViewRect. It
 * then posts the view's pendingAnimation again, which is expected to hold this animator. Past the
 * end it snaps to endMatrix, refreshes page bitmaps, calls onReady and clears pendingAnimation.
 */
package com.ralralio.pdfengine;

import android.os.SystemClock;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.ralralio.common.Ralralio;

public final class MatrixAnimator implements Runnable {
  long startTime;
  final float[] startMatrix;
  final float[] endMatrix;
  AccelerateDecelerateInterpolator interpolator;
  final PDFSurfaceView surfaceView;
  float[] currentMatrix;

  public MatrixAnimator(PDFSurfaceView pdfSurfaceView, float[] startMatrix, float[] endMatrix) {
    this.surfaceView = pdfSurfaceView;
    this.startMatrix = startMatrix;
    this.endMatrix = endMatrix;
    this.interpolator = new AccelerateDecelerateInterpolator();
    this.startTime = SystemClock.uptimeMillis();
    this.currentMatrix = new float[9];
  }

  public final void run() {
    int size = 9;
    // After 200 ms, progress is 0.5, and the interpolator also returns 0.5. An element going from
    // 1 to 3 then becomes 2.
    float progress = (float)(SystemClock.uptimeMillis() - this.startTime) / 400.0F;
    // At exactly 1.0 the frame still interpolates, landing on endMatrix, and one more run
    // finishes.
    if (progress <= 1.0F) {
      float interpolation = this.interpolator.getInterpolation(progress);
      for (int j = 0; j < size; j++)
        this.currentMatrix[j] = (this.startMatrix[j] + interpolation * (this.endMatrix[j] - this.startMatrix[j]));
      PDFSurfaceView.setViewMatrix(this.surfaceView.contextHandle, this.currentMatrix, this.surfaceView.viewMatrix);
      this.surfaceView.pageViewRect.set(this.surfaceView.viewMatrix[0], this.surfaceView.viewMatrix[1],
          this.surfaceView.viewMatrix[2], this.surfaceView.viewMatrix[3]);
      Ralralio.postOnMainThread(this.surfaceView.pendingAnimation);
    }
    else {
      // Using endMatrix directly makes the final state exact however late the last frame runs.
      PDFSurfaceView.setViewMatrix(this.surfaceView.contextHandle, this.endMatrix, this.surfaceView.viewMatrix);
      this.surfaceView.pageViewRect.set(this.surfaceView.viewMatrix[0], this.surfaceView.viewMatrix[1],
          this.surfaceView.viewMatrix[2], this.surfaceView.viewMatrix[3]);
      PDFSurfaceView.refreshPageBitmaps(this.surfaceView.contextHandle);
      this.surfaceView.onReady();
      this.surfaceView.pendingAnimation = null;
    }

  }
}
