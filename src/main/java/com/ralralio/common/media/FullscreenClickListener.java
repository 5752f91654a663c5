/*
 * Hands the current video over to FSPlayerActivity: it pauses playback in state 4 and passes the
 * hotspot, the current position and whether a decrypter is in use, then releases this inline view.
 */
package com.ralralio.common.media;

import android.content.Context;
import android.view.View;

final class FullscreenClickListener implements View.OnClickListener {

	final VideoPlayerView owner;
	final Context context;

	FullscreenClickListener(VideoPlayerView owner, Context context) {
		this.owner = owner;
		this.context = context;
	}

	@Override
	public final void onClick(View v) {
		if (owner.playbackState == 4) {
			owner.mediaPlayer.pause();
		}
		// The position is read only when playbackState is 3 or higher; otherwise the fullscreen
		// player starts from 0.
		FSPlayerActivity.start(context, null, owner.hotspot,
				(owner.playbackState >= 3) ? owner.mediaPlayer.getCurrentPosition() : 0,
				(owner.decrypter != null));
		owner.release();
	}
}
