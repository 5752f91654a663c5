/*
 * Stores the sync checkbox state in SyncEnabled.cloud and updates the subtitle view under it.
 * Turning sync on shows the formatted last sync time when BookSyncService has one, and turning it
 * off hides the subtitle. PreferencesMenu hands in the document and subtitle view when it binds
 * the sync row.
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

final class SyncEnabledListener2 implements CompoundButton.OnCheckedChangeListener {

  final TextView syncStatusView;
  final Document document;
  final PreferencesMenu menu;

  SyncEnabledListener2(PreferencesMenu menu, Document document, TextView syncStatusView) {
    this.menu = menu;
    this.document = document;
    this.syncStatusView = syncStatusView;
  }

  @Override
  public final void onCheckedChanged(CompoundButton button, boolean checked) {
    PreferenceManager.getDefaultSharedPreferences(Ralralio.getInstance()).edit()
        .putBoolean("SyncEnabled.cloud", checked).commit();
    // The preference is committed before the subtitle changes, so the stored state is already
    // saved when the row updates.
    if (checked) {
      String lastSyncTime =
          BookSyncService.formatLastSync(button.getResources(), document.getBundleId(),
              document.getDirectory().getPath());

      // When no time is available nothing changes, so a subtitle hidden earlier stays hidden.
      if (lastSyncTime != null) {
        syncStatusView.setText(button.getResources().getString(StringIds.last_sync,
            lastSyncTime));
        syncStatusView.setVisibility(View.VISIBLE);
      }
    } else {
      syncStatusView.setVisibility(View.GONE);
    }
  }
}
