package com.ralralio.common.utility;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.ralralio.common.Ralralio;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Returns an Uri for a local file.
 *
 */
public class LocalFileContentProvider extends ContentProvider {
	
	/** Returns a Uri for a local file. This Uri can be used to read data using a ContentResolver. */
	public static Uri getUri(File file) {
		// The authority must match the one this provider is registered under, or resolvers never
		// reach openFile.
		String authority = Ralralio.getInstance().getPackageName() +".file";
		Uri.Builder builder = Uri.parse("content://" + authority).buildUpon();
		// The absolute path becomes the Uri path; openFile reads it back with getPath.
		Uri uri = builder.path(file.getAbsolutePath()).build();
		return uri;
	}

	/** Returns a Uri for a local file. This Uri can be used to read data using a ContentResolver. */
	public static Uri getUri(String absolutePath) {
		String authority = Ralralio.getInstance().getPackageName() +".file";
		Uri.Builder builder = Uri.parse("content://" + authority).buildUpon();
		Uri uri = builder.path(absolutePath).build();
		return uri;
	}

	/* (non-Javadoc)
	 * @see android.content.ContentProvider#delete(android.net.Uri, java.lang.String, java.lang.String[])
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	/* (non-Javadoc)
	 * @see android.content.ContentProvider#getType(android.net.Uri)
	 */
	@Override
	public String getType(Uri uri) {
		return null;
	}

	/* (non-Javadoc)
	 * @see android.content.ContentProvider#insert(android.net.Uri, android.content.ContentValues)
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	/* (non-Javadoc)
	 * @see android.content.ContentProvider#onCreate()
	 */
	@Override
	public boolean onCreate() {
		return true;
	}

	/* (non-Javadoc)
	 * @see android.content.ContentProvider#openFile(android.net.Uri, java.lang.String)
	 */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		String path = uri.getPath();
		if (path == null) return null;

		File file;
		try {
			// Canonicalizing resolves "." , ".." and symbolic links before the directory check.
			file = new File(path).getCanonicalFile();
			// Only files under the library or cache directory are served, always read-only
			// whatever mode is asked; anything else gives null.
			if (isInside(file, FileUtils.getLibraryDir()) || isInside(file, Ralralio.getInstance().getCacheDir())) {
				return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
			}
		} catch (IOException e) {
			// A missing file surfaces as FileNotFoundException; other I/O errors give null.
			if (e instanceof FileNotFoundException) throw (FileNotFoundException) e;
			return null;
		}

		return null;
	}

	/** Returns whether the canonical file lies within the given directory. */
	private static boolean isInside(File canonicalFile, File dir) throws IOException {
		String base = dir.getCanonicalPath();
		// The file must already be canonical; only dir is canonicalized here.
		String target = canonicalFile.getPath();
		if (target.equals(base)) return true;
		// The trailing separator stops /x/cache2 from matching base /x/cache.
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.startsWith(prefix);
	}

	/* (non-Javadoc)
	 * @see android.content.ContentProvider#query(android.net.Uri, java.lang.String[], java.lang.String, java.lang.String[], java.lang.String)
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	/* (non-Javadoc)
	 * @see android.content.ContentProvider#update(android.net.Uri, android.content.ContentValues, java.lang.String, java.lang.String[])
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

}
