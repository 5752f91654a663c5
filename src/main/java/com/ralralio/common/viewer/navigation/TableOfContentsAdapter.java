/*
 * Shows a nested table of contents one level at a time inside a ViewAnimator. pathStack holds the
 * chosen child index at each level, and every lookup walks it down from the root entries, so one
 * adapter serves whatever level is on screen. Opening a submenu pushes an index and going back
 * pops one. Each time, a new menu view is built and shown, and the old child is removed. An entry
 * with a link is recorded in the history and shown; an entry without a link opens its children.
 */
package com.ralralio.common.viewer.navigation;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.ralralio.common.AnimationIds;
import com.ralralio.common.LayoutIds;
import com.ralralio.common.ViewIds;
import com.ralralio.common.document.ContentsEntry;
import com.ralralio.common.document.Hyperlink;
import com.ralralio.common.document.TableOfContents;

import java.util.ArrayList;
import java.util.Iterator;

public final class TableOfContentsAdapter extends BaseAdapter implements View.OnClickListener, AdapterView.OnItemClickListener {
	
	BookNavigator navigator;
	TableOfContents document;
	ArrayList pathStack;
	LayoutInflater inflater;
	
	private TableOfContentsAdapter(LayoutInflater inflater){
		this.inflater = inflater;
	}
	
	/**
	 * The title is the document's title at the root, otherwise the title of the last entry on the
	 * path. The new list uses this same adapter, so its rows follow whatever pathStack holds when
	 * getView runs.
	 */
	private View buildView(ViewGroup parent){
		
		View view = inflater.inflate(LayoutIds.toc_menu, parent, false);
		
		String title = null;
		if (pathStack.isEmpty()){ 
			title = document.getTitle2();
		}
		else {
			ContentsEntry[] entries = document.getEntries();
			Iterator iterator = pathStack.iterator();
			while (iterator.hasNext()){
				int id = ((Integer)iterator.next()).intValue();
				title = entries[id].getTitle();
				entries = entries[id].getChildren();
			}
		}
		((TextView)view.findViewById(ViewIds.label_title)).setText(title);
		
		ListView list = (ListView)view.findViewById(ViewIds.list_content);
		list.setAdapter(this);
		list.setOnItemClickListener(this);
		
		View btnBack = view.findViewById(ViewIds.button_back);
		// INVISIBLE hides the back button at the root but keeps its space in the layout.
		btnBack.setVisibility(pathStack.isEmpty() ? View.INVISIBLE : View.VISIBLE);
		btnBack.setOnClickListener(this);
		
		view.findViewById(ViewIds.button_close).setOnClickListener(this);
		
		return view;
	}
	
	/**
	 * Builds an adapter with an empty path and returns the animator that holds the root menu.
	 * Callers add the returned view, not the adapter.
	 */
	public static View create(BookNavigator appBridge, TableOfContents document){
		Context context = appBridge.getActivity();
		TableOfContentsAdapter adapter = new TableOfContentsAdapter(LayoutInflater.from(context));
		adapter.navigator = appBridge;
		adapter.document = document;
		adapter.pathStack = new ArrayList();
		
		ViewAnimator animator = new ViewAnimator(context);
		animator.setAnimateFirstView(true);
		animator.addView(adapter.buildView(animator));
		
		return animator;
	}
	
	/**
	 * Walks up the parents to the nearest ViewAnimator and returns null if there is none, in which
	 * case callers do nothing.
	 */
	private static ViewAnimator findAnimator(View view){
		ViewParent parent = view.getParent();
		while (parent != null && !(parent instanceof ViewAnimator))
			parent = parent.getParent();
		return (ViewAnimator)parent;
	}
	
	final void openSubmenu(View sender, int id){
		ViewAnimator animator = findAnimator(sender);
		if (animator != null){
			Context context = animator.getContext();
			// The index is pushed before buildView, because buildView and the list read the path.
			pathStack.add(id);
			View newMenu = buildView(animator);
			animator.setInAnimation(context, AnimationIds.slide_left_in);
			animator.setOutAnimation(context, AnimationIds.slide_left_out);
			animator.addView(newMenu);
			// After showing the new last child, removing index 0 drops the previous menu. Starting
			// from one child, the animator is left with one again.
			animator.setDisplayedChild(animator.getChildCount() - 1);
			animator.removeViewAt(0);
		}
	}
	
	/**
	 * Each step replaces the array with the chosen entry's children. An empty path returns the
	 * root entries.
	 */
	private final ContentsEntry[] currentEntries(){
		ContentsEntry[] result = document.getEntries();
		Iterator iterator = pathStack.iterator();
		while (iterator.hasNext()){
			int idx = ((Integer)iterator.next()).intValue();
			result = result[idx].getChildren();
		}
		return result;
	}

	@Override
	public final int getCount() {
		return currentEntries().length;
	}

	@Override
	public final Object getItem(int pos) {
		return currentEntries()[pos];
	}

	@Override
	public final long getItemId(int pos) {
		return pos;
	}

	@Override
	public final View getView(int pos, View view, ViewGroup parent) {
		if (view == null){
			view = inflater.inflate(LayoutIds.toc_menu_cell, parent, false);
			// The button is made non-focusable so that the row can still receive the ListView's
			// item clicks.
			view.findViewById(ViewIds.button_open).setFocusable(false);
		}
		
		ContentsEntry entry = currentEntries()[pos];
		
		((TextView)view.findViewById(ViewIds.label_title)).setText(entry.getTitle());
		
		View button = view.findViewById(ViewIds.button_open);
		if (entry.getChildren().length > 0){
			button.setVisibility(View.VISIBLE);
			// A new listener is set on every bind, because a recycled row may now stand for
			// another position.
			button.setOnClickListener(new SubmenuClickListener(this, pos));
		}
		else {
			button.setVisibility(View.INVISIBLE);
			// A row with no children hides the button and clears its listener, so a reused row
			// cannot open another entry's submenu.
			button.setOnClickListener(null);
		}
		
		return view;
	}

	@Override
	public final void onClick(View sender) {
		
		int id = sender.getId();
		if (id == ViewIds.button_back){
			if (!pathStack.isEmpty()){
				ViewAnimator animator = findAnimator(sender);
				if (animator != null){
					Context context = animator.getContext();
					// Popping before buildView makes the rebuilt menu show the parent level. The
					// slide-right animations run the opposite way to the slide-left ones used when
					// opening.
					pathStack.remove(pathStack.size() - 1);
					View newMenu = buildView(animator);
					animator.setInAnimation(context, AnimationIds.slide_right_in);
					animator.setOutAnimation(context, AnimationIds.slide_right_out);
					animator.addView(newMenu);
					animator.setDisplayedChild(animator.getChildCount() - 1);
					animator.removeViewAt(0);
				}
			}
		}
		else if (id == ViewIds.button_close){
			// Close only asks the navigator to refresh its view; the path is left unchanged.
			navigator.refreshView();
		}
		
	}

	@Override
	public final void onItemClick(AdapterView list, View listItem, int pos, long id) {
		//find out which item was clicked
		ContentsEntry entry = currentEntries()[pos];
		Hyperlink link = entry.getLink(); 
		// An entry without a link opens its children through the row's open button, and nothing
		// happens if the row has no such button.
		if (link != null){
			navigator.recordHistory(link);
			navigator.showLink(link);
		}
		else {
			View buttonOpen = listItem.findViewById(ViewIds.button_open);
			if (buttonOpen != null){
				openSubmenu(buttonOpen, pos);
			}
		}
	}
}
