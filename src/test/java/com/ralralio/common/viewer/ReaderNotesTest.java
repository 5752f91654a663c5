/*
 * Checks text notes and hand drawings in the reader on small IBK books made by ReaderBooks.ibk and
 * opened with ReaderBooks.open. A note is created through mitem_text_annot and a tap, typed into
 * its balloon fields, and stored when its action mode finishes. Drawings are made by sending touch
 * strokes to the HandDrawMenu overlay. Tests read the stored result back from IBKDocument, and two
 * of them reopen the book to see it shown again. Deletions go through the action mode's menu and
 * the positive button of the confirmation dialog, after which each test waits for NORMAL mode.
 */
package com.ralralio.common.viewer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.graphics.RectF;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralralio.common.ViewIds;
import com.ralralio.common.document.TextAnnotation;
import com.ralralio.common.document.ibk.IBKDocument;
import com.ralralio.common.viewer.annotations.HandDrawMenu;
import com.ralralio.common.viewer.annotations.NoteActionModeCallback;
import com.ralralio.common.viewer.annotations.TextAnnotView;
import com.ralralio.common.viewer.navigation.BookNavigator;
import com.ralralio.common.viewer.pageview.PageView;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ReaderNotesTest {
	/**
	 * At open this is page 0, where the notes and strokes of these tests go.
	 */
	static PageView page(BookViewer viewer) {
		return viewer.pageNavigation.getVisiblePages(true)[0];
	}

	/** mitem_text_annot, then a tap on the page a tenth in from its top left corner: a new note being edited. */
	static NoteActionModeCallback insertNote(BookViewer viewer) {
		shadowOf(viewer).clickMenuItem(ViewIds.mitem_text_annot);
		// Taps one tenth of the page's width and height in from its top left; in text annotation
		// mode that tap creates the note.
		RectF r = page(viewer).getPageRectOnScreen();
		tap(page(viewer).getView(), r.left + r.width() / 10, r.top + r.height() / 10, 1);
		return viewer.textAnnot;
	}

	/** Taps (count 1) or double-taps (2) the page view's touch surface, with the clock moving as for a finger. */
	static void tap(View view, float x, float y, int count) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the layout pass that follows a change
		for (int i = 0; i < count; i++) {
			// The down time is read for each press, after idling has moved the clock, so
			// successive presses carry increasing times.
			long t = SystemClock.uptimeMillis();
			view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
			// 50 ms separate the presses of a double tap. 500 ms after the last press lets the
			// work the tap posted run before the caller checks.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(i + 1 < count ? 50 : 500));
		}
	}

	/**
	 * Only fills the balloon's edit fields; nothing is stored until the action mode finishes.
	 */
	static void type(TextAnnotView note, String title, String body) {
		((TextView) note.balloonView.findViewById(ViewIds.title_edit)).setText(title);
		((TextView) note.balloonView.findViewById(ViewIds.body_edit)).setText(body);
	}

	@Test
	public void noteAddedEditedRecolouredSurvivesReopening() throws Exception {
		// Two pages, alpha and gamma; the note goes on page 0.
		File book = ReaderBooks.ibk("notes1", "", "alpha", "gamma");
		ActivityController<? extends BookViewer> controller = ReaderBooks.open(book);
		BookViewer viewer = controller.get();
		NoteActionModeCallback note = insertNote(viewer);
		assertEquals(BookNavigator.ViewerMode.TEXT_ANNOT, viewer.viewerMode);
		assertTrue(note.annotView.editing);
		type(note.annotView, "Groceries", "milk");
		// The colour is chosen by calling the callback as a menu click would; its stored value is
		// checked below.
		note.onActionItemClicked(note.actionMode, note.actionMode.getMenu().findItem(ViewIds.mitem_note_blue));
		// Finishing the action mode stores the note and leaves text annotation mode. That happens
		// through main-looper work, hence the wait.
		note.actionMode.finish();
		ReaderBooks.waitFor(() -> viewer.viewerMode == BookNavigator.ViewerMode.NORMAL);
		// The typed title is stored as text and the body as note.
		TextAnnotation[] saved = ((IBKDocument) viewer.document).getTextAnnotations(0);
		assertEquals(1, saved.length);
		assertEquals("Groceries", saved[0].text);
		assertEquals("milk", saved[0].note);
		assertEquals(0xff93c9ff, saved[0].color);
		controller.pause().stop().destroy();

		// After reopening, the stored note is a child view of page 0, with its title in the
		// balloon.
		BookViewer reopened = ReaderBooks.open(book).get();
		TextAnnotView shown = shownNote(reopened);
		assertEquals("Groceries", ((TextView) shown.balloonView.findViewById(ViewIds.title)).getText().toString());
		// Edits the same shown note again; finishing stores the new body at once, with no wait
		// needed.
		note = editNote(reopened, shown);
		type(note.annotView, "Groceries", "milk, eggs");
		note.actionMode.finish();
		assertEquals("milk, eggs", ((IBKDocument) reopened.document).getTextAnnotations(0)[0].note);
	}

	@Test
	public void noteDeletedAloneOrWithAllNotesOfTheBook() throws Exception {
		BookViewer viewer = ReaderBooks.open(ReaderBooks.ibk("notes2", "", "alpha", "gamma")).get();
		IBKDocument document = (IBKDocument) viewer.document;
		// A note is put straight onto page 1 so that the deletes below show which pages they
		// reach.
		document.setTextAnnotations(1, new TextAnnotation[] { new TextAnnotation() }, true);
		NoteActionModeCallback note = insertNote(viewer);
		// A note with an empty body is still stored, as the single annotation of page 0.
		type(note.annotView, "Draft", "");
		note.actionMode.finish();
		assertEquals(1, document.getTextAnnotations(0).length);
		note = editNote(viewer, shownNote(viewer));
		// mitem_delete asks for confirmation, and the positive button removes only the note being
		// edited.
		note.actionMode.getMenu().performIdentifierAction(ViewIds.mitem_delete, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ReaderBooks.waitFor(() -> viewer.viewerMode == BookNavigator.ViewerMode.NORMAL);
		assertEquals(0, document.getTextAnnotations(0).length);
		// The note's view is gone from page 0, while page 1 keeps its note.
		assertNull(shownNote(viewer));
		assertEquals(1, document.getTextAnnotations(1).length);

		shadowOf(viewer).clickMenuItem(ViewIds.mitem_text_annot);
		// mitem_delete_in_book, once confirmed, also clears the note on page 1, which is not on
		// screen.
		viewer.textAnnot.actionMode.getMenu().performIdentifierAction(ViewIds.mitem_delete_in_book, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ReaderBooks.waitFor(() -> viewer.viewerMode == BookNavigator.ViewerMode.NORMAL);
		assertEquals(0, document.getTextAnnotations(1).length);
	}

	/**
	 * Checks only direct children of the page view and returns the first note view, or null when
	 * the page shows none.
	 */
	static TextAnnotView shownNote(BookViewer viewer) {
		ViewGroup view = page(viewer).getView();
		for (int i = 0; i < view.getChildCount(); i++)
			if (view.getChildAt(i) instanceof TextAnnotView)
				return (TextAnnotView) view.getChildAt(i);
		return null;
	}

	/** A long press on the note's box, as the page's gesture listener passes it on: the note is edited in its own action mode. */
	static NoteActionModeCallback editNote(BookViewer viewer, TextAnnotView shown) {
		// Note bounds are fractions of the page, so adding 0.02 and scaling by the page rectangle
		// gives a point just inside the box's top left. The two taps there must open the same note
		// view for editing.
		RectF r = page(viewer).getPageRectOnScreen(), box = shown.getTextAnnot().bounds;
		tap(page(viewer).getView(), r.left + (box.left + 0.02f) * r.width(), r.top + (box.top + 0.02f) * r.height(), 2);
		assertSame(shown, viewer.textAnnot.annotView);
		return viewer.textAnnot;
	}

	@Test
	public void strokeOfEachToolSavedAndRedrawnOnReopening() throws Exception {
		File book = ReaderBooks.ibk("draw1", "", "alpha", "gamma");
		ActivityController<? extends BookViewer> controller = ReaderBooks.open(book);
		BookViewer viewer = controller.get();
		// Enters drawing mode. Each tool is picked through the callback, then drawn with one down,
		// two moves and an up on the overlay.
		shadowOf(viewer).clickMenuItem(ViewIds.mitem_graphic_annot);
		HandDrawMenu menu = viewer.handDraw;
		// Each stroke sits 50 pixels below the last: marker at 100, pencil 150, corrector 200,
		// eraser 250.
		int y = 100;
		for (int tool : new int[] { ViewIds.mitem_marker, ViewIds.mitem_pencil, ViewIds.mitem_corrector, ViewIds.mitem_eraser }) {
			menu.onActionItemClicked(menu.actionMode, menu.actionMode.getMenu().findItem(tool));
			long t = SystemClock.uptimeMillis();
			menu.overlay.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, y, 0));
			menu.overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, y + 10, 0));
			menu.overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 150, y, 0));
			menu.overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 150, y, 0));
			y += 50;
		}
		menu.actionMode.finish();
		ReaderBooks.waitFor(() -> viewer.viewerMode == BookNavigator.ViewerMode.NORMAL);
		// The drawing stored for page 0 once the mode has finished, read as text records.
		byte[] saved = ((IBKDocument) viewer.document).getDrawing(0);
		// marker yellow, pencil black, corrector opaque white, eraser clearing: one p record each, four strokes
		String text = new String(saved);
		assertTrue(text, text.startsWith("R 0 28 320 442\np 0 "));
		// split with limit -1 keeps trailing empty pieces, so pieces minus one counts the stroke
		// ends: four, one per tool.
		assertEquals(4, text.split("\ns\n", -1).length - 1);
		// The corrector is the third stroke, starting at (50, 200), and its record carries four
		// 255 values.
		assertTrue(text.contains(" 255 255 255 255\nm 50 200\n"));
		assertTrue(text.contains("\np 1 "));
		controller.pause().stop().destroy();

		BookViewer reopened = ReaderBooks.open(book).get();
		// The reopened page must hand back exactly the bytes that were saved.
		assertArrayEquals(saved, page(reopened).getGraphicAnnot());
	}

	@Test
	public void drawingDeletedOnPageOrInWholeBook() throws Exception {
		BookViewer viewer = ReaderBooks.open(ReaderBooks.ibk("draw2", "", "alpha", "gamma")).get();
		IBKDocument document = (IBKDocument) viewer.document;
		// Both pages get the same small drawing directly, bypassing the overlay.
		document.setDrawing(0, "p 0 4 255 0 0 0\nm 1 1\nl 9 9\ns\n".getBytes(), null);
		document.setDrawing(1, "p 0 4 255 0 0 0\nm 1 1\nl 9 9\ns\n".getBytes(), null);
		for (int item : new int[] { ViewIds.mitem_delete, ViewIds.mitem_delete_all }) {
			shadowOf(viewer).clickMenuItem(ViewIds.mitem_graphic_annot);
			viewer.handDraw.actionMode.getMenu().performIdentifierAction(item, 0);
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			ReaderBooks.waitFor(() -> viewer.viewerMode == BookNavigator.ViewerMode.NORMAL);
			assertNull(document.getDrawing(0));
			// The first round, mitem_delete, clears page 0 only. The second, mitem_delete_all,
			// clears page 1 too, so drawing 1 survives only the first round.
			assertEquals(item == ViewIds.mitem_delete, document.getDrawing(1) != null);
		}
	}
}
