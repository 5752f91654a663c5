package com.ralralio.common.utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * A cache of files in one directory, one file per key (keys must be valid file names). An edit
 * writes a temporary file that commit renames over the entry, so readers never see a partial
 * entry; only one edit per key runs at a time.
 */
public final class DiskCache {

	final File directory;
	private final Set<String> editing = new HashSet<String>();

	private DiskCache(File directory) {
		this.directory = directory;
	}

	public static DiskCache open(File directory) {
		directory.mkdirs();
		return new DiskCache(directory);
	}

	/** Returns the entry's snapshot, or null when the key has no committed entry. */
	public CacheSnapshot get(String key) throws IOException {
		File file = new File(directory, key);
		long timestamp = file.lastModified();
		try {
			return new CacheSnapshot(new FileInputStream[] { new FileInputStream(file) }, new long[] { timestamp });
		} catch (FileNotFoundException e) {
			return null;
		}
	}

	/** Returns an editor for the key, or null when another edit of that key is in progress. */
	public synchronized CacheEditor edit(String key) throws IOException {
		if (!editing.add(key)) {
			return null;
		}
		return new CacheEditor(this, key, new File(directory, key + ".tmp"));
	}

	synchronized void completeEdit(CacheEditor editor, boolean success) throws IOException {
		try {
			if (success) {
				File file = new File(directory, editor.key);
				if (!editor.tempFile.renameTo(file)) {
					throw new IOException("cannot commit " + file);
				}
			} else {
				editor.tempFile.delete();
			}
		} finally {
			editing.remove(editor.key);
		}
	}
}
