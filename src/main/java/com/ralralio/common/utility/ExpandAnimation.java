/*
 * Grows a view's height from zero toward a target over the animation, then hands sizing back to
 * the view with wrap_content.
 */
package com.ralralio.common.utility;

import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Transformation;

final class ExpandAnimation extends Animation {
	
	final int targetHeight;
	
	final View view;
	
	ExpandAnimation(final View eView, final int eTargetHeight) {
		this.view   = eView;
		this.targetHeight = eTargetHeight;
	}
	
	@Override
	protected final void applyTransformation(final float interpolatedTime, final Transformation t) {
		// On the final frame the height switches to WRAP_CONTENT so the view can size itself. For
		// example, targetHeight 200 at time 0.5 gives 100.
		view.getLayoutParams().height = interpolatedTime == 1 ? LayoutParams.WRAP_CONTENT : (int)(targetHeight * interpolatedTime);
		view.requestLayout();
	}

	@Override
	public final boolean willChangeBounds() {
		return true;
	}

}
