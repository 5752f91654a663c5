/*
 * Dialog button listener that calls LibraryUpdater.requestBookUpdate with the context and book it
 * was built with. The flag it passes is true only for the positive button.
 */
package com.ralralio.common.library;

import android.content.Context;
import android.content.DialogInterface;

final class ConfirmUpdateListener
    implements android.content.DialogInterface.OnClickListener
{

    final BookItemFull book;
    final Context context;

    ConfirmUpdateListener(Context context1, BookItemFull bookitemfull)
    {
        context = context1;
        book = bookitemfull;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i)
    {
        // Any button other than the positive one passes false.
        LibraryUpdater.requestBookUpdate(context, book, i == DialogInterface.BUTTON_POSITIVE);
    }
}
