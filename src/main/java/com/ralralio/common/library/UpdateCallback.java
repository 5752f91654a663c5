/*
 * Login listener created by LibraryUpdater.requestBookUpdate. When login succeeds, it hands its
 * book and download flag to LibraryService.updateBook; account creation and login failure do
 * nothing.
 */
package com.ralralio.common.library;

import com.ralralio.common.store.StoreDialogListener;

final class UpdateCallback
    implements StoreDialogListener
{

    final BookItemFull book;
    final boolean download;

    UpdateCallback(BookItemFull bookitemfull, boolean flag)
    {
        book = bookitemfull;
        download = flag;
    }

    @Override
    public final void onCreateAccount()
    {
    }

    @Override
    public final void onLoginFailure()
    {
    }

    @Override
    public final void onLoginSuccess()
    {
        LibraryService.updateBook(book, download);
    }
}
