/*
 * Checks LocalFileContentProvider through the app's ContentResolver. A file written under the
 * library folder can be read through its URI even when rw is requested, but writing to it fails. A
 * file in the files folder gives no descriptor, whether it is asked for directly or by a path that
 * climbs out of the library folder with "..".
 */
package com.ralralio.common.utility;

import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.os.ParcelFileDescriptor;

import com.ralralio.common.Ralralio;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The local file provider: files under the library and cache folders, read-only, nothing else. */
@RunWith(RobolectricTestRunner.class)
public class LocalFileContentProviderTest {
	@Test
	public void servesLibraryAndCacheFilesReadOnlyOnly() throws Exception {
		ContentResolver resolver = Ralralio.getInstance().getContentResolver();
		File book = new File(FileUtils.getLibraryDir(), "b/page.txt");
		book.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(book)) {
			out.write("text".getBytes());
		}
		// rw is requested on purpose, and the descriptor that comes back must still refuse writes.
		try (ParcelFileDescriptor fd = resolver.openFileDescriptor(LocalFileContentProvider.getUri(book), "rw")) {
			byte[] b = new byte[4];
			assertEquals(4, new FileInputStream(fd.getFileDescriptor()).read(b));
			assertEquals("text", new String(b));
			try (FileOutputStream w = new FileOutputStream(fd.getFileDescriptor())) {
				w.write(1);
				fail("written through a read-only descriptor");
			} catch (java.io.IOException expected) {
			}
		}

		File outside = new File(Ralralio.getInstance().getFilesDir(), "secret.txt");
		outside.createNewFile();
		// The second path reaches for the file by going up with ".." from the library folder.
		for (String path : new String[] { outside.getPath(), FileUtils.getLibraryDir() + "/../" + outside.getParentFile().getName() + "/secret.txt" })
			assertNull(path, resolver.openFileDescriptor(LocalFileContentProvider.getUri(path), "r"));
	}
}
