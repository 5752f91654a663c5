/*
 * Binds library list rows from a book cursor. Each row shows the title, author and a small cover,
 * and edit mode swaps the info button for trash and drag controls. Per-book info is taken from
 * infoCache when present; otherwise DataProvider.loadBook is asked to deliver it through a
 * DownloadCallback that holds the row's views. bindActions attaches one BookInfoClickListener to
 * both the info and update buttons, and that listener shares this adapter's popover and animator.
 */
package com.ralralio.common.library;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.ralralio.common.LayoutIds;
import com.ralralio.common.ViewIds;
import com.ralralio.common.document.BookCoverPage;
import com.ralralio.common.document.BookCoverPage.Resolution;
import com.ralralio.common.utility.Popover;

import java.util.HashMap;

public final class LibraryCursorAdapter extends android.support.v4.widget.CursorAdapter
{
  OnTouchListener touchListener;
  LayoutInflater inflater;
  boolean editMode = false;
  Popover popover;
  ViewAnimator animator = null;
  int[] columnIndices;
  // Book info by bundle id
  HashMap<String, BookInfoHolder> infoCache = new HashMap<String, BookInfoHolder>();

  public LibraryCursorAdapter(Context context, OnTouchListener touchListener) {
    super(context, null, 0);
    this.touchListener = touchListener;
    this.inflater = LayoutInflater.from(context);
  }

  @Override
  public final View newView(Context context, Cursor cursor, ViewGroup parent) {
    return this.inflater.inflate(LayoutIds.library_listview_cell, parent, false);
  }

  @Override
  public final void bindView(View view, Context context, Cursor cursor)
  {
    View trashButton = view.findViewById(ViewIds.trash_button);
    View dragHandle = view.findViewById(ViewIds.drag_handle);
    View infoButton = view.findViewById(ViewIds.info_button);
    // Listeners and the update button are reset first, because recycled rows may still carry state
    // from a previous book.
    infoButton.setOnClickListener(null);
    Button updateButton = (Button) view.findViewById(ViewIds.update_button);
    updateButton.setVisibility(View.GONE);
    updateButton.setOnClickListener(null);

    if(editMode) {
      trashButton.setVisibility(View.VISIBLE);
      dragHandle.setVisibility(View.VISIBLE);
      infoButton.setVisibility(View.GONE);
    } else {
      trashButton.setVisibility(View.GONE);
      dragHandle.setVisibility(View.GONE);
      infoButton.setVisibility(View.VISIBLE);
    }
    // Non-focusable buttons keep the ListView row itself clickable; a focusable child would take
    // the row's clicks.
    infoButton.setFocusable(false);
    infoButton.setFocusableInTouchMode(false);
    
    updateButton.setFocusable(false);
    updateButton.setFocusableInTouchMode(false);

    // Column positions are looked up once per cursor; swapCursor() clears them when a new cursor arrives.
    if(columnIndices == null) {
      columnIndices = BookItemFull.getColumnIndexes(cursor, BookItemFull.getFullColumnNames());
    }
    BookItemFull book = BookItemFull.fromCursorFull(cursor, columnIndices);
    view.setTag(Long.valueOf(book.bookId));

    String bundleId = book.bundleId;
    BookInfoHolder bookInfo = infoCache.get(bundleId);
    if (bookInfo != null) {
      bindActions(book, infoButton, updateButton, bookInfo);
    } else {
      DataProvider.loadBook(book.bookId, new DownloadCallback(this, bundleId, book, view, infoButton, updateButton));
    }
    
    trashButton.setOnClickListener(new DeleteBookClickListener(this, book));
    ((TextView)view.findViewById(ViewIds.top_label)).setText(book.title);
    ((TextView)view.findViewById(ViewIds.bottom_label)).setText(book.author);

    ImageView bookIcon = (ImageView) view.findViewById(ViewIds.book_icon);
    // The old cover is cleared so a recycled row does not show the previous book's image while the
    // new one loads.
    bookIcon.setImageDrawable(null);
    BookCoverPage.loadCoverForItem(book, Resolution.SMALL, new BookCoverCallback(this, view, book, bookIcon));
  }

  final void bindActions(BookItemFull book, View infoButton, Button updateButton, BookInfoHolder bookInfo) {
    BookInfoClickListener listener = new BookInfoClickListener(this, book, bookInfo);
    int numUpdates = bookInfo.infos != null ?
        BookUpdateRecord.countNotInstalled(bookInfo.infos) : 0;
    // In edit mode the update button stays hidden even with pending updates. Otherwise it shows
    // how many records are not yet installed.
    if(numUpdates > 0 && !editMode) {
      updateButton.setVisibility(View.VISIBLE);
      updateButton.setText(String.valueOf(numUpdates));
    } else {
      updateButton.setVisibility(View.GONE);
    }
    infoButton.setOnClickListener(listener);
    updateButton.setOnClickListener(listener);
  }
  
  @Override
  public final Cursor swapCursor(Cursor cursor) {
    // A new cursor may order its columns differently, so the cached indexes are dropped and
    // rebuilt on the next bindView.
    columnIndices = null;
    return super.swapCursor(cursor);
  }

  public final void dismissPopover() {
    if (popover != null) {
      popover.dismiss();
    }
  }
}
