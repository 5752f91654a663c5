/*
 * Runs the backup agent the way the platform's backup manager does, with real state files passed
 * between calls. Each book gives two keys, "<bundle id>.pref" and "<bundle id>.data". One test
 * runs the full sequence: a first backup, an incremental backup with nothing changed, a restore,
 * and a backup after a book is removed and reinstalled. Each backup reads the state file that the
 * previous backup wrote.
 */
package com.ralralio.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.os.ParcelFileDescriptor;

import com.ralralio.common.document.Document;
import com.ralralio.common.library.DataProvider;
import com.ralralio.common.utility.DocPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.BackupDataEntity;
import org.robolectric.shadows.BackupDataInputBuilder;
import org.robolectric.shadows.BackupDataOutputFactory;
import android.app.backup.BackupDataOutput;

/** The backup agent run as Android's backup manager runs it: onBackup/onRestore with state files. */
@RunWith(RobolectricTestRunner.class)
public class RalralioBackupAgentTest {
	@Test
	public void backsUpBookPreferencesLeavesDeletedBooksOutAndRestoresAndSendsReinstalledOnesAgain() throws Exception {
		Ralralio app = Ralralio.getInstance();
		ContentValues book = new ContentValues();
		book.put("BundleID", "b1");
		book.put("Location", "/books/b1");
		book.put("Format", Document.Format.EPUB.ordinal());
		// Book b1 is inserted into the content provider, so that the agent counts it as an
		// installed book.
		app.getContentResolver().insert(DataProvider.getContentUri("Book"), book);
		DocPreferences.openDocPrefs("b1").edit().putInt("page", 7).commit();
		// The values have four types, int, String, long and float, so the restore checks that each
		// type comes back as the same type.
		DocPreferences.openDocDataPrefs("b1").edit().putString("notes", "n").putLong("RemoteNoteModif.cloud", 0L).putFloat("scale", 2f).commit();
		// the last backup held book "gone", deleted since
		File oldState = new File(app.getCacheDir(), "old");
		try (FileOutputStream out = new FileOutputStream(oldState)) {
			// The old state is a JSON map from backup key to a value. It lists only the deleted
			// book's two keys.
			out.write("{\"gone.pref\":1,\"gone.data\":2}".getBytes());
		}
		RalralioBackupAgent.markBookDeleted("gone");

		RalralioBackupAgent agent = Robolectric.buildBackupAgent(RalralioBackupAgent.class).create().get();
		File newState = new File(app.getCacheDir(), "new");
		BackupDataOutput data = BackupDataOutputFactory.newInstance();
		agent.onBackup(ParcelFileDescriptor.open(oldState, ParcelFileDescriptor.MODE_READ_ONLY), data,
				ParcelFileDescriptor.open(newState, ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE));
		Map<String, BackupDataEntity> entities = new HashMap<>();
		for (BackupDataEntity e : shadowOf(data).getEntities())
			entities.put(e.key(), e);
		// The four entities are b1.pref and b1.data with data, plus gone.pref and gone.data. A
		// data size of -1 marks a deletion in the backup set.
		assertEquals(4, entities.size());
		assertEquals(-1, entities.get("gone.pref").dataSize());
		assertEquals(-1, entities.get("gone.data").dataSize());

		// unchanged preferences are not sent again, nor is the deleted book, which left the state
		BackupDataOutput again = BackupDataOutputFactory.newInstance();
		// This backup reads the state that the first one wrote. Nothing has changed, so it sends
		// no entity, and it writes the state file "next" that a later backup reads.
		agent.onBackup(ParcelFileDescriptor.open(newState, ParcelFileDescriptor.MODE_READ_ONLY), again,
				ParcelFileDescriptor.open(new File(app.getCacheDir(), "next"), ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE));
		assertEquals(0, shadowOf(again).getEntities().size());

		DocPreferences.openDocPrefs("b1").edit().clear().commit();
		DocPreferences.openDocDataPrefs("b1").edit().clear().commit();
		// Both stores are emptied first, so any value found afterwards can only have come from the
		// two captured entities; 1 is the app version passed to onRestore.
		agent.onRestore(BackupDataInputBuilder.newBuilder().addEntity(entities.get("b1.pref")).addEntity(entities.get("b1.data")).build(), 1,
				ParcelFileDescriptor.open(new File(app.getCacheDir(), "restored"), ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE));
		assertEquals(7, DocPreferences.openDocPrefs("b1").getInt("page", 0));
		assertEquals("n", DocPreferences.openDocDataPrefs("b1").getString("notes", null));
		assertEquals(0L, DocPreferences.openDocDataPrefs("b1").getLong("RemoteNoteModif.cloud", -1L));
		assertEquals(2f, DocPreferences.openDocDataPrefs("b1").getFloat("scale", 0f), 0f);

		// a deleted book leaves the backup state, so once reinstalled its unchanged preferences are sent again
		ContentValues installed = new ContentValues();
		// InstState 0, together with the deleted flag, makes this backup remove b1 from the state
		// it writes to deletedState.
		installed.put("InstState", 0);
		app.getContentResolver().update(DataProvider.getContentUri("Book"), installed, "BundleID=?", new String[] { "b1" });
		RalralioBackupAgent.markBookDeleted("b1");
		File deletedState = new File(app.getCacheDir(), "deleted");
		agent.onBackup(ParcelFileDescriptor.open(new File(app.getCacheDir(), "next"), ParcelFileDescriptor.MODE_READ_ONLY), BackupDataOutputFactory.newInstance(),
				ParcelFileDescriptor.open(deletedState, ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE));
		// Sets the install state back to 1 and clears the flag, so b1 counts as installed again.
		installed.put("InstState", 1);
		app.getContentResolver().update(DataProvider.getContentUri("Book"), installed, "BundleID=?", new String[] { "b1" });
		RalralioBackupAgent.clearBookDeletedFlag("b1");
		BackupDataOutput reinstalled = BackupDataOutputFactory.newInstance();
		agent.onBackup(ParcelFileDescriptor.open(deletedState, ParcelFileDescriptor.MODE_READ_ONLY), reinstalled,
				ParcelFileDescriptor.open(new File(app.getCacheDir(), "last"), ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE));
		// The preferences are the same as before, yet both keys are sent again with data, because
		// the state no longer lists b1.
		assertEquals(2, shadowOf(reinstalled).getEntities().size());
		for (BackupDataEntity e : shadowOf(reinstalled).getEntities())
			assertTrue(e.dataSize() > 0);
	}
}
