/*
 * Callback that a WeightAnimator calls once its weights reach their end values, so the caller can
 * finish the view change.
 */
package com.ralralio.common.store;

interface AnimationEndListener {
	void onAnimationEnd();
}
