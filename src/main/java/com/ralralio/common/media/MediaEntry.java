package com.ralralio.common.media;

/**
 * What the media server keeps for one handle: a book's file path, the path prefix that requests
 * under the handle must start with, and the key bytes (null for plain files).
 */
public final class MediaEntry {
	final String path;
	final String prefix;
	final byte[] bytes;

	public MediaEntry(String path, String prefix, byte[] bytes) {
		this.path = path;
		this.prefix = prefix;
		this.bytes = bytes;
	}
}
