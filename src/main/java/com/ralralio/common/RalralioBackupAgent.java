/*
 * Backs up and restores each installed EPUB or IBK book's two preference sets as backup entities
 * keyed by bundle id plus ".pref" or ".data". The old state holds a JSON object mapping each key
 * to the Arrays.hashCode of the bytes last written, so onBackup sends only entities whose hash
 * changed and writes the updated map as the new state. Books flagged in the "app_deletedbooks"
 * preferences by markBookDeleted have their tracked entities deleted from the backup. onRestore
 * writes each entity back into the matching preferences and records its hash, so an unchanged
 * restored entity is not sent again.
 */
package com.ralralio.common;

import android.app.backup.BackupAgent;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.content.SharedPreferences;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.ralralio.common.document.Document;
import com.ralralio.common.library.BookItem;
import com.ralralio.common.library.DataProvider;
import com.ralralio.common.utility.DocPreferences;
import com.ralralio.common.utility.FileUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class RalralioBackupAgent extends BackupAgent
{

    private static JSONObject readBackupState(ParcelFileDescriptor parcelfiledescriptor)
    {
        try
        {
            // A missing, empty or unreadable old state yields an empty map, which makes every
            // entity count as changed.
            byte abyte0[] = FileUtils.readDescriptorBytes(parcelfiledescriptor.getFileDescriptor());
            if (abyte0 != null && abyte0.length > 0)
                return new JSONObject(new String(abyte0));
        }
        catch (Exception exception)
        {
            Log.wtf("Nu-book", exception);
        }
        return new JSONObject();
    }

    /**
     * Removing the mark means the book's entities are no longer deleted on the next backup.
     */
    public static void clearBookDeletedFlag(String s)
    {
        Ralralio.getInstance().getSharedPreferences("app_deletedbooks", 0).edit().remove(s).commit();
    }

    private static void backupPreferenceIfChanged(JSONObject jsonobject, BackupDataOutput backupdataoutput, String s, SharedPreferences sharedpreferences)
        throws IOException
    {
        byte abyte0[] = DocPreferences.backup(sharedpreferences);
        // Example: a stored hash of 812 and a new hash of 812 write nothing; a missing entry (read
        // as -1) or any other stored value writes the full bytes and records the new hash.
        int i = Arrays.hashCode(abyte0);
        if (jsonobject.optInt(s, -1) != i)
        {
            backupdataoutput.writeEntityHeader(s, abyte0.length);
            backupdataoutput.writeEntityData(abyte0, abyte0.length);
            try
            {
                // If put fails, the hash is not recorded and the entity is written again on the
                // next backup.
                jsonobject.put(s, i);
            }
            catch (JSONException jsonexception) { }
        }
    }

    public static void markBookDeleted(String s)
    {
        // The value 1 is the exact value onBackup checks for.
        Ralralio.getInstance().getSharedPreferences("app_deletedbooks", 0).edit().putInt(s, 1).commit();
    }

    @Override
    public void onBackup(ParcelFileDescriptor parcelfiledescriptor, BackupDataOutput backupdataoutput, ParcelFileDescriptor parcelfiledescriptor1)
        throws IOException
    {
        Log.v("Ralralio", "Backing up book data...");
        JSONObject jsonobject = readBackupState(parcelfiledescriptor);
        SharedPreferences sharedpreferences = Ralralio.getInstance().getSharedPreferences("app_deletedbooks", 0);
        Iterator<String> keys = jsonobject.keys();
        while (keys.hasNext())
        {
            String s = keys.next();
            // The flag is stored under the book id, without the 5-character entity suffix.
            if (sharedpreferences.getInt(s.substring(0, s.length() - 5), 0) == 1)
            {
                // A data size of -1 deletes the entity from the backup, and removing the key from
                // the map stops it being tracked in the new state.
                backupdataoutput.writeEntityHeader(s, -1);
                keys.remove();
            }
        }

        // The set keeps each bundle id once, even if several installed items share it.
        HashSet bundleIds = new HashSet();
        for (BookItem item : DataProvider.queryInstalledBooks())
        {
            if (item.format == Document.Format.EPUB || item.format == Document.Format.IBK)
                bundleIds.add(item.bundleId);
        }
        for (String s : (HashSet<String>)bundleIds)
        {
            backupPreferenceIfChanged(jsonobject, backupdataoutput, s + ".pref", DocPreferences.openDocPrefs(s));
            backupPreferenceIfChanged(jsonobject, backupdataoutput, s + ".data", DocPreferences.openDocDataPrefs(s));
        }
        // The updated map becomes the state that the next onBackup receives as its old state.
        FileUtils.writeBytesToDescriptor(jsonobject.toString().getBytes(), parcelfiledescriptor1.getFileDescriptor());
        Log.v("Ralralio", "Backup done.");
    }

    @Override
    public void onRestore(BackupDataInput backupdatainput, int i, ParcelFileDescriptor parcelfiledescriptor)
        throws IOException
    {
        Log.v("Ralralio", "Restoring book data...");
        JSONObject jsonobject = new JSONObject();
        // The buffer grows to the largest entity seen and is reused; Arrays.copyOf trims it to
        // each entity's own size.
        byte abyte0[] = new byte[4086];
        while (backupdatainput.readNextHeader())
        {
            String s = backupdatainput.getKey();
            int j = backupdatainput.getDataSize();
            if (j > abyte0.length)
                abyte0 = new byte[j];
            // readEntityData may return fewer bytes than requested, so reading continues until j
            // bytes are in the buffer.
            for (int read = backupdatainput.readEntityData(abyte0, 0, j); read < j; read += backupdatainput.readEntityData(abyte0, read, j - read)) { }
            // Keys end with ".pref" or ".data" after the book id
            String s1 = org.apache.commons.lang3.StringUtils.right(s, 5);
            // Example: key "b42.data" with 300 bytes restores those bytes into the data
            // preferences of bundle "b42"; a key with any other ending is still hashed but
            // restored nowhere.
            if (s1.equals(".pref"))
                DocPreferences.restore(DocPreferences.openDocPrefs(s.substring(0, s.length() - 5)), Arrays.copyOf(abyte0, j));
            else
            if (s1.equals(".data"))
                DocPreferences.restore(DocPreferences.openDocDataPrefs(s.substring(0, s.length() - 5)), Arrays.copyOf(abyte0, j));
            try
            {
                jsonobject.put(s, Arrays.hashCode(Arrays.copyOf(abyte0, j)));
            }
            catch (JSONException jsonexception) { }
            backupdatainput.skipEntityData();
        }
        // Because the hashes are saved as the new state, the next backup skips restored entities
        // that haven't changed since.
        FileUtils.writeBytesToDescriptor(jsonobject.toString().getBytes(), parcelfiledescriptor.getFileDescriptor());
        Log.v("Ralralio", "Restore done.");
    }
}
