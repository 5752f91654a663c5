/*
 * Opens the book details popover when a library row's info or update button is tapped. The Popover
 * and ViewAnimator kept on the LibraryCursorAdapter are created on first use and reused across
 * taps. The animator is filled with a freshly inflated info panel: open and close buttons, the
 * cover, the title, an optional update bar and a BookInfoAdapter list. The animator is then moved
 * into the popover's container, and the content is measured to position the popover beside the
 * tapped view, on the arrow side stored in the popover.
 */
package com.ralralio.common.library;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.ralralio.common.LayoutIds;
import com.ralralio.common.Ralralio;
import com.ralralio.common.StringIds;
import com.ralralio.common.ViewIds;
import com.ralralio.common.document.BookCoverPage;
import com.ralralio.common.document.BookCoverPage.Resolution;
import com.ralralio.common.document.InstallMedia;
import com.ralralio.common.document.InstallMedia.Type;
import com.ralralio.common.utility.Popover;
import com.ralralio.common.utility.PopoverArrowPosition;
import com.ralralio.common.utility.PopoverRightLayout;

import java.io.File;

final class BookInfoClickListener implements OnClickListener
{
  final LibraryCursorAdapter adapter;
  final BookInfoHolder bookInfo;
  final BookItemFull book;
  
  BookInfoClickListener(LibraryCursorAdapter adapter, BookItemFull book, BookInfoHolder info) {
    this.adapter = adapter;
    this.book = book;
    this.bookInfo = info;
  }

  @Override
  public final void onClick(View view) {
    // The popover and animator live on the adapter, so one panel is shared by all rows. Clearing
    // the animator below drops the previous book's panel before the new one is added.
    if(this.adapter.popover == null) {
      this.adapter.popover = new Popover(view.getContext(), PopoverArrowPosition.RIGHT);
    }
    if(this.adapter.animator == null) {
      this.adapter.animator = new ViewAnimator(view.getContext());
    }
    this.adapter.animator.removeAllViews();
    this.adapter.animator.setAnimateFirstView(true);

    ViewAnimator animator = this.adapter.animator;
    LibraryCursorAdapter adapter = this.adapter;
    Context context = view.getContext();
    LayoutInflater inflater = this.adapter.inflater;
    ViewAnimator animContainer = this.adapter.animator;
    BookItemFull book = this.book;
    BookInfoHolder info = this.bookInfo;
    String bundleId = book.bundleId;
    File location = book.location;

    // Popover content setup
    View infoRoot = inflater.inflate(LayoutIds.book_info, animContainer, false);
    ListView infoList = (ListView) infoRoot.findViewById(ViewIds.info_listview);
    View infoHeader = inflater.inflate(LayoutIds.book_info_head, infoList, false);
    infoList.addHeaderView(infoHeader);
    
    Resources resources = context.getResources();
    
    // Setup open button
    View openButton = infoRoot.findViewById(ViewIds.button_open);
    openButton.setBackgroundColor(Color.TRANSPARENT);
    openButton.setOnClickListener(new OpenBookClickListener(adapter, location, context));

    // Setup close button
    View closeButton = infoRoot.findViewById(ViewIds.button_close);
    closeButton.setOnClickListener(new CloseDialogClickListener(adapter));

    // Setup cover image
    ImageButton coverButton = (ImageButton) infoRoot.findViewById(ViewIds.button_coverpage);
    BookCoverPage.loadCoverForItem(book, Resolution.MEDIUM, new CoverImageCallback(adapter, coverButton));
    coverButton.setOnClickListener(new OpenFileClickListener(adapter, location, context));

    // Setup title
    TextView titleView = (TextView) infoRoot.findViewById(ViewIds.book_title);
    titleView.setText(book.title);
    if (InstallMedia.getInstallType(bundleId, location) == Type.BUILTIN) {
      titleView.setOnTouchListener(adapter.touchListener);
    }

    // Setup update buttons
    if (Ralralio.getInstance().isNetworkAvailable() && info.infos != null) {
      // Only records not yet installed are counted. The update bar stays hidden when there are
      // none, when info has no records, or when there is no network.
      BookUpdateRecord[] updateRecords = BookUpdateRecord.filterByInstalled(info.infos, false);
      if (updateRecords.length > 0) {
        infoRoot.findViewById(ViewIds.layout_update_button).setVisibility(View.VISIBLE);
        ((TextView) infoRoot.findViewById(ViewIds.update_text))
        .setText(resources.getString(StringIds.updates_available, updateRecords.length));

        ((Button) infoRoot.findViewById(ViewIds.button_update))
        .setOnClickListener(new ConfirmUpdateClickListener(adapter, context, book, updateRecords));
      }
    }

    // Setup info list
    BookInfoAdapter bookInfoAdapter = new BookInfoAdapter(context, inflater, book, info);
    infoList.setAdapter(bookInfoAdapter);
    infoList.setOnItemClickListener(new BookDetailsItemClickListener(adapter, bookInfoAdapter, context, inflater, info));
    animator.addView(infoRoot);
    
    // Show popover with content
    Popover popover = this.adapter.popover;
    ViewAnimator animator2 = this.adapter.animator;
    // The same animator object was added on earlier taps. Clearing the container first detaches
    // it, since addView throws when a view already has a parent.
    ViewGroup container = (ViewGroup) popover.getContentView().findViewById(ViewIds.popover_layout_container);
    container.removeAllViews();
    container.addView(animator2);
 
    // Also, compute UI metrics and show popover on-screen
    Popover popover2 = this.adapter.popover;
    int[] viewCoords = new int[2];
    view.getLocationOnScreen(viewCoords);
    DisplayMetrics metrics = view.getResources().getDisplayMetrics();

    View toolArrow = popover2.getContentView().findViewById(ViewIds.popover_arrow);
    ViewGroup.MarginLayoutParams arrowLayout = (ViewGroup.MarginLayoutParams) toolArrow.getLayoutParams();
    ViewGroup contentLayout = (ViewGroup) popover2.getContentView().findViewById(ViewIds.popover_layout_container);
    contentLayout.measure(
        MeasureSpec.makeMeasureSpec(contentLayout.getLayoutParams().width, MeasureSpec.EXACTLY), 
        MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, MeasureSpec.UNSPECIFIED));
    int popupWidth = contentLayout.getMeasuredWidth();
    int popupHeight = contentLayout.getMeasuredHeight();
    // The container's right padding is taken as the width the arrow occupies.
    int arrowWidth = contentLayout.getPaddingRight();

    if (popover2.arrowPosition == PopoverArrowPosition.RIGHT) {
      int viewCenter = viewCoords[1] + view.getHeight() / 2;
      // The popup is placed to the left of the view. For a view at x 800, a popup 500 wide and an
      // arrow layout width of 20, xOff is 280; adding an arrowWidth of 20 gives 300.
      int xOff = viewCoords[0] - popupWidth - arrowLayout.width;
      int adjXOff = arrowWidth + xOff;
      // yOff centres the popup on the view, clamped to the screen. With viewCenter 900,
      // popupHeight 400 and a 1000-pixel screen, 700 is cut to 600; with viewCenter 100, -100
      // becomes 0.
      int yOff = Math.max(0, Math.min(viewCenter - popupHeight / 2, metrics.heightPixels - popupHeight));
      PopoverRightLayout container2 = (PopoverRightLayout) popover2.getContentView();
      if(container2 != null) {
        container2.setupLayout(viewCenter);
      }
      // Screens at most 600dp wide use drop-down placement. Its offsets are relative to the
      // anchor, which is why the view's screen coordinates are subtracted from the absolute
      // positions. A wider screen at most 600dp tall shifts the popup up by the view's full screen
      // y, and larger screens place it at absolute coordinates.
      if (Math.round(metrics.widthPixels / metrics.density) <= 600) {
        popover2.showAsDropDown(view, adjXOff - viewCoords[0], yOff - viewCoords[1]);
      } else {
        if (Math.round(metrics.heightPixels / metrics.density) <= 600) {
          popover2.showAsDropDown(view, adjXOff - viewCoords[0], -viewCoords[1]);
        } else {
          popover2.showAtLocation(view, Gravity.TOP | Gravity.LEFT, adjXOff, yOff);
        }
      }
    } else if (popover2.arrowPosition == PopoverArrowPosition.TOP) {
      int viewCenter = viewCoords[0];
      viewCenter += view.getWidth() / 2;
      int yOff = viewCoords[1] + view.getHeight();
      int xOff = viewCenter - popupWidth / 2;
      // Centres the popup under the view, moved left if it would pass the right edge and never
      // past the left. On a 1080-pixel screen, a 600-wide popup centred at 900 would span 600 to
      // 1200, so it starts at 480 instead.
      xOff = Math.max(0, 
          xOff + popupWidth > metrics.widthPixels ? metrics.widthPixels - popupWidth : xOff);
      // The arrow's left margin is measured from the popup's left edge, so the arrow keeps
      // pointing at the view's centre. In that example, with a 40-wide arrow, it is 900 - 20 - 480
      // = 400.
      arrowLayout.leftMargin = viewCenter - arrowLayout.width / 2 - xOff;
      toolArrow.setLayoutParams(arrowLayout);
      popover2.showAsDropDown(view, xOff - viewCoords[0], 0);
    }
  }
}
