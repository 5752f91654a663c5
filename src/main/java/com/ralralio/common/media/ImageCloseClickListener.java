/*
 * Click handler for the image player's close button that releases the image view; ImagePlayerView
 * attaches it only when it creates that button.
 */
package com.ralralio.common.media;

import android.view.View;

final class ImageCloseClickListener implements View.OnClickListener {

	final ImagePlayerView owner;

	ImageCloseClickListener(ImagePlayerView imagePlayerView) {
		owner = imagePlayerView;
	}

	@Override
	public final void onClick(View v) {
		owner.release();
	}
}
