package com.ralralio.common.viewer.annotations;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.ralralio.common.DrawableIds;
import com.ralralio.common.Ralralio;
import com.ralralio.common.ScreenIds;
import com.ralralio.common.StringIds;
import com.ralralio.common.ViewIds;
import com.ralralio.common.document.TextAnnotation;
import com.ralralio.common.utility.TrackedAlertDialogBuilder;
import com.ralralio.common.utility.ViewAnimationUtils;
import com.ralralio.common.viewer.navigation.BookNavigator;
import com.ralralio.common.viewer.pageview.PageFactory;

/**
 * Action-mode callback for a note balloon. annotView is null when no existing note is attached,
 * and the color and delete paths then skip the view.
 */
public final class NoteActionModeCallback implements android.support.v7.c.b {
  /**
   * noteColors, noteButtonIcons and noteMenuItemIds are parallel: entry i of each describes the
   * same color, so all three must keep the same order and length.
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

  public android.support.v7.c.a actionMode;
  BookNavigator navigator;
  public EditFinishedListener editFinishedListener;
  public TextAnnotView annotView;
  public PageFactory pageAnnotations;
  public int color;

  /**
   * The view must be a TextAnnotView or null, or the cast fails.
   */
  public NoteActionModeCallback(BookNavigator bookNavigator, View view, PageFactory pageAnnotations) {
    navigator = bookNavigator;
    annotView = (TextAnnotView) view;
    this.pageAnnotations = pageAnnotations;

    // The last chosen color, saved under "NoteColor.annot", is the default; the first palette
    // entry is used when nothing is stored.
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Ralralio.getInstance());
    color = preferences.getInt("NoteColor.annot", noteColors[0]);

    // An existing note keeps its own color instead of the saved default.
    if (annotView != null) {
      color = annotView.getTextAnnot().color;
    }
  }

  /**
   * deleteMode 0 deletes this note, 1 the notes on the visible pages and 2 those in the whole
   * book; any other value shows the single-note message.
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
    // Both buttons share one listener, which acts only on the positive button.
    builder.setMessage(messageId).setPositiveButton(com.ralralio.common.StringIds.continue_, deleteConfirmListener).setNegativeButton(com.ralralio.common.StringIds.cancel, deleteConfirmListener).show();
  }

  @Override
  public final void a(android.support.v7.c.a actionMode) {
    if (annotView != null) {
      if (annotView.actionModeActive) {
        // Another action mode is still open; this one is restarted once it ends.
        annotView.actionMode = this;
        return;
      }
      // Commits the edit: marks the note modified, hides the keyboard, copies the edited text into
      // the annotation and swaps the edit fields for linkified read-only ones.
      TextAnnotView textAnnotView = annotView;
      textAnnotView.markModified();

      TextView titleEdit = (TextView) textAnnotView.balloonView.findViewById(ViewIds.title_edit);
      TextView bodyEdit = (TextView) textAnnotView.balloonView.findViewById(ViewIds.body_edit);
      TextView titleText = (TextView) textAnnotView.balloonView.findViewById(ViewIds.title);
      TextView bodyText = (TextView) textAnnotView.balloonView.findViewById(ViewIds.body);

      ((InputMethodManager) textAnnotView.getContext().getSystemService("input_method")).hideSoftInputFromWindow(titleEdit.getWindowToken(), 0);

      textAnnotView.annotation.title = titleEdit.getText().toString();
      textAnnotView.annotation.body = bodyEdit.getText().toString();

      titleText.setText(titleEdit.getText());
      textAnnotView.linkifyText(titleText);
      titleEdit.setVisibility(8);
      titleText.setVisibility(0);

      bodyText.setText(bodyEdit.getText());
      textAnnotView.linkifyText(bodyText);
      bodyEdit.setVisibility(8);
      bodyText.setVisibility(0);

      textAnnotView.editing = false;
      textAnnotView.ignoreTouch = false;

      // Must follow linkifyText, which gives the text views their URLs. A link in either the title
      // or the body makes the icon WEB.
      boolean hasLinks = titleText.getUrls().length > 0 || bodyText.getUrls().length > 0;
      textAnnotView.annotation.icon = hasLinks ? TextAnnotation.Icon.WEB : TextAnnotation.Icon.TEXT;

      textAnnotView.pageView.setBlockScroll(false);
      textAnnotView.updateTextVisibility();
      textAnnotView.applyBounds(textAnnotView.pageBounds);

      // 0.85 is the resting opacity; ShowEditorRunnable raises it to 1.0 while the editor is
      // shown.
      ViewAnimationUtils.fadeTo(textAnnotView, 0.85f);
      pageAnnotations.updateAnnotations(annotView.getPageView(), false);
    }

    // Notified even when no note view is attached, but not when the restart is deferred above.
    if (editFinishedListener != null) {
      editFinishedListener.onEditFinished();
    }
  }

  @Override
  public final boolean a(android.support.v7.c.a actionMode, Menu menu) {
    // Kept so DeleteConfirmListener can use this mode after a confirmed delete.
    this.actionMode = actionMode;
    actionMode.a().inflate(ScreenIds.book_viewer_balloon, menu);
    return true;
  }

  @Override
  public final boolean a(android.support.v7.c.a actionMode, MenuItem menuItem) {
    int id = menuItem.getItemId();
    boolean result = true;

    if (id == ViewIds.mitem_note_yellow || id == ViewIds.mitem_note_blue || id == ViewIds.mitem_note_green || id == ViewIds.mitem_note_red || id == ViewIds.mitem_note_white) {
      // A negative index leaves the current color unchanged.
      int index = org.apache.commons.lang3.a.a(noteMenuItemIds, id);

      if (index >= 0) {
        color = noteColors[index];
      }

      if (annotView != null) {
        annotView.getTextAnnot().color = color;
        annotView.updateColor();
      }

      // The choice becomes the default color for the next note; commit() writes synchronously.
      SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(com.ralralio.common.Ralralio.getInstance());
      preferences.edit().putInt("NoteColor.annot", color).commit();
      actionMode.d();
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
  public final boolean b(android.support.v7.c.a actionMode, Menu menu) {
    // Deleting a single note needs an attached note view.
    menu.findItem(ViewIds.mitem_delete).setEnabled(annotView != null);

    // A color not found in noteColors falls back to index 0, which shows the first icon and checks
    // the first item.
    int index = org.apache.commons.lang3.a.a(noteColors, color);
    index = Math.max(index, 0);

    menu.findItem(ViewIds.mitem_selected_color).setIcon(noteButtonIcons[index]);

    if (index >= 0) {
      MenuItem menuItem = menu.findItem(noteMenuItemIds[index]);

      if (menuItem != null) {
        menuItem.setChecked(true);
      }
    }

    return true;
  }
}
