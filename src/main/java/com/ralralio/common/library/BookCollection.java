package com.ralralio.common.library;

import android.util.Log;

import com.ralralio.common.Ralralio;
import com.ralralio.common.document.DocumentInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * The library of earlier versions: sections of books serialized into one file. Library.INIT moves
 * its books into the database and then deletes the file.
 */
final class BookCollection implements Serializable {
    private static final long serialVersionUID = 1L;

    static final class BookSection implements Serializable {
        private static final long serialVersionUID = 1L;
        ArrayList<DocumentInfo> m_Books = new ArrayList<DocumentInfo>();
    }

    ArrayList<BookSection> m_Items = new ArrayList<BookSection>();

    static File getLibraryFile() {
        return new File(Ralralio.getInstance().getFilesDir(), "library");
    }

    /**
     * Returns null when there is no legacy file or it cannot be read.
     */
    static BookCollection load() {
        File file = getLibraryFile();
        if (!file.exists())
            return null;
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new FileInputStream(file));
            return (BookCollection) in.readObject();
        } catch (Exception e) {
            Log.wtf("Ralralio", e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }
    }
}
