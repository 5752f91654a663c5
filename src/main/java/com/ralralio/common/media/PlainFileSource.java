/*
 * Streams unencrypted bytes of a RandomAccessFile within a half-open window from start to end,
 * tracking its own read position so remaining() reports what is left.
 */
package com.ralralio.common.media;

import android.util.Log;

import java.io.IOException;
import java.io.RandomAccessFile;

final class PlainFileSource extends MediaSource {

	RandomAccessFile file;
	long fileLength;
	long start;
	long end;
	long position;

	public PlainFileSource(RandomAccessFile file) throws IOException {
		this.file = file;
		start = 0;
		end = fileLength = file.length();
		position = start;
	}

	@Override
	public int read(byte[] buffer, int count) {
		int result = 0;
		// The count is clamped to the window, so at the end read asks for 0 bytes and returns 0.
		if (end - position < count) {
			count = (int) (end - position);
		}
		try {
			file.seek(position);
			result = file.read(buffer, 0, count);
			if (result > 0) {
				position += result;
			}
		} catch (Exception e) {
			// Errors are logged and return 0, which looks the same as the end of the range.
			Log.wtf("Reader", e);
		}
		return result;
	}

	@Override
	public long length() {
		return fileLength;
	}

	@Override
	public void setRange(long newStart, long newLen) {
		start = newStart;
		// For example, start 100 with length 50 gives end 150; an end past the file is cut back to
		// the file length.
		end = start + newLen;
		if (end > fileLength) {
			end = fileLength;
		}
		position = start;
	}

	@Override
	public long remaining() {
		return end - position;
	}

	@Override
	public void close() throws IOException {
		file.close();
	}
}
