package com.ralralio.common.media;

import android.media.MediaPlayer;

import com.ralralio.common.Ralralio;

/**
 * Tracks changes in video size. A change of more than 1 pixel on either side is stored on the
 * owner. It is then reported to the size hint listener through a posted task, or, without a
 * listener, applied with updateSurfaceSize.
 */
final class VideoSizeListener implements MediaPlayer.OnVideoSizeChangedListener {

	final VideoPlayerView owner;

	VideoSizeListener(VideoPlayerView owner) {
		this.owner = owner;
	}

	@Override
	public final void onVideoSizeChanged(MediaPlayer mp, int width,
										 int height) {
		// The 1-pixel tolerance ignores jitter: going from 640x360 to 641x360 is skipped, but
		// 640x362 is handled.
		if (Math.abs(owner.videoWidth - width) > 1
				|| Math.abs(owner.videoHeight - height) > 1) {

			owner.videoWidth = width;
			owner.videoHeight = height;

			if (owner.sizeHintListener != null) {
				Ralralio.postOnMainThread(new VideoSizeRunnable(this));
			} else {
				owner.updateSurfaceSize();
			}
		}
	}
}
