package com.ralralio.common.media;

import android.graphics.Bitmap;

/**
 * Main-thread task that reports a loaded bitmap's pixel width and height to the image player's
 * size hint listener.
 */
final class ImageSizeRunnable implements Runnable {

	final ImagePlayerView owner;
	final Bitmap bitmap;

	ImageSizeRunnable(ImagePlayerView owner, Bitmap bitmap) {
		this.owner = owner;
		this.bitmap = bitmap;
	}

	@Override
	public final void run() {
		owner.sizeHintListener.onSizeHint(bitmap.getWidth(), bitmap.getHeight());
	}
}
