package com.ralralio.stub;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * STAND-IN, not part of the app: the file provider of the separate storage helper app (authority
 * com.ralralio.testhelper.file), through which BookInstaller imports storage books on SDK 19 and
 * later. call("ls", formats joined by ';') answers under "files" the content URIs, by name, of the
 * files in the storage's book folder (Nu-book on external storage) whose extension is one of the
 * formats; openFile opens one of them read-only. Register it as installing the helper app would:
 * Robolectric.setupContentProvider(StorageFileProvider.class, StorageFileProvider.AUTHORITY).
 */
public class StorageFileProvider extends ContentProvider {
	public static final String AUTHORITY = "com.ralralio.testhelper.file";

	/** The storage folder whose books are listed. */
	public static File folder() {
		return new File(Environment.getExternalStorageDirectory(), "Nu-book");
	}

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		if (!"ls".equals(method))
			return null;
		List<String> formats = Arrays.asList(arg.toLowerCase(Locale.US).split(";"));
		File[] files = folder().listFiles();
		files = files != null ? files : new File[0];
		Arrays.sort(files);
		ArrayList<String> uris = new ArrayList<String>();
		for (File file : files) {
			String name = file.getName().toLowerCase(Locale.US);
			if (file.isFile() && formats.contains(name.substring(name.lastIndexOf('.') + 1)))
				uris.add(new Uri.Builder().scheme("content").authority(AUTHORITY).path(file.getAbsolutePath()).build().toString());
		}
		Bundle bundle = new Bundle();
		bundle.putStringArray("files", uris.toArray(new String[0]));
		return bundle;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
