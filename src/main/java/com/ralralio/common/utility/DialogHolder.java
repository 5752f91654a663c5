/*
 * Base holder that ties a shown dialog to its key in an activity's dialogs array; dismissing the
 * dialog removes that key, so the next broadcast of the same kind builds a new dialog.
 */
package com.ralralio.common.utility;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.SparseArray;

class DialogHolder implements DialogInterface.OnDismissListener {
    int key;
    AlertDialog dialog;
    SparseArray dialogs;

    DialogHolder(SparseArray dialogs, AlertDialog dialog, int key) {
        this.dialog = dialog;
        this.key = key;
        this.dialogs = dialogs;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        dialogs.remove(key);
    }
}
