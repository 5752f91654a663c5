/*
 * Background task that clears the expiry reminder time (ExpRmd) of an installed book, picked out
 * by bundle ID, so the about-to-expire check stops matching it.
 */
package com.ralralio.common.library;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.os.AsyncTask;

import com.ralralio.common.Ralralio;

public final class ClearReminderTask extends AsyncTask<String, Object, Object> {

	final ExpiryNotifier owner;

	public ClearReminderTask(ExpiryNotifier owner) {
		this.owner = owner;
	}
	
	@Override
	protected final Object doInBackground(String... resId) {
		ContentValues values = new ContentValues();
		values.putNull("ExpRmd");
		ContentResolver r = Ralralio.getInstance().getContentResolver();
		// The execute arguments become the selection arguments, so exactly one bundle ID is
		// expected; a NULL ExpRmd never satisfies ExpiryNotifier's "ExpRmd<?" test.
		String sel = "InstState=1 AND BundleID=?";
		r.update(DataProvider.getContentUri("Book"), values, sel, resId);
		
		return null;
	}

}
