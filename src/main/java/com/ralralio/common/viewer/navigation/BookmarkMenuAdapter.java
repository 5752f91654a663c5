/*
 * Builds the bookmark menu and serves its list rows. createBookmarkMenu reads the navigator's
 * document and visible pages once. From them it decides whether the view counts as bookmarked,
 * which pages a removal targets, and which outline entries come just before and after the visible
 * pages. The list shows a bookmark toggle, optional previous and next rows, and, when outline
 * links exist, a separator followed by one row per link. Item clicks either toggle the bookmark or
 * record history and show a link, and the close button refreshes the view.
 */
package com.ralralio.common.viewer.navigation;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralralio.common.LayoutIds;
import com.ralralio.common.StringIds;
import com.ralralio.common.ViewIds;
import com.ralralio.common.document.Document;
import com.ralralio.common.document.Hyperlink;
import com.ralralio.common.document.TitledLink;
import com.ralralio.common.viewer.pageview.PageView;

import java.util.Arrays;

public final class BookmarkMenuAdapter extends BaseAdapter implements
    View.OnClickListener, AdapterView.OnItemClickListener {

  LayoutInflater inflater;
  BookNavigator navigator;
  int offset;
  TitledLink[] outlineItems;
  /**
   * True when a visible page is already an outline entry, or, for a document that is not
   * installed, when any visible page is rendered; this picks the label and the action of row 0.
   */
  boolean bookmarked = false;

  /**
   * Each count is 0 or 1 and adds one row before the separator.
   */
  int prevCount = 0;
  Hyperlink prevLink;
  int nextCount = 0;
  Hyperlink nextLink;
  Hyperlink currentLink;
  /**
   * Pages passed to removeBookmark; -1 marks a slot that is not used.
   */
  int[] selectedPages = {-1, -1};

  /**
   * Only createBookmarkMenu builds adapters, and it fills the fields after construction.
   */
  private BookmarkMenuAdapter(final LayoutInflater inflater) {
    this.inflater = inflater;
  }

  public static View createBookmarkMenu(
      final BookNavigator navigator, final TitledLink[] links,
      int offset) {
    final Document doc = navigator.getDocument();
    final LayoutInflater inflater =
        LayoutInflater.from(navigator.getActivity());
    final BookmarkMenuAdapter adapter = new BookmarkMenuAdapter(inflater);
    adapter.navigator = navigator;
    adapter.outlineItems = links;
    adapter.offset = offset;

    final View content =
        inflater.inflate(LayoutIds.bookmark_menu, null, false);
    content.findViewById(ViewIds.button_close).setOnClickListener(adapter);

    if (doc.isInstalled()) {
      // Page index of each outline link; Arrays.binarySearch and the two searches below give
      // correct results only if these are in ascending order.
      final int[] outline = new int[links.length];
      for (int ii = 0; ii < links.length; ++ii) {
        outline[ii] = doc.indexOfLink(links[ii].link);
      }

      final Hyperlink[] visible = navigator.getPageState().getVisibleLinks();
      // An offset only applies when more than one link is visible.
      if (visible.length < 2) {
        offset = 0;
      }
      // A positive offset drops that many links from the front and a negative one that many from
      // the back. Example: 3 visible links with offset 1 give visibleSpan 1 and pages for links 1
      // and 2; offset -1 gives visibleSpan 0 and pages for links 0 and 1.
      final int visibleSpan = Math.max(0, offset);
      final int[] visiblePages = new int[visible.length -
          Math.abs(offset)];

      for (int ii = visibleSpan;
           ii < visible.length + Math.min(0, offset); ++ii) {
        final int pg = doc.indexOfLink(visible[ii]);
        visiblePages[ii - visibleSpan] = pg;
      }

      for (int pg : visiblePages) {
        if (Arrays.binarySearch(outline, pg) >= 0) {
          adapter.bookmarked = true;
          break;
        }
      }

      // Adding a bookmark uses the first visible link when the offset is negative, otherwise the
      // last.
      if (visible.length > 0) {
        if (offset < 0) {
          adapter.currentLink = visible[0];
        } else {
          adapter.currentLink = visible[visible.length - 1];
        }

        final int firstPage = visiblePages[0];
        final int lastPage = visiblePages[visiblePages.length - 1];
        // With no offset both end pages are removed, the second only when it differs from the
        // first; otherwise only the end that the offset keeps is removed.
        if (offset == 0) {
          adapter.selectedPages[0] = firstPage;
          if (lastPage != firstPage) {
            adapter.selectedPages[1] = lastPage;
          }
        } else if (offset < 0) {
          adapter.selectedPages[0] = firstPage;
        } else {
          adapter.selectedPages[0] = lastPage;
        }

        // First outline entry at or after the first visible page.
        int lowRange = 0;
        // Example: with outline {2, 5, 9} and firstPage 5 the loop ends with lowRange 1, so the
        // previous entry is the one at page 2.
        for (int hiRange = outline.length; hiRange > lowRange;) {
          final int pivot = (lowRange + hiRange) / 2;
          if (outline[pivot] < firstPage) {
            lowRange = pivot + 1;
          } else {
            hiRange = pivot;
          }
        }

        // lowRange 0 means no outline entry lies before the first visible page, so there is no
        // previous row.
        if (lowRange > 0) {
          adapter.prevCount = 1;
          adapter.prevLink = ((TitledLink) adapter.getItem(lowRange - 1)).link;
        }

        // First outline entry after the last visible page.
        lowRange = 0;
        // Example: with outline {2, 5, 9} and lastPage 5 the loop ends at lowRange 2, so the next
        // entry is the one at page 9; lastPage 9 gives 3 and no next row.
        for (int hiRange = outline.length; hiRange > lowRange;) {
          int pivot = (lowRange + hiRange) / 2;
          if (lastPage < outline[pivot]) {
            hiRange = pivot;
          } else {
            lowRange = pivot + 1;
          }
        }

        if (lowRange < outline.length) {
          adapter.nextCount = 1;
          adapter.nextLink = ((TitledLink) adapter.getItem(lowRange)).link;
        }
      }
    } else {
      // When the document is not installed there is no outline lookup, so the previous and next
      // rows stay hidden and only rendering decides the toggle label.
      final PageView[] pages = navigator.getPageState().getVisiblePages(true);
      for (final PageView page : pages) {
        if (page.isRendered()) {
          adapter.bookmarked = true;
          break;
        }
      }
    }

    final ListView menu = (ListView) content.findViewById(ViewIds.list_content);
    menu.setAdapter(adapter);
    menu.setOnItemClickListener(adapter);
    return content;
  }

  @Override
  public final int getCount() {
    // Example: previous and next rows plus 4 outline links give 1 + 1 + 1 + 1 + 4 = 8 rows; with
    // no links the separator is left out as well.
    int count = 1 + prevCount + nextCount;
    if (outlineItems.length > 0) {
      count += outlineItems.length + 1;
    }
    return count;
  }

  @Override
  public final Object getItem(final int pos) {
    return outlineItems[pos];
  }

  @Override
  public final long getItemId(final int pos) {
    return pos;
  }

  @Override
  public final int getItemViewType(final int pos) {
    // Type 0 covers the toggle and the previous and next rows, 1 the separator, and 2 the outline
    // rows.
    final int separator = 1 + prevCount + nextCount;
    return (pos < separator) ? 0 : ((pos == separator) ? 1 : 2);
  }

  @Override
  public final View getView(final int pos, final View reuse,
      final ViewGroup parent) {
    final Context context = this.inflater.getContext();
    int type = pos;
    final int separator = 1 + prevCount + nextCount;

    View item = reuse;
    // A new view uses the separator layout only at the separator position; every other row uses
    // the cell layout.
    if (item == null) {
      item = this.inflater.inflate(
          (type == separator) ? LayoutIds.list_separator :
          LayoutIds.bookmark_menu_cell, parent, false);
    }

    if (type < separator) {
      final TextView label = (TextView) item.findViewById(ViewIds.label_title);
      if (type == 0) {
        label.setText(this.bookmarked ?
            StringIds.remove_bookmark : StringIds.add_bookmark);
      } else if (type == 1 && prevCount != 0) {
        label.setText(StringIds.previous_bookmark);
      } else {
        label.setText(StringIds.next_bookmark);
      }
    } else if (type > separator) {
      // Outline rows start one past the separator, so position separator + 1 maps to link 0.
      final TitledLink link = ((TitledLink) getItem(type - separator - 1));
      ((TextView) item.findViewById(ViewIds.label_title)).setText(link.title);
      final TextView pageText = (TextView) item.findViewById(ViewIds.label_page);
      final String page = navigator.getDocument().getPageNameForLink(link.link);
      if (page != null) {
        pageText.setText(context.getString(StringIds.page, page));
      } else {
        // Clears page text left on a reused view when the link has no page name.
        pageText.setText(null);
      }
    }
    return item;
  }

  @Override
  public final int getViewTypeCount() {
    return 3;
  }

  @Override
  public final void onClick(final View view) {
    // The close button only asks the navigator to refresh its view.
    this.navigator.refreshView();
  }

  @Override
  public final void onItemClick(final AdapterView parent, final View view,
      final int pos, final long id) {
    final int type = pos;
    final int separator = 1 + prevCount + nextCount;
    if (type < separator) {
      if (type == 0) {
        // When the view is already bookmarked, removeBookmark is called for each selected page, the
        // second only if it was set. Otherwise currentLink is added.
        if (this.bookmarked) {
          if (this.selectedPages[0] >= 0) {
            this.navigator.getDocument().removeBookmark(this.selectedPages[0]);
            if (this.selectedPages[1] >= 0) {
              this.navigator.getDocument().removeBookmark(this.selectedPages[1]);
            }
          }
        } else {
          this.navigator.getDocument().addLink(this.currentLink);
        }
        // Both paths then make the navigator reload its bookmarks and redraw.
        this.navigator.updateBookmarks();
        this.navigator.refreshView();
      } else if (type == 1 && prevCount != 0) {
        if (this.prevLink != null) {
          this.navigator.recordHistory(this.prevLink);
          this.navigator.showLink(this.prevLink);
        }
      } else if (this.nextLink != null) {
        this.navigator.recordHistory(this.nextLink);
        this.navigator.showLink(this.nextLink);
      }
    } else if (type != separator) {
      final TitledLink link = this.outlineItems[type - separator - 1];
      this.navigator.recordHistory(link.link);
      this.navigator.showLink(link.link);
    }
  }

}
