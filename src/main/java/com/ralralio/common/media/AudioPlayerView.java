package com.ralralio.common.media;

import android.content.Context;

import com.ralralio.common.ViewIds;
import com.ralralio.common.document.PlayableLink;

/**
 * Plays a sound with the video player's controller and no picture: without a surface to wait
 * for, the player may prepare as soon as it is started.
 */
public final class AudioPlayerView extends VideoPlayerView {

	AudioPlayerView(Context context, PlayableLink hotspot, UriDecrypter decrypter) {
		super(context, hotspot, decrypter, false, 0);
		removeView(surface);
		surface = null;
		playbackState = 2;
		// a sound has no picture to enlarge
		if (controlPanel != null)
			controlPanel.findViewById(ViewIds.button_fullscreen).setVisibility(GONE);
	}
}
