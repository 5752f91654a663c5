/*
 * One-shot global layout listener: on the first layout pass it unregisters itself, then sets the
 * activity's player view to the real screen size.
 */
package com.ralralio.common.media;

import android.annotation.SuppressLint;
import android.graphics.Point;
import android.os.Build;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.ralralio.common.utility.SystemUi;

final class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

	final PlayerActivity activity;
	final ViewTreeObserver observer;

	LayoutListener(PlayerActivity activity, ViewTreeObserver observer) {
		this.activity = activity;
		this.observer = observer;
	}

	@SuppressLint("NewApi")
	@Override
	public final void onGlobalLayout() {
		// removeOnGlobalLayoutListener exists only from Jelly Bean, so older releases use the
		// deprecated name.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			//noinspection deprecation
			observer.removeGlobalOnLayoutListener(this);
		} else {
			// Removing the listener first makes it run once; otherwise the setLayoutParams call
			// below would trigger another layout and call it again.
			observer.removeOnGlobalLayoutListener(this);
		}
		// If the player view does not exist yet, the listener only unregisters itself.
		if (activity.playerView != null) {
			Point size = new Point();
			SystemUi.getRealScreenSize(activity, size);
			ViewGroup.LayoutParams lp = activity.playerView.getLayoutParams();
			lp.width = size.x;
			lp.height = size.y;
			activity.playerView.setLayoutParams(lp);
		}
	}
}
