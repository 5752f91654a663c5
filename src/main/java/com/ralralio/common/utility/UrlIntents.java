package com.ralralio.common.utility;

import android.content.Intent;
import android.net.Uri;
import android.text.format.Formatter;
import android.util.Base64;

import com.ralralio.common.Ralralio;

import java.io.File;
import java.security.MessageDigest;
import java.util.UUID;

/**
 * File extensions by the player that shows them, intents for URLs that another app handles, and
 * small helpers for book files.
 */
public final class UrlIntents {

	// Extensions that MediaPlayerFactory hands to VideoPlayerView, AudioPlayerView and
	// ImagePlayerView (FileUtils.getExtension gives them lower case).
	public static final String[] VIDEO_EXTENSIONS = { "mp4", "m4v", "3gp", "3g2", "webm", "mkv", "mov" };
	public static final String[] AUDIO_EXTENSIONS = { "mp3", "m4a", "aac", "wav", "ogg", "oga", "flac", "mid", "midi", "amr" };
	public static final String[] IMAGE_EXTENSIONS = { "jpg", "jpeg", "png", "gif", "bmp", "webp" };

	// A PDF link to a file of these kinds plays inside the link's own rectangle: media, then
	// images.
	public static final String[] EMBEDDED_EXTENSIONS = { "mp4", "m4v", "3gp", "webm", "mp3", "m4a", "aac", "wav", "ogg" };
	public static final String[] EMBEDDED_EXTENSIONS_ALT = { "jpg", "jpeg", "png", "gif" };

	// A PDF link to a file of these kinds opens in a popup player over the page: web pages, then
	// documents.
	public static final String[] POPUP_EXTENSIONS = { "html", "htm", "xhtml" };
	public static final String[] POPUP_EXTENSIONS_ALT = { "pdf" };

	/**
	 * Returns the intent for a URL that belongs to another app (mail, phone, text message, map,
	 * store), or null for any other URL, which the app opens itself.
	 */
	public static Intent createIntent(final String url) {
		final Uri uri = Uri.parse(url);
		final String scheme = uri.getScheme();
		if ("mailto".equals(scheme) || "sms".equals(scheme) || "smsto".equals(scheme))
			return new Intent(Intent.ACTION_SENDTO, uri);
		if ("tel".equals(scheme))
			return new Intent(Intent.ACTION_DIAL, uri);
		if ("geo".equals(scheme) || "market".equals(scheme))
			return new Intent(Intent.ACTION_VIEW, uri);
		return null;
	}

	/**
	 * Black or white, whichever reads better on the given colour (by its perceived brightness).
	 */
	public static int contrastColor(final int color) {
		final int brightness = (((color >> 16) & 0xff) * 299 + ((color >> 8) & 0xff) * 587 + (color & 0xff) * 114) / 1000;
		return brightness >= 128 ? 0xff000000 : 0xffffffff;
	}

	/**
	 * Size in bytes of a file, or of everything under a directory.
	 */
	public static long getFileSize(final File file) {
		long size = 0;
		final File[] children = file.listFiles();
		if (children == null)
			return file.length();
		for (final File child : children)
			size += getFileSize(child);
		return size;
	}

	public static String formatSize(final long size) {
		return Formatter.formatFileSize(Ralralio.getInstance(), size);
	}

	/**
	 * The value a book stores under "LastClck.drm" at install and is checked against at open: an
	 * MD5 digest of the server clock id and the bundle id, Base64 encoded.
	 */
	public static String digest(final UUID id, final String bundleId) {
		try {
			final byte[] md5 = MessageDigest.getInstance("MD5").digest((id + ":" + bundleId).getBytes("UTF-8"));
			return Base64.encodeToString(md5, Base64.NO_WRAP);
		}
		catch (final Exception ex) {
			throw new IllegalStateException(ex);
		}
	}
}
