/*
 * Drives the contextual action bar for a balloon note, offering five note colors and three delete
 * scopes. The current color starts from the saved "NoteColor.annot" preference, or from the
 * attached note's color. Each color pick updates the note and the preference, then calls
 * invalidate so onPrepareActionMode redraws the icon and check mark. Delete items open a
 * confirmation dialog, and its DeleteConfirmListener does the deleting. On destroy the callback
 * ends editing and refreshes the page, unless another action mode is active; in that case it parks
 * itself on the view to be restarted.
 */
package com.ralralio.common.viewer.annotations;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.ralralio.common.DrawableIds;
import com.ralralio.common.Ralralio;
import com.ralralio.common.ScreenIds;
import com.ralralio.common.StringIds;
import com.ralralio.common.ViewIds;
import com.ralralio.common.utility.TrackedAlertDialogBuilder;
import com.ralralio.common.viewer.navigation.BookNavigator;
import com.ralralio.common.viewer.pageview.PageFactory;

public final class NoteActionModeCallback implements ActionMode.Callback {
  /**
   * These three arrays are parallel: one index gives a color, its toolbar icon and its menu item,
   * so their order and length must match.
   */
  static final int[] noteColors = {
                                   Color.rgb(255, 255, 177), Color.rgb(147, 201, 255), Color.rgb(164, 255, 187),
                                   Color.rgb(255, 210, 255), Color.rgb(255, 255, 255)
  };
  static final int[] noteButtonIcons = {
                                        DrawableIds.button_note_yellow, DrawableIds.button_note_blue, DrawableIds.button_note_green,
                                        DrawableIds.button_note_red, DrawableIds.button_note_white
  };
  static final int[] noteMenuItemIds = {
                                        ViewIds.mitem_note_yellow, ViewIds.mitem_note_blue, ViewIds.mitem_note_green,
                                        ViewIds.mitem_note_red, ViewIds.mitem_note_white
  };

  public ActionMode actionMode;
  BookNavigator navigator;
  public EditFinishedListener editFinishedListener;
  public TextAnnotView annotView;
  public PageFactory pageAnnotations;
  /**
   * ARGB value of the current note color. It may come from a preference or from a note, so it can
   * fall outside noteColors.
   */
  public int color;

  public NoteActionModeCallback(BookNavigator bookNavigator, View view, PageFactory pageAnnotations) {
    navigator = bookNavigator;
    annotView = (TextAnnotView) view;
    this.pageAnnotations = pageAnnotations;

    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Ralralio.getInstance());
    color = preferences.getInt("NoteColor.annot", noteColors[0]);

    // An attached note's own color takes precedence over the saved preference.
    if (annotView != null) {
      color = annotView.getTextAnnot().color;
    }
  }

  /**
   * Modes 0, 1 and 2 match the delete, delete-in-page and delete-in-book items. One listener
   * serves both buttons, so cancel only closes the dialog.
   */
  private void showDeleteDialog(int deleteMode) {
    com.ralralio.common.viewer.annotations.DeleteConfirmListener deleteConfirmListener = new com.ralralio.common.viewer.annotations.DeleteConfirmListener(this, deleteMode);

    int messageId = com.ralralio.common.StringIds.delete_ballon_annot;

    if (deleteMode == 1) {
      messageId = com.ralralio.common.StringIds.delete_ballon_annot_page;
    } else if (deleteMode == 2) {
      messageId = com.ralralio.common.StringIds.delete_ballon_annot_book;
    }

    TrackedAlertDialogBuilder builder = new TrackedAlertDialogBuilder(navigator.getActivity());
    builder.setMessage(messageId).setPositiveButton(com.ralralio.common.StringIds.continue_, deleteConfirmListener).setNegativeButton(com.ralralio.common.StringIds.cancel, deleteConfirmListener).show();
  }

  @Override
  public final void onDestroyActionMode(ActionMode actionMode) {
    if (annotView != null) {
      if (annotView.actionModeActive) {
        // Another action mode is still open; this one is restarted once it ends.
        annotView.actionMode = this;
        return;
      }
      annotView.endEdit();
      // The refresh here passes false, while the deletions in DeleteConfirmListener pass true.
      pageAnnotations.updateAnnotations(annotView.getPageView(), false);
    }

    // The listener is notified even when no view is attached, but not when the mode was only
    // parked above.
    if (editFinishedListener != null) {
      editFinishedListener.onEditFinished();
    }
  }

  @Override
  public final boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
    // The mode is kept so that DeleteConfirmListener can finish it after a confirmed delete.
    this.actionMode = actionMode;
    actionMode.getMenuInflater().inflate(ScreenIds.book_viewer_balloon, menu);
    return true;
  }

  @Override
  public final boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
    int id = menuItem.getItemId();
    boolean result = true;

    if (id == ViewIds.mitem_note_yellow || id == ViewIds.mitem_note_blue || id == ViewIds.mitem_note_green || id == ViewIds.mitem_note_red || id == ViewIds.mitem_note_white) {
      // Maps the clicked item to its slot in the parallel arrays. For example, mitem_note_green
      // gives index 2 and the color rgb(164, 255, 187).
      int index = org.apache.commons.lang3.ArrayUtils.indexOf(noteMenuItemIds, id);

      if (index >= 0) {
        color = noteColors[index];
      }

      if (annotView != null) {
        annotView.getTextAnnot().color = color;
        annotView.refreshSeparator();
      }

      SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(com.ralralio.common.Ralralio.getInstance());
      // commit writes the preference synchronously. invalidate then reruns onPrepareActionMode to
      // update the icon and the checked item.
      preferences.edit().putInt("NoteColor.annot", color).commit();
      actionMode.invalidate();
      return result;
    }

    if (id == ViewIds.mitem_delete) {
      showDeleteDialog(0);
    } else if (id == ViewIds.mitem_delete_in_page) {
      showDeleteDialog(1);
    } else if (id == ViewIds.mitem_delete_in_book) {
      showDeleteDialog(2);
    } else {
      result = false;
    }

    return result;
  }

  @Override
  public final boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
    // Single delete needs an attached note; the page and book deletes stay enabled.
    menu.findItem(ViewIds.mitem_delete).setEnabled(annotView != null);

    int index = org.apache.commons.lang3.ArrayUtils.indexOf(noteColors, color);
    // A color missing from noteColors gives -1 from indexOf, so it is clamped to 0 and shows the
    // yellow icon and item.
    index = Math.max(index, 0);

    menu.findItem(ViewIds.mitem_selected_color).setIcon(noteButtonIcons[index]);

    if (index >= 0) {
      // findItem returns null when the inflated menu has no item with that id, and that case is
      // skipped.
      MenuItem menuItem = menu.findItem(noteMenuItemIds[index]);

      if (menuItem != null) {
        menuItem.setChecked(true);
      }
    }

    return true;
  }
}
