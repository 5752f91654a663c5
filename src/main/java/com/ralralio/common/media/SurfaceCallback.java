/*
 * Ties the video player to the surface lifecycle. When the surface is created, it attaches the
 * player's display and moves playbackState to 2. If the state was 1, it also calls start at once.
 * When the surface is destroyed, it pauses. Without a player, creation moves only state 0 to 2.
 */
package com.ralralio.common.media;

import android.view.SurfaceHolder;

final class SurfaceCallback implements SurfaceHolder.Callback {

	final VideoPlayerView owner;

	SurfaceCallback(VideoPlayerView owner) {
		this.owner = owner;
	}

	@Override
	public final void surfaceChanged(SurfaceHolder holder, int s, int w, int h) {
	}

	@Override
	public final void surfaceCreated(SurfaceHolder holder) {
		if (owner.mediaPlayer != null) {
			owner.mediaPlayer.setDisplay(holder);
			owner.mediaPlayer.setScreenOnWhilePlaying(true);
			if (owner.playbackState == 1) {
				owner.playbackState = 2;
				owner.start();
			} else if (owner.playbackState == 0) {
				owner.playbackState = 2;
			}
		} else if (owner.playbackState == 0) {
			owner.playbackState = 2;
		}
	}

	@Override
	public final void surfaceDestroyed(SurfaceHolder holder) {
		if (owner.mediaPlayer != null) {
			// The display cannot be used after surfaceDestroyed returns, so playback is paused
			// first.
			owner.pause();
		}
	}
}
