/*
 * SQLite helper for the library database at schema version 1. onCreate builds three tables: Book
 * holds one row per bundle and install state, while BookEx (name/value extras) and BookUpdate
 * (update records) refer to a Book row through BookID with cascading deletes.
 */
package com.ralralio.common.library;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

final class LibraryDbHelper extends SQLiteOpenHelper {
	public LibraryDbHelper(Context context) {
		super(context, "NbLibrary.db", null, 1);
	}
	
	@Override
	public final void onCreate(SQLiteDatabase db) {
		String ddl;
		// UNIQUE(BundleID, InstState) ON CONFLICT REPLACE means that inserting a second row with
		// the same bundle and state replaces the old one, so each bundle has at most one row per
		// InstState. Other code treats InstState=1 as installed.
		ddl = "CREATE TABLE Book(" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"InstState INTEGER NOT NULL DEFAULT 1, " +
				"BundleID TEXT NOT NULL, " +
				"Location TEXT NOT NULL, " +
				"Format INTEGER, " +
				"Title TEXT, " +
				"Author TEXT, " +
				"Acquire INTEGER, " +
				"DLToken TEXT, " +
				"Expire INTEGER, " +
				"ExpRmd INTEGER, " +
				"Provider TEXT, " +
				"Publisher TEXT, " +
				"Released TEXT, " +
				"NbPages INTEGER, " +
				"Version TEXT, " +
				"Updated INTEGER, " +
				"AutoClean INTEGER, " +
				"Flags INTEGER NOT NULL DEFAULT 0, " +
				"Section TEXT, " +
				"Tags TEXT, " +
				"SortOrder INTEGER, " +
				" UNIQUE(BundleID, InstState) ON CONFLICT REPLACE" +
				")";
		db.execSQL(ddl);
		// Each book holds at most one value per Name; writing the same name again replaces the
		// earlier row.
		ddl = "CREATE TABLE BookEx(" +
				"_id INTEGER PRIMARY KEY, " +
				"BookID INTEGER NOT NULL, " +
				"Name TEXT, " +
				"Value TEXT, " +
				" UNIQUE(BookID, Name) ON CONFLICT REPLACE, " +
				" FOREIGN KEY(BookID) REFERENCES Book(_id) ON DELETE CASCADE" +
				")";
		db.execSQL(ddl);
		ddl = "CREATE TABLE BookUpdate(" +
				"_id INTEGER PRIMARY KEY, " +
				"BookID INTEGER NOT NULL, " +
				"Version TEXT, " +
				"RelDate INTEGER, " +
				"Details TEXT, " +
				"ResID TEXT, " +
				"Partial INTEGER, " +
				"Installed INTEGER, " +
				" FOREIGN KEY(BookID) REFERENCES Book(_id) ON DELETE CASCADE" +
				")";
		db.execSQL(ddl);
	}
	
	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}
