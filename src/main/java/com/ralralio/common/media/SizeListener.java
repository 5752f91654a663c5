package com.ralralio.common.media;

import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Applies a player view's size hint by replacing the activity's player view layout params with a
 * fixed pixel width and height.
 */
final class SizeListener implements SizeHintListener {

	final PlayerActivity activity;

	SizeListener(PlayerActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onSizeHint(int width, int height) {
		// Fresh params replace any gravity or margins that were set before.
		ViewGroup.LayoutParams lp = new FrameLayout.LayoutParams(width, height);
		activity.playerView.setLayoutParams(lp);
	}
}
