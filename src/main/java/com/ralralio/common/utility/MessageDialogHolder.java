/*
 * Dialog holder that keeps the full text of a message dialog, so later messages of the same kind
 * can be appended to it.
 */
package com.ralralio.common.utility;

import android.app.AlertDialog;
import android.util.SparseArray;

final class MessageDialogHolder extends DialogHolder {
    String message;

    MessageDialogHolder(SparseArray dialogs, AlertDialog dialog, int key, String message) {
        super(dialogs, dialog, key);
        this.message = message;
    }
}
