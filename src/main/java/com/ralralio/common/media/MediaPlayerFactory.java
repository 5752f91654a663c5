/*
 * Picks a media view for a playable link from the extension of its URI path. The video, audio and
 * image extension lists from UrlIntents are checked in turn, then "pdf", and GenericPlayerView
 * takes every other extension. A link without a URI or a path gives null. isSupported reports
 * whether an extension would get one of the specialised views rather than the generic one.
 */
package com.ralralio.common.media;

import android.content.Context;
import android.net.Uri;

import com.ralralio.common.document.PlayableLink;
import com.ralralio.common.utility.FileUtils;
import com.ralralio.common.utility.UrlIntents;

import org.apache.commons.lang3.ArrayUtils;

public final class MediaPlayerFactory {

	public static MediaView create(
			Context context,
			PlayableLink hotspot,
			String password,
			UriDecrypter decrypter,
			boolean fullscreen,
			int playbackPosition) {
		Uri uri = hotspot.getUri();
		if (uri != null) {
			String path = uri.getPath();
			if (path != null) {
				String extension = FileUtils.getExtension(path);
				// The order matters: an extension found in more than one list goes to the first
				// match, with video before audio and audio before image.
				if (ArrayUtils.indexOf(UrlIntents.VIDEO_EXTENSIONS, extension) >= 0) {
					// Only the video view receives playbackPosition; the audio view is the only
					// one that does not receive the fullscreen flag.
					return new VideoPlayerView(context, hotspot, decrypter, fullscreen, playbackPosition);
				} else if (ArrayUtils.indexOf(UrlIntents.AUDIO_EXTENSIONS, extension) >= 0) {
					return new AudioPlayerView(context, hotspot, decrypter);
				} else if (ArrayUtils.indexOf(UrlIntents.IMAGE_EXTENSIONS, extension) >= 0) {
					return new ImagePlayerView(context, hotspot, decrypter, fullscreen);
				} else if (extension.equals("pdf")) {
					return new PdfPlayerView(context, hotspot, decrypter, fullscreen);
				} else {
					// password is passed only to the generic view.
					return new GenericPlayerView(context, password, hotspot, decrypter, fullscreen);
				}
			}
		}
		return null;
	}

	/**
	 * Short overload: non-fullscreen, starting at position 0. Note that password comes before
	 * hotspot here, the reverse of the full overload.
	 */
	public static MediaView create(Context context, String password, PlayableLink hotspot,
											  UriDecrypter decrypter) {
		return create(context, hotspot, password, decrypter, false, 0);
	}

	public static boolean isSupported(String path) {
		String extension = FileUtils.getExtension(path);
		// A path with no extension counts as unsupported, even though create would give it a
		// GenericPlayerView.
		return !extension.isEmpty() && (ArrayUtils.indexOf(UrlIntents.VIDEO_EXTENSIONS, extension) >= 0
				|| ArrayUtils.indexOf(UrlIntents.AUDIO_EXTENSIONS, extension) >= 0
				|| ArrayUtils.indexOf(UrlIntents.IMAGE_EXTENSIONS, extension) >= 0
				|| extension.equals("pdf"));
	}
}
