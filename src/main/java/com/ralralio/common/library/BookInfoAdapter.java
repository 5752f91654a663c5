/*
 * Builds the rows of the book details list as preformatted strings, computed once in the
 * constructor from the book record, the extra name/value pairs and the per-book preferences. Each
 * row gets a view type: 0 for plain text, 1 for the clickable last-update row, and 2 for the
 * status row while a form submission is queued, which carries a cancel button. getView inflates
 * the layout for that type and sets the row's text. isEnabled lets only type-1 rows take clicks.
 */
package com.ralralio.common.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralralio.common.BoolResources;
import com.ralralio.common.DrawableIds;
import com.ralralio.common.LayoutIds;
import com.ralralio.common.StringIds;
import com.ralralio.common.ViewIds;
import com.ralralio.common.cloud.BookSyncService;
import com.ralralio.common.document.Document.Format;
import com.ralralio.common.document.NameValuePair;
import com.ralralio.common.utility.DocPreferences;
import com.ralralio.common.utility.UrlIntents;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public final class BookInfoAdapter extends BaseAdapter
{
  Context context;
  String bookId;
  LayoutInflater inflater;
  String[] rows;
  int[] rowTypes;
  
  public BookInfoAdapter(Context context, LayoutInflater inflater, BookItemFull book, BookInfoHolder bookInfo)
  {
    this.context = context;
    this.bookId = book.bundleId;
    this.inflater = inflater;
    
    Resources resources = this.context.getResources();
    ArrayList<String> rowStrings = new ArrayList<String>();
    
    if (book.author != null && !book.author.isEmpty()) {
      rowStrings.add(resources.getString(StringIds.author, book.author));
    }
    if (book.publisher != null && !book.publisher.isEmpty()) {
      rowStrings.add(resources.getString(StringIds.publisher, book.publisher));
    }
    if (book.pageCount > 0) {
      rowStrings.add(resources.getString(StringIds.n_pages, book.pageCount));
    }
    if (book.provider != null && !book.provider.isEmpty()) {
      rowStrings.add(resources.getString(StringIds.sold_by, book.provider));
    }
    // A negative extraId means the size is not yet known. It is read from the book's location and
    // stored back into the book, so later adapters built on the same object skip the lookup; a
    // result of zero leaves out the size row.
    if (book.extraId < 0) {
      book.extraId = UrlIntents.getFileSize(book.location);
    }
    if (book.extraId > 0) {
      rowStrings.add(resources.getString(StringIds.file_size, UrlIntents.formatSize(book.extraId)));
    }
    // Format.IBK is labelled as a PDF-based Nu-book, and any format other than the three listed
    // shows "Unknown".
    rowStrings.add(resources.getString(StringIds.file_format, book.format == Format.IBK ? "Nu-book (PDF)"
        : book.format == Format.EPUB ? "EPUB" : book.format == Format.HTML ? "HTML" : "Unknown"));

    String pairedValues = resources.getString(StringIds.paired_values);
    for(NameValuePair nvp : bookInfo.documents) {
      rowStrings.add(String.format(Locale.getDefault(), pairedValues, nvp.name, nvp.value));
    }

    int clickableIndex = -1;
    int formatIndex = -1;
    
    String statusString;
    // The status shown is the first match in this order: submitted, submit failed, queued, last
    // opened, else unopened. A stored timestamp of 0 counts as absent.
    SharedPreferences prefs = DocPreferences.openDocPrefs(book.bundleId);
    long succeedFormTimestamp = prefs.getLong("Succeed.form", 0);
    
    if (succeedFormTimestamp > 0) {
      statusString = resources.getString(StringIds.status_submited_on, DateFormat.getDateTimeInstance().format(succeedFormTimestamp));
    } else {
      long failedFormTimestamp = prefs.getLong("Failed.form", 0);
      if (failedFormTimestamp > 0) {
        statusString = resources.getString(StringIds.status_submit_failed_on, DateFormat.getDateTimeInstance().format(failedFormTimestamp));
      } else {
        long queuedFormTimestamp = prefs.getLong("Queued.form", 0);
        if (queuedFormTimestamp > 0) {
          // The status row is added after this chain, at the current end of the list, so its index
          // is recorded now. Only the queued state marks it, which makes it a type-2 row.
          formatIndex = rowStrings.size();
          statusString = resources.getString(StringIds.status_submit_queued_on, DateFormat.getDateTimeInstance().format(queuedFormTimestamp));
        } else {
          long lastReadTimestamp = prefs.getLong("LastRead.book", 0);
          if (lastReadTimestamp > 0) {
            statusString = resources.getString(StringIds.status_last_open, DateFormat.getDateTimeInstance().format(lastReadTimestamp));
          } else {
            statusString = resources.getString(StringIds.status_unopened);
          }
        }
      }
    }
    rowStrings.add(resources.getString(StringIds.status, statusString));
    
    // Try the full timestamp first, then the date-only and month-only forms
    if (book.released != null && !book.released.isEmpty()) {
      String dateString = book.released;
      SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mmZ", Locale.US);
      // The ParsePosition overload returns null on a mismatch instead of throwing, so each failure
      // falls through to the next pattern. A value in year-month form fails the first two patterns
      // and is shown as a localized month and year; a value matching none is shown as stored.
      Date date = dateFormat.parse(dateString, new ParsePosition(0));
      if (date != null) {
        dateString = DateFormat.getDateTimeInstance().format(date);
      } else {
        dateFormat.applyPattern("yyyy-MM-dd");
        date = dateFormat.parse(dateString, new ParsePosition(0));
        if (date != null) {
          dateString = DateFormat.getDateInstance().format(date);
        } else {
          dateFormat.applyPattern("yyyy-MM");
          date = dateFormat.parse(dateString, new ParsePosition(0));
          if (date != null) {
            dateFormat = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());
            dateString = dateFormat.format(date);
          }
        }
      }
      rowStrings.add(resources.getString(StringIds.publication_date, dateString));
    }
    if (book.acquireDate != null) {
      DateFormat dateFormat;
      // The show_publication_time flag decides here whether the acquisition date includes the time
      // of day.
      if (resources.getBoolean(BoolResources.show_publication_time)) {
        dateFormat = DateFormat.getDateTimeInstance();
      } else {
        dateFormat = DateFormat.getDateInstance();
      }
      rowStrings.add(resources.getString(StringIds.acquisition_date, dateFormat.format(book.acquireDate)));
    }
    if (book.expireDate != null) {
      rowStrings.add(resources.getString(StringIds.expiration, DateFormat.getDateTimeInstance().format(book.expireDate)));
    }
    if (book.autoCleanDate != null) {
      rowStrings.add(resources.getString(StringIds.auto_remove, DateFormat.getDateTimeInstance().format(book.autoCleanDate)));
    }
    String lastSyncValue = BookSyncService.formatLastSync(resources, book.bundleId, book.location.getPath());
    if (lastSyncValue != null) {
      rowStrings.add(resources.getString(StringIds.last_sync, lastSyncValue));
    }
    if (book.updatedDate != null) {
      // As with the status row, the index is taken before adding, so it points at the last-update
      // row; this is the only row made clickable.
      clickableIndex = rowStrings.size();
      rowStrings.add(resources.getString(StringIds.last_update, DateFormat.getDateInstance().format(book.updatedDate)));
    }
    
    rows = rowStrings.toArray(new String[rowStrings.size()]);

    rowTypes = new int[rows.length];
    // Both indexes stay -1 when their rows are absent, which leaves every row at type 0. The two
    // can never collide, because the status row is always added before the last-update row.
    if (formatIndex >= 0) {
      rowTypes[formatIndex] = 2;
    }
    if (clickableIndex >= 0) {
      rowTypes[clickableIndex] = 1;
    }
  }
  
  public final boolean isClickableRow(int position) {
    return rowTypes[position] == 1;
  }
  
  @Override
  public final boolean isEnabled(int position) {
    return isClickableRow(position);
  }

  @Override
  public final int getItemViewType(int position) {
    return rowTypes[position];
  }

  @Override
  public final int getViewTypeCount() {
    // ListView requires every getItemViewType value to lie below this count; rowTypes holds only
    // 0, 1 and 2.
    return 3;
  }
  
  @Override
  public final int getCount() {
    return rows.length;
  }
  
  @Override
  public final Object getItem(int position) {
    return rows[position];
  }
  
  @Override
  public final long getItemId(int position) {
    return position;
  }
  
  @Override
  public final View getView(int position, View convertView, ViewGroup parent)
  {
    View view;
    TextView label;
    // ListView hands back a convertView only for a row of the same type. So each branch configures
    // a new view once, when it is inflated, and on reuse only the text is updated.
    switch(getItemViewType(position))
    {
    case 0:
      if(convertView == null) {
        view = inflater.inflate(LayoutIds.book_info_cell, parent, false);
      } else {
        view = convertView;
      }
      label = (TextView) view;
      break;
    case 1:
      if(convertView == null) {
        view = inflater.inflate(LayoutIds.book_info_cell, parent, false);
        label = (TextView) view;

        Resources resources = context.getResources();
        Drawable arrowIcon = resources.getDrawable(DrawableIds.ic_navigation_next_item_light);
        // The arrow is sized at 24 density-independent pixels; on a screen with density 2.0 that
        // is 48 pixels square.
        int iconSize = (int) Math.round(24f * resources.getDisplayMetrics().density);
        arrowIcon.setBounds(0, 0, iconSize, iconSize);
        label.setCompoundDrawables(null, null, arrowIcon, null);
        // Right padding is zeroed so the arrow drawable sits against the row's right edge.
        label.setPadding(label.getPaddingLeft(), label.getPaddingTop(),
            0, label.getPaddingBottom());
      } else {
        view = convertView;
        label = (TextView) view;
      }
      break;
    case 2:
      if(convertView == null) {
        view = inflater.inflate(LayoutIds.book_info_form_queued, parent, false);
        View button = view.findViewById(ViewIds.action_button);
        // The cancel listener is given the adapter itself. It is attached only on inflation,
        // because a recycled type-2 view already carries it.
        button.setOnClickListener(new CancelSubmissionClickListener(this));
      } else {
        view = convertView;
      }
      label = (TextView) view.findViewById(ViewIds.label_title);
      break;
    // rowTypes only holds 0, 1 or 2, so this branch is not reached for rows this adapter builds.
    default:
      view = convertView;
      label = null;
      break;
    }
    label.setText(rows[position]);
    return view;
  }
}
