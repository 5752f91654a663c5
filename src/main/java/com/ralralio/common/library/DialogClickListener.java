/*
 * Dialog button handler for a cancel-submission listener. It posts an AdapterRefreshRunnable to
 * the main thread with a 1000 ms delay, and that runnable then calls notifyDataSetChanged on the
 * same holder that this listener's owner refers to.
 */
package com.ralralio.common.library;

import android.content.DialogInterface;

import com.ralralio.common.Ralralio;

final class DialogClickListener
    implements DialogInterface.OnClickListener {
    final CancelSubmissionClickListener owner;

    DialogClickListener(CancelSubmissionClickListener cancelsubmissionclicklistener) {
        owner = cancelsubmissionclicklistener;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i) {
        Ralralio.getInstance();
        String label = owner.holder.bookId;
        Ralralio.doNothing();
        
        Ralralio.postOnMainDelayed(new AdapterRefreshRunnable(this), 1000L);
    }
}
