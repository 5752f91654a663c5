/*
 * Broadcast receiver that applies outside requests to the open BookViewer: a mode request switches
 * between normal, search, drawing, text annotation and generic tool modes, a thumbnail update
 * refreshes the gallery, and a sync notice reloads annotations. Intents are matched by action
 * string, and the thumbnail and sync branches act only when the broadcast's bundle id matches the
 * open document.
 */
package com.ralralio.common.viewer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.ralralio.common.Ralralio;
import com.ralralio.common.StringIds;
import com.ralralio.common.viewer.navigation.BookNavigator.ViewerMode;

final class ViewerActionReceiver
extends BroadcastReceiver {
	final BookViewer viewer;
	
	ViewerActionReceiver(final BookViewer viewer) {
		super();
		this.viewer = viewer;
	}
	
	@Override public final void onReceive(final Context context, final Intent incoming) {
		/**/ if (incoming.getAction().equals("BookViewer.REQUEST_MODE")) {
			// The mode extra is an index into ViewerMode.values(); a missing extra reads as -1 and
			// is ignored.
			final int search = incoming.getIntExtra(
					"mode", -1);
			if (search < 0) return;
			// NORMAL ends whichever mode is active by finishing its action mode, whose callbacks
			// end the mode; if the viewer is already normal nothing happens.
			final ViewerMode mode = ViewerMode.values()[search];
			/**/ if (mode == ViewerMode.NORMAL) {
				if (this.viewer.viewerMode == ViewerMode.SEARCH)
					this.viewer.searchPanel.actionMode.finish();
				else if (this.viewer.viewerMode == ViewerMode.DRAWING)
					this.viewer.handDraw.actionMode.finish();
				else if (this.viewer.viewerMode == ViewerMode.TEXT_ANNOT)
					this.viewer.textAnnot.actionMode.finish();

				else if (this.viewer.viewerMode == ViewerMode.GENERIC_TOOL) {
					if (this.viewer.viewerMode == ViewerMode.GENERIC_TOOL) {
						// Generic tool mode has no action mode to finish, so it is left here by
						// resetting widget alpha, setting normal mode and scheduling the hide.
						this.viewer.setWidgetsAlpha(true);
						this.viewer.setViewerMode(ViewerMode.NORMAL);
						this.viewer.scheduleHide();
					}
					else
						Log.e("Ralralio", "The current mode is not GenericTool, the request is ignored");
				}
			}
			else if (mode == ViewerMode.SEARCH) {
				// Search opens the search panel first; a query extra, trimmed, is then set and
				// submitted.
				this.viewer.onSearchRequested();
				final String query = incoming.getStringExtra(
						"query");
				if (query != null)
					this.viewer.searchPanel.searchView
							.setQuery(query.trim(), true);
			}
			else if (mode == ViewerMode.DRAWING) {
				// Drawing and text annotation start only when not already active, so repeated
				// requests change nothing.
				if (this.viewer.viewerMode != ViewerMode.DRAWING)
					this.viewer.startDrawing();
			}
			else if (mode == ViewerMode.TEXT_ANNOT) {
				if (this.viewer.viewerMode != ViewerMode.TEXT_ANNOT)
					this.viewer.startTextInsert();
			}
			else if (mode == ViewerMode.GENERIC_TOOL) {
				if (this.viewer.viewerMode == ViewerMode.GENERIC_TOOL) return;
				// The widgetsVisible extra defaults to false; auto-hide is cancelled so the
				// widgets stay as set while the tool runs.
				final boolean widgetsVisible = incoming.getBooleanExtra(
						"widgetsVisible", false);
				this.viewer.setViewerMode(ViewerMode.GENERIC_TOOL);
				this.viewer.setWidgetsVisible(true, widgetsVisible);
				Ralralio.cancelOnMainThread(this.viewer.autoHideTask);
			}
		}
		else if (incoming.getAction().equals("ThumbnailService.THUMB_UPDATED")) {
			final String bundleId = incoming.getStringExtra(
					"bundleid");
			if (this.viewer.document == null) return;
			if (this.viewer.gallery == null) return;
			// Only a thumbnail update for the open book refreshes the gallery.
			if (!this.viewer.document.getBundleId().equals(bundleId)) return;
			final BaseAdapter adapter = (BaseAdapter)
					this.viewer.gallery.getAdapter();
			adapter.notifyDataSetChanged();
		}
		else if (incoming.getAction().equals("BookSyncService.BOOK_SYNCHRONIZED"))
			/**/ if (this.viewer.pageNavigation == null)
				return;
			else {
				final String bundleId = incoming.getStringExtra(
						"bundleid");
				if (this.viewer.document == null) return;
				if (!this.viewer.document.getBundleId().equals(bundleId)) return;

				final String changed = incoming.getStringExtra(
						"changed");
				// Only a change to balloon, dactylo, graphic, bookmark or highlight data triggers
				// a reload: the document is reset, the pages are refreshed only in normal mode,
				// and a toast confirms the sync.
				if (!changed.contains("balloon") &&
						!changed.contains("dactylo") &&
						!changed.contains("graphic") &&
						!changed.contains("bookmark") &&
						!changed.contains("highlight")) return;
				this.viewer.document.reset();
				if (this.viewer.viewerMode == ViewerMode.NORMAL)
					this.viewer.pageNavigation.refresh();
				Toast.makeText(this.viewer, StringIds.sync_done_message,
						Toast.LENGTH_LONG).show();
			}
	}
}
