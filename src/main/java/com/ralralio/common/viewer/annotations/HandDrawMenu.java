/*
 * Runs a drawing session as a support action mode over the pages currently shown. attach waits
 * until pages exist, then places a full-screen HandDrawOverlay over the content view, registers it
 * for page layout updates and starts the action mode with this object as its callback. Menu clicks
 * change the shared tool state, save the choice in the default shared preferences and push it to
 * the overlay. Ending the mode saves modified pages through callbacks, unregisters the overlay,
 * removes it (with a fade when a delete was confirmed) and reports onFinished.
 */
package com.ralralio.common.viewer.annotations;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;

import com.ralralio.common.Ralralio;
import com.ralralio.common.ScreenIds;
import com.ralralio.common.StringIds;
import com.ralralio.common.ViewIds;
import com.ralralio.common.utility.TrackedAlertDialogBuilder;
import com.ralralio.common.viewer.navigation.PageNavigation;
import com.ralralio.common.viewer.pageview.PageView;
import com.ralralio.common.viewer.pageview.gesture.PageContainer;

import org.apache.commons.lang3.ArrayUtils;

public final class HandDrawMenu extends AnnotationMenuBase implements ActionMode.Callback {
	public AnnotationCallbacks callbacks;
	public HandDrawOverlay overlay;
	public ActionMode actionMode;
	/**
	 * Set by the delete dialog so that ending the mode fades the overlay instead of removing it at
	 * once.
	 */
	public boolean dismissWithFade;

	@Override
	public final boolean onCreateActionMode(ActionMode mode, Menu menu) {
		MenuInflater inflater = mode.getMenuInflater();
		inflater.inflate(ScreenIds.book_viewer_drawing, menu);
		return true;
	}

	@Override
	public final boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		// Only the active tool's colour item is shown; icons and checks are picked by enum
		// ordinal.
		menu.findItem(ViewIds.mitem_selected_marker).setVisible(toolState.tool == HandDrawToolState.Tool.Marker);
		menu.findItem(ViewIds.mitem_selected_pencil).setVisible(toolState.tool == HandDrawToolState.Tool.Pencil);
		menu.findItem(ViewIds.mitem_selected_tool).setIcon(toolIcons[toolState.tool.ordinal()]);
		menu.findItem(toolMenuIds[toolState.tool.ordinal()]).setChecked(true);
		menu.findItem(ViewIds.mitem_selected_line_width).setIcon(lineWidthIcons[toolState.strokeWidth.ordinal()]);
		menu.findItem(lineWidthMenuIds[toolState.strokeWidth.ordinal()]).setChecked(true);
		if (toolState.tool == HandDrawToolState.Tool.Marker) {
			menu.findItem(ViewIds.mitem_selected_marker).setIcon(markerColorIcons[toolState.markerColor.ordinal()]);
			menu.findItem(markerColorMenuIds[toolState.markerColor.ordinal()]).setChecked(true);
		}
		if (toolState.tool == HandDrawToolState.Tool.Pencil) {
			menu.findItem(ViewIds.mitem_selected_pencil).setIcon(pencilColorIcons[toolState.pencilColor.ordinal()]);
			menu.findItem(pencilColorMenuIds[toolState.pencilColor.ordinal()]).setChecked(true);
		}
		return true;
	}

	@Override
	public final boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		int itemId = item.getItemId();

		if (itemId == ViewIds.mitem_marker || itemId == ViewIds.mitem_pencil || itemId == ViewIds.mitem_corrector || itemId == ViewIds.mitem_eraser) {
			// The item's position in toolMenuIds is also the Tool ordinal.
			int cur = ArrayUtils.indexOf(toolMenuIds, itemId);
			if (cur >= 0) {
				toolState.tool = HandDrawToolState.Tool.values()[cur];
				PreferenceManager.getDefaultSharedPreferences(Ralralio.getInstance()).edit().putInt("AnnotTool.annot", cur).commit();
				// Reloads the stroke width with the newly selected tool set.
				toolState.applyStrokeWidth(PreferenceManager.getDefaultSharedPreferences(Ralralio.getInstance()));
			}
		}

		else if (itemId == ViewIds.mitem_marker_blue || itemId == ViewIds.mitem_marker_green || itemId == ViewIds.mitem_marker_red || itemId == ViewIds.mitem_marker_yellow) {
			int cur = ArrayUtils.indexOf(markerColorMenuIds, itemId);
			if (cur >= 0) {
				toolState.markerColor = HandDrawToolState.MarkerColor.values()[cur];
				PreferenceManager.getDefaultSharedPreferences(Ralralio.getInstance()).edit().putInt("MarkerColor.annot", cur).commit();
			}
		}

		else if (itemId == ViewIds.mitem_pen_black || itemId == ViewIds.mitem_pen_blue || itemId == ViewIds.mitem_pen_green || itemId == ViewIds.mitem_pen_red || itemId == ViewIds.mitem_pen_yellow) {
			int cur = ArrayUtils.indexOf(pencilColorMenuIds, itemId);
			if (cur >= 0) {
				toolState.pencilColor = HandDrawToolState.PencilColor.values()[cur];
				PreferenceManager.getDefaultSharedPreferences(Ralralio.getInstance()).edit().putInt("PencilColor.annot", cur).commit();
			}
		}

		else if (itemId == ViewIds.mitem_linewidth1 || itemId == ViewIds.mitem_linewidth2 || itemId == ViewIds.mitem_linewidth3 || itemId == ViewIds.mitem_linewidth4) {
			int cur = ArrayUtils.indexOf(lineWidthMenuIds, itemId);
			if (cur >= 0) {
				toolState.strokeWidth = HandDrawToolState.StrokeWidth.values()[cur];
				// Each tool keeps its own width under a separate preference key.
				if (toolState.tool == HandDrawToolState.Tool.Marker) {
					PreferenceManager.getDefaultSharedPreferences(Ralralio.getInstance()).edit().putInt("MarkerWidth.annot", toolState.strokeWidth.ordinal()).commit();
				} else if (toolState.tool == HandDrawToolState.Tool.Pencil) {
					PreferenceManager.getDefaultSharedPreferences(Ralralio.getInstance()).edit().putInt("PencilWidth.annot", toolState.strokeWidth.ordinal()).commit();
				} else if (toolState.tool == HandDrawToolState.Tool.Corrector) {
					PreferenceManager.getDefaultSharedPreferences(Ralralio.getInstance()).edit().putInt("CorrectorWidth.annot", toolState.strokeWidth.ordinal()).commit();
				} else if (toolState.tool == HandDrawToolState.Tool.Eraser) {
					PreferenceManager.getDefaultSharedPreferences(Ralralio.getInstance()).edit().putInt("EraserWidth.annot", toolState.strokeWidth.ordinal()).commit();
				}
			}
		}

		else if (itemId == ViewIds.mitem_delete || itemId == ViewIds.mitem_delete_all) {
			boolean deleteAll = (itemId == ViewIds.mitem_delete_all);
			// The same listener serves both buttons; it ignores every button except the positive
			// one.
			DeleteDialogListener listener = new DeleteDialogListener(this, deleteAll);
			new TrackedAlertDialogBuilder(overlay.getContext())
					.setMessage(deleteAll ? StringIds.delete_graphic_annot_book : StringIds.delete_graphic_annot_page)
					.setPositiveButton(StringIds.continue_, listener)
					.setNegativeButton(StringIds.cancel, listener)
					.show();
			// the dialog ends the action mode itself when confirmed
			return true;
		}

		else {
			// Unhandled items return false so that other handlers may take them.
			return false;
		}

		// Invalidating reruns onPrepareActionMode so the icons show the new state.
		mode.invalidate();
		overlay.setTool(toolState);
		return true;
	}

	/**
	 * Saves only pages with changed data and clears modified, so calling it again saves nothing
	 * new.
	 */
	public final void commitAnnotations() {
		if (overlay != null && callbacks != null) {
			for (PageAnnotation pa : overlay.pages) {
				if (pa != null && pa.modified && pa.encoded != null) {
					callbacks.saveAnnotation(pa.pageIndex, pa.encoded);
					pa.modified = false;
				}
			}
		}
	}

	public final void attach(Activity activity, PageNavigation navigator, int attempt) {

		ViewGroup contentContainer = (ViewGroup) activity.findViewById(android.R.id.content);
		PageView[] pages = navigator.getVisiblePages(false);
		boolean allEmpty = true;
		for (int i = 0; i < pages.length; i++) {
			if (pages[i] != null) {
				allEmpty = false;
				break;
			}
		}
		// an empty page list does not wait for pages to appear
		if (pages.length == 0) {
			allEmpty = false;
		}
		if (allEmpty) {
			// pages are not laid out yet; try again shortly, up to ten times
			if (attempt < 10) {
				// The first call passes 0 and each retry adds 1, so at most ten retries run 500 ms
				// apart before onFinished is reported without drawing.
				Ralralio.postOnMainDelayed(new RetryRunnable(this, activity, navigator, attempt), 500L);
			} else if (callbacks != null) {
				callbacks.onFinished();
			}
			return;
		}

		float currentZoom = 1;
		ScaleGestureDetector scaleDetector = null;
		PageContainer pageContainer = null;
		// Zoom and scale detector come from the first PageContainer found; without one, zoom stays
		// 1 and the detector stays null.
		for (PageView page : pages) {
			if (page != null) {
				ViewGroup pageContent = page.getView();
				if (pageContent instanceof PageContainer) {
					pageContainer = (PageContainer) pageContent;
					scaleDetector = pageContainer.getScaleDetector();
					break;
				}
			}
		}
		if (pageContainer != null) {
			currentZoom = pageContainer.getCurrentZoom();
		}

		overlay = new HandDrawOverlay(activity, pages, scaleDetector, currentZoom);
		overlay.setTool(toolState);

		contentContainer.addView(overlay, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		if (pageContainer != null) {
			HandDrawOverlay dc = overlay;
			// Registering the overlay lets onPageViewReady refresh its bounds and zoom after a
			// relayout; the contains check avoids adding it twice.
			if (!pageContainer.layoutListeners.contains(dc)) {
				pageContainer.layoutListeners.add(dc);
			}
		}
		// The cast requires the activity to be an AppCompatActivity.
		actionMode = ((AppCompatActivity) activity).startSupportActionMode(this);
	}

	@Override
	public final void onDestroyActionMode(ActionMode mode) {
		// Commits while overlay is still set, because commitAnnotations reads its pages.
		commitAnnotations();

		for (PageAnnotation pa : overlay.pages) {
			if (pa != null) {
				ViewGroup pageContent = ((PageView) pa.page).getView();
				if (pageContent instanceof PageContainer) {
					PageContainer pageContainer = (PageContainer) pageContent;
					HandDrawOverlay dc = overlay;
					pageContainer.layoutListeners.remove(dc);
				}
			}
		}
		if (dismissWithFade) {
			View overlayView = overlay;
			overlayView.clearAnimation();
			AlphaAnimation fade = new AlphaAnimation(1.0f, 0.0f);
			fade.setDuration(1000);
			// FadeOutListener keeps its own reference to the view, so overlay can be cleared
			// before the animation ends.
			fade.setAnimationListener(new FadeOutListener(this, overlayView));
			overlayView.startAnimation(fade);
		} else {
			ViewGroup parent = (ViewGroup) overlay.getParent();
			parent.removeView(overlay);
		}
		overlay = null;
		actionMode = null;
		if (callbacks != null) {
			callbacks.onFinished();
		}
	}
}
