package com.ralralio.common.media;

/**
 * Main-thread task that sends the owner's stored video width and height to its size hint listener,
 * reading them when it runs rather than when it was posted.
 */
final class VideoSizeRunnable implements Runnable {
	final VideoSizeListener owner;

	VideoSizeRunnable(VideoSizeListener owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.owner.sizeHintListener.onSizeHint(
				owner.owner.videoWidth,
				owner.owner.videoHeight);
	}
}
