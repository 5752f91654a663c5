/*
 * Reacts to the local broadcasts LibraryFragment registers it for. A document state change closes
 * any popover and refreshes the list. Changed update info empties infoCache so rows request fresh
 * info. A network change refreshes only if a cached book has update records counted as not
 * installed.
 */
package com.ralralio.common.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class LibraryBroadcastReceiver extends BroadcastReceiver {
	final LibraryFragment fragment;

	LibraryBroadcastReceiver(final LibraryFragment aFragment) {
		fragment = aFragment;
	}

	@Override
	public final void onReceive(final Context ctx, final Intent intent) {
        final String action = intent.getAction();
        // The fragment's filter lets through only four actions; any other action falls through
        // every branch and does nothing.
        if (action.equals("Document.StateChanged")) {
            LibraryCursorAdapter adapter2 = fragment.adapter;
            if (adapter2.popover != null) {
            	adapter2.popover.dismiss();;
            }
            adapter2.notifyDataSetChanged();
        } else if (action.equals("BookUpdater.InfoChanged")) {
        	LibraryCursorAdapter adapter2 = fragment.adapter;
        	adapter2.infoCache.clear();
        	adapter2.notifyDataSetChanged();
        } else if (action.equals("Ralralio.NETWORK_STATUS_ON") || action.equals("Ralralio.NETWORK_STATUS_OFF")) {
        	LibraryCursorAdapter adapter2 = fragment.adapter;
        	// Stops at the first matching holder, since one notifyDataSetChanged redraws every
        	// row. An empty cache refreshes nothing.
        	for (BookInfoHolder holder : adapter2.infoCache.values()) {
	            if (holder.infos != null && BookUpdateRecord.countNotInstalled(holder.infos) > 0) {
	            	adapter2.notifyDataSetChanged();
	            	return;
	            }
        	}
        }
	}	
}
