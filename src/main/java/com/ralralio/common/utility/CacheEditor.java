package com.ralralio.common.utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes one DiskCache entry. commit publishes what was written; release after commit does
 * nothing, and without commit it drops the written data.
 */
public final class CacheEditor {

	final DiskCache cache;
	final String key;
	final File tempFile;
	private boolean done;

	CacheEditor(DiskCache cache, String key, File tempFile) {
		this.cache = cache;
		this.key = key;
		this.tempFile = tempFile;
	}

	public OutputStream newOutputStream() throws IOException {
		return new FileOutputStream(tempFile);
	}

	public void commit() throws IOException {
		done = true;
		cache.completeEdit(this, true);
	}

	public void release() {
		if (!done) {
			done = true;
			try {
				cache.completeEdit(this, false);
			} catch (IOException ignore) {
			}
		}
	}
}
