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
        // -1 is DialogInterface.BUTTON_POSITIVE. Any other button passes false.
        LibraryUpdater.requestBookUpdate(context, book, i == -1);
    }
}
