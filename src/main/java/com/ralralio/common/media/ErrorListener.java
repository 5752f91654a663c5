/*
 * Treats every media player error as fatal: it logs the what code and releases the video view.
 */
package com.ralralio.common.media;

import android.media.MediaPlayer;
import android.util.Log;

final class ErrorListener implements MediaPlayer.OnErrorListener {

	final VideoPlayerView owner;

	ErrorListener(VideoPlayerView owner) {
		this.owner = owner;
	}

	@Override
	public final boolean onError(MediaPlayer mp, int what, int extra) {
		Log.wtf("Ralralio", "Error: " + String.valueOf(what));
		owner.release();
		// Returning true marks the error as handled, so MediaPlayer does not also call the
		// completion listener.
		return true;
	}
}
