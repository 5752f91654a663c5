/*
 * Registers an archive's entries with the decrypter service once it binds: each entry name gets a
 * random 32-character alphanumeric redirect, and the service learns both the name-to-redirect
 * mapping and a MediaEntry per redirect built from the archive path, the name and that entry's
 * bytes. The viewer holds the service reference only while connected.
 */
package com.ralralio.common.viewer;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.ralralio.common.media.DecrypterBinder;
import com.ralralio.common.media.DecrypterService;
import com.ralralio.common.media.MediaEntry;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

final class DecrypterServiceConnection implements ServiceConnection {
	final BookViewer viewer;
	Map entries; File file; Map keys;
	
	DecrypterServiceConnection(final BookViewer activity,
			final File file, final Map keyRedirects) {
		this.viewer = activity;
		this.file = file;
		this.entries = keyRedirects;
		this.keys = new HashMap(this.entries.size());
	}

	@Override public final void onServiceConnected(final ComponentName name, final IBinder iBinder) {
		final DecrypterBinder binder = (DecrypterBinder)iBinder;
		this.viewer.decrypter = binder.service;
		final DecrypterService service = this.viewer.decrypter;
		final File file = this.file;
		final Map entries = this.entries;
		final Map keys = this.keys;
		final String path = file.getAbsolutePath();
		final Map cache = new HashMap(entries.size());
		for (final Object key: entries.keySet()) {
			// For the life of this connection object, redirects are kept in keys, so an entry
			// reuses the same random name when the service connects again.
			String redirect = (String)keys.get(key);
			if (redirect == null) {
				redirect = org.apache.commons.lang3.RandomStringUtils.randomAlphanumeric(32);
				keys.put(key, redirect);
			}
			service.pathRedirects.put((String)key, redirect);

			final MediaEntry dataSource = new MediaEntry(path,
					(String)key, (byte[])entries.get(key));
			cache.put(redirect, dataSource);
		}
		service.pathCache.putAll(cache);
	}

	@Override public final void onServiceDisconnected(final ComponentName name) {
		this.viewer.decrypter = null;
	}
}
