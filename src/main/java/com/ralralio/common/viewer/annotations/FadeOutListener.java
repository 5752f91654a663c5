/*
 * Removes a view from its parent once its fade-out animation ends.
 */
package com.ralralio.common.viewer.annotations;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

final class FadeOutListener implements Animation.AnimationListener {
	final HandDrawMenu owner;
	final View view;

	FadeOutListener(HandDrawMenu owner, View view) {
		this.owner = owner;
		this.view = view;
	}

	@Override
	public final void onAnimationEnd(Animation animation) {
		// The parent is looked up at the end, so the view must still be attached then.
		ViewGroup parent = (ViewGroup) view.getParent();
		parent.removeView(view);
	}

	@Override
	public final void onAnimationRepeat(Animation animation) {
	}

	@Override
	public final void onAnimationStart(Animation animation) {
	}
}
