/*
 * Shrinks a view's height linearly from its starting height to zero over the animation, then hides
 * the view on the last frame.
 */
package com.ralralio.common.utility;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public final class CollapseAnimation extends Animation {
	
	final int initialHeight;
	
	final View view;
	
	public CollapseAnimation(final View eView, final int eTargetHeight) {
		this.view   = eView;
		this.initialHeight = eTargetHeight;
	}
	
	@Override
	protected final void applyTransformation(final float interpolatedTime, final Transformation t) {
		// On the final frame the view becomes GONE instead of being set to height 0, so its layout
		// params keep the last interpolated height.
		if (interpolatedTime == 1) {
			view.setVisibility(View.GONE);
		}
		else {
			// For example, initialHeight 200 at time 0.25 gives 200 - 50 = 150.
			view.getLayoutParams().height = initialHeight - (int)(initialHeight * interpolatedTime);
			view.requestLayout();
		}
	}

	@Override
	public final boolean willChangeBounds() {
		return true;
	}

}
