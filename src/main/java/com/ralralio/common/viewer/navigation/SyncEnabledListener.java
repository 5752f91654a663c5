/*
 * Saves the cloud sync checkbox into default shared preferences and updates the sync row's
 * last-sync subtitle to match.
 */
package com.ralralio.common.viewer.navigation;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.ralralio.common.Ralralio;
import com.ralralio.common.StringIds;
import com.ralralio.common.cloud.BookSyncService;
import com.ralralio.common.document.Document;

final class SyncEnabledListener implements CompoundButton.OnCheckedChangeListener {
	final PreferencesAdapter owner;
	/**
	 * Used to look up the last sync by bundle id and directory path.
	 */
	final Document document;
	final TextView lastSyncView;
	
	SyncEnabledListener(PreferencesAdapter owner, Document document, TextView lastSyncView) {
		this.owner = owner;
		this.document = document;
		this.lastSyncView = lastSyncView;
	}
	
	@Override
	public final void onCheckedChanged(CompoundButton button, boolean checked) {
		PreferenceManager.getDefaultSharedPreferences(Ralralio.getInstance()).edit()
			.putBoolean("SyncEnabled.cloud", checked)
			.commit();
		
		// When the box is turned on, the subtitle appears only if formatLastSync has text for this
		// document, and otherwise keeps its current visibility. Turning the box off hides it.
		if (checked) {
			String lastSync = BookSyncService.formatLastSync(button.getResources(), document.getBundleId(), document.getDirectory().getPath());
			if (lastSync != null) {
				lastSyncView.setText(button.getResources().getString(StringIds.last_sync, lastSync));
				lastSyncView.setVisibility(View.VISIBLE);
			}
		} else {
			lastSyncView.setVisibility(View.GONE);
		}
	}
}
