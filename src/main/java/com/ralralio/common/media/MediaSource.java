package com.ralralio.common.media;

import com.ralralio.common.utility.ByteStream;

/**
 * A file the media server sends, narrowed to a byte range.
 */
abstract class MediaSource extends ByteStream {
	/** Limits reading to newLen bytes from newStart; reading starts again at newStart. */
	public abstract void setRange(long newStart, long newLen);

	/** Bytes left to read in the range. */
	public abstract long remaining();
}
