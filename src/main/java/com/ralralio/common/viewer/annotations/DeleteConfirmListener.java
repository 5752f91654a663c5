/*
 * Handles the answer to the delete confirmation dialog built by NoteActionModeCallback and acts
 * only on the positive button. deleteMode picks the scope. Mode 0 removes the attached balloon and
 * refreshes its page. Mode 1 dismisses popups and refreshes annotations on the visible pages. Any
 * other value dismisses popups on the adjacent pages and saves annotations. Every confirmed case
 * then finishes the owner's action mode.
 */
package com.ralralio.common.viewer.annotations;

import android.content.DialogInterface;

import com.ralralio.common.viewer.navigation.PageNavigation;
import com.ralralio.common.viewer.pageview.PageView;

final class DeleteConfirmListener implements DialogInterface.OnClickListener {
  final int deleteMode;
  final NoteActionModeCallback owner;

  DeleteConfirmListener(NoteActionModeCallback actionMode, int deleteMode) {
    this.owner = actionMode;
    this.deleteMode = deleteMode;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    if (which == DialogInterface.BUTTON_POSITIVE) {
      // Mode 0 needs an attached note. Without one nothing is deleted, but owner.actionMode.finish()
      // still runs.
      if (deleteMode == 0) {
        if (owner.annotView != null) {
          PageView pageView = owner.annotView.getPageView();
          pageView.removeAnnotationBalloon(owner.annotView);
          owner.pageAnnotations.updateAnnotations(pageView, true);
        }
      } else if (deleteMode == 1) {
        PageNavigation pager = owner.navigator.getPageState();
        PageView[] pageViews = pager.getVisiblePages(true);

        for (PageView pageView : pageViews) {
          pageView.dismissPopup();
        }

        // Refreshing runs as a second pass, only after every visible page has had its popup
        // dismissed.
        for (PageView pageView : pageViews) {
          owner.pageAnnotations.updateAnnotations(pageView, true);
        }
      } else {
        PageNavigation pager = owner.navigator.getPageState();
        PageView[] pageViews = pager.getAdjacentPages();

        for (PageView pageView : pageViews) {
          pageView.dismissPopup();
        }

        owner.pageAnnotations.saveAnnotations();
      }
      owner.actionMode.finish();
    }
  }
}
