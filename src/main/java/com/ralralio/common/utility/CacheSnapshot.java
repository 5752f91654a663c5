package com.ralralio.common.utility;

import java.io.Closeable;
import java.io.FileInputStream;

/**
 * A committed DiskCache entry: its open stream and the time it was written (ms since the epoch).
 */
public final class CacheSnapshot implements Closeable {

	public final FileInputStream[] inputs;
	public final long[] timestamps;

	CacheSnapshot(FileInputStream[] inputs, long[] timestamps) {
		this.inputs = inputs;
		this.timestamps = timestamps;
	}

	@Override
	public void close() {
		for (FileInputStream input : inputs) {
			FileUtils.closeQuietly(input);
		}
	}
}
