/*
 * Runnable that makes the adapter holder reached through the dialog listener's owner redraw its
 * rows by calling notifyDataSetChanged.
 */
package com.ralralio.common.library;

final class AdapterRefreshRunnable
    implements Runnable {
    final DialogClickListener owner;

    AdapterRefreshRunnable(DialogClickListener dialogclicklistener) {
        owner = dialogclicklistener;
    }

    @Override
    public final void run() {
        owner.owner.holder.notifyDataSetChanged();
    }
    
}
