/*
 * Animates the layout weights of three LinearLayout children from their current values to target
 * values over 300 ms. Each step reposts itself to the main thread after 30 ms and requests a
 * layout of the given view. At the end it calls the end listener.
 */
package com.ralralio.common.store;

import android.os.SystemClock;
import android.view.View;
import android.widget.LinearLayout.LayoutParams;

import com.ralralio.common.Ralralio;

final class WeightAnimator implements Runnable {
	static final long duration = 300;
	
	View view;
	LayoutParams[] layoutParams;
	float[] startWeights;
	float[] endWeights;
	long startTime;
	AnimationEndListener endAction;
	boolean finished;

	WeightAnimator(View view,
			View v0, float w0, View v1, float w1, View v2, float w2, AnimationEndListener endAction) {
		this.view = view;
		layoutParams = new LayoutParams[]{
			(LayoutParams)v0.getLayoutParams(),
			(LayoutParams)v1.getLayoutParams(),
			(LayoutParams)v2.getLayoutParams()
		};
		// The start weights are captured at construction, so the animation starts from the weights
		// at that moment.
		startWeights = new float[]{
			layoutParams[0].weight,
			layoutParams[1].weight,
			layoutParams[2].weight
		};
		endWeights = new float[]{w0, w1, w2};
		startTime = SystemClock.uptimeMillis();
		this.endAction = endAction;
		finished = false;
	}
	
	@Override
	public void run() {
		if (finished) {
			return;
		}
		long time = SystemClock.uptimeMillis();
		// Fraction of the duration elapsed; at 150 ms t is 0.5, so a weight going from 0 to 2 is
		// 1.
		float t = (time - startTime) / (float)duration;
		// Values from 0.99 up snap to 1, so the final weights are exact even when a late frame
		// passes the end; e.g. 310 ms gives 1.03, which becomes 1.
		if (t >= 0.99) {
			t = 1;
		}
		for (int i = 0; i < 3; i++) {
			layoutParams[i].weight = startWeights[i] + (endWeights[i] - startWeights[i]) * t;
		}
		view.requestLayout();
		// At 30 ms per step, a full run takes about ten steps before the end listener is called.
		if (t < 0.99) {
			Ralralio.postOnMainDelayed(this, 30);
		} else {
			endAction.onAnimationEnd();
		}
	}
}
