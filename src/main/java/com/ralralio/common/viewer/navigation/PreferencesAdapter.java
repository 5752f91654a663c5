/*
 * Builds the viewer's top-level preferences menu as a list of up to ten fixed rows, each named by
 * a stable id from 0 to 9 that getItemId derives from the visible position. createView reads the
 * document to decide which rows to hide, then binds this adapter to the list. getView fills the
 * checkbox rows from default shared preferences and attaches a listener that writes each value
 * back. Clicking a disclosure row either slides a submenu into the surrounding ViewAnimator or
 * opens InfoActivity.
 */
package com.ralralio.common.viewer.navigation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.ralralio.common.AnimationIds;
import com.ralralio.common.BoolResources;
import com.ralralio.common.InfoActivity;
import com.ralralio.common.LayoutIds;
import com.ralralio.common.Ralralio;
import com.ralralio.common.StringIds;
import com.ralralio.common.ViewIds;
import com.ralralio.common.cloud.BookSyncService;
import com.ralralio.common.document.Document;
import com.ralralio.common.document.DocumentFactory;

public class PreferencesAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, MenuViewFactory {
	LayoutInflater inflater;
	BookNavigator navigator;
	/**
	 * Set in createView. When true, the orientation row (id 5) is left out.
	 */
	boolean hideOrientation = false;
	/**
	 * Set in createView. When true, the sync row and the separator after it (ids 7 and 8) are left
	 * out.
	 */
	boolean hideSync = false;
	
	public PreferencesAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}
	
	@Override
	public final View createView(BookNavigator navigator, ViewGroup parent) {
		// Kept for the sync row's document lookup and for the submenus opened in onItemClick.
		this.navigator = navigator;
		
		Document document = navigator.getDocument();
		// Both flags are set before the list receives this adapter, because getCount and getItemId
		// depend on them. The orientation row is hidden whenever getIbkCode returns anything but
		// -1.
		hideOrientation = DocumentFactory.getIbkCode(document) != -1;
		hideSync = !BookSyncService.isBookSyncable(document);
		
		View view = inflater.inflate(LayoutIds.preferences_menu, parent, false);
		NavigationHelper.bindCloseButton(navigator, view);
		
		TextView label = (TextView) view.findViewById(ViewIds.label_title);
		label.setText(StringIds.preferences);
		
		View backButton = view.findViewById(ViewIds.button_back);
		// This is the top-level menu, so there is nothing to go back to.
		backButton.setVisibility(View.GONE);

		ListView list = (ListView) view.findViewById(ViewIds.list_content);
		list.setAdapter(this);
		list.setOnItemClickListener(this);
		
		return view;
	}
	
	@Override
	public int getCount() {
		// For example, with both flags set the count is 10 - 1 - 2 = 7.
		int count = 10;
		
		if (hideOrientation) count--;
		if (hideSync) count -= 2;
		
		return count;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		// Skip the hidden rows so that each id always names the same row
		if (hideOrientation && position >= 5) position++;
		// With both flags set, position 5 becomes id 6, and position 6 becomes 7 and then 9. The
		// seven positions therefore map to ids 0, 1, 2, 3, 4, 6 and 9.
		if (hideSync && position >= 7) position += 2;
		
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 4;
	}

	@Override
	public int getItemViewType(int position) {
		// Types are chosen by id, not by position. Type 0 is a separator (ids 2, 6, 8), 1 a
		// disclosure row (1, 5, 9), 2 a checkbox row (0, 3, 4) and 3 the checkbox row with a
		// subtitle (7).
		switch ((int) getItemId(position)) {
			case 0:
			case 3:
			case 4:
				return 2;
			case 2:
			case 6:
			case 8:
				return 0;
			case 7:
				return 3;
		}
		return 1;
	}
	
	@SuppressLint("StringFormatMatches")
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null) {
			parent.getContext();
			
			switch (getItemViewType(position)) {
				case 0:
					view = inflater.inflate(LayoutIds.list_separator, parent, false);
					break;
				case 1:
					view = inflater.inflate(LayoutIds.pref_item_disclosure, parent, false);
					break;
				case 2:
					view = inflater.inflate(LayoutIds.pref_item_checkable, parent, false);
					break;
				case 3:
					view = inflater.inflate(LayoutIds.pref_item_checkable_subtitle, parent, false);
					break;
			}
		}
		
		TextView label = (TextView) view.findViewById(ViewIds.label_title);
		switch ((int) getItemId(position)) {
			case 0:
				label.setText(StringIds.prioritize_link);
				CheckBox prioritizeLink = (CheckBox) view.findViewById(ViewIds.checkbox);
				// The listener is detached before setChecked so that binding, including rebinding
				// a recycled row, does not write the preference back.
				prioritizeLink.setOnCheckedChangeListener(null);
				prioritizeLink.setChecked(
					PreferenceManager.getDefaultSharedPreferences(Ralralio.getInstance()).getBoolean("PrioritizeLink.viewer", false)
				);
				prioritizeLink.setOnCheckedChangeListener(new PrioritizeLinkListener(this));
				break;
			case 1:
				label.setText(StringIds.link_highlight);
				// The disclosure rows share one layout with the about row, which hides the icon,
				// so the icon's visibility is set on every bind.
				view.findViewById(ViewIds.icon_disclosure).setVisibility(View.VISIBLE);
				break;
			case 3:
				label.setText(StringIds.open_first_page);
				// "Open first page" is shown as the opposite of restoring the last page
				CheckBox restoreLastPage = (CheckBox) view.findViewById(ViewIds.checkbox);
				restoreLastPage.setOnCheckedChangeListener(null);
				// When the preference has never been saved, the boolean resource supplies the
				// default.
				restoreLastPage.setChecked(
					!PreferenceManager.getDefaultSharedPreferences(Ralralio.getInstance()).getBoolean("RestoreLastPage.viewer",
						parent.getResources().getBoolean(BoolResources.remember_last_page)
					)
				);
				restoreLastPage.setOnCheckedChangeListener(new RestoreLastPageListener(this));
				break;
			case 4:
				label.setText(StringIds.disable_sleep_mode);
				CheckBox disableSleepMode = (CheckBox) view.findViewById(ViewIds.checkbox);
				disableSleepMode.setOnCheckedChangeListener(null);
				disableSleepMode.setChecked(
					PreferenceManager.getDefaultSharedPreferences(Ralralio.getInstance()).getBoolean("DisableSleepMode.viewer", false)
				);
				disableSleepMode.setOnCheckedChangeListener(new DisableSleepModeListener(this));
				break;
			case 5:
				label.setText(StringIds.reading_orientation);
				view.findViewById(ViewIds.icon_disclosure).setVisibility(View.VISIBLE);
				break;
				
			case 7:
				label.setText(StringIds.sync_notes);
				
				TextView lastSyncView = (TextView) view.findViewById(ViewIds.label_subtitle);
				
				Document document = navigator.getDocument();
				// The subtitle is shown only when formatLastSync returns text for this document's
				// bundle id and directory.
				String lastSync = BookSyncService.formatLastSync(view.getResources(), document.getBundleId(), document.getDirectory().getPath());
				if (lastSync != null) {
					lastSyncView.setText(view.getResources().getString(StringIds.last_sync, lastSync));
					lastSyncView.setVisibility(View.VISIBLE);
				} else {
					lastSyncView.setVisibility(View.GONE);
				}
				
				CheckBox syncEnabled = (CheckBox) view.findViewById(ViewIds.checkbox);
				syncEnabled.setOnCheckedChangeListener(null);
				syncEnabled.setChecked(
					PreferenceManager.getDefaultSharedPreferences(Ralralio.getInstance()).getBoolean("SyncEnabled.cloud", false)
				);
				// The listener gets the subtitle view so it can show or hide the last-sync text
				// when the box changes.
				syncEnabled.setOnCheckedChangeListener(new SyncEnabledListener(this, document, lastSyncView));
				break;
				
			case 9:
				Resources res = view.getResources();
				label.setText(res.getString(StringIds.about_app, res.getString(StringIds.app_name)));
				view.findViewById(ViewIds.icon_disclosure).setVisibility(View.GONE);
				break;
		}
		
		return view;
	}
	
	@Override
	public boolean isEnabled(int position) {
		// Only disclosure rows (ids 1, 5, 9) can be clicked. Separator and checkbox rows cannot.
		return getItemViewType(position) == 1;
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		switch ((int) getItemId(position)) {
			case 1: {
				// A submenu is shown only when the list sits inside a ViewAnimator. Otherwise the
				// click does nothing.
				ViewAnimator animator = NavigationHelper.findAnimator(parent);
				if (animator != null) {
					Context context = animator.getContext();
	
					HotspotDisplayAdapter adapter = new HotspotDisplayAdapter(inflater);
					View menu = adapter.inflater.inflate(LayoutIds.preferences_menu, animator, false);
					NavigationHelper.bindCloseButton(navigator, menu);
					((TextView) menu.findViewById(ViewIds.label_title)).setText(StringIds.link_highlight);
					menu.findViewById(ViewIds.button_back).setOnClickListener(new BackClickListener(adapter, navigator));
					((ListView) menu.findViewById(ViewIds.list_content)).setAdapter(adapter);
	
					animator.setInAnimation(context, AnimationIds.slide_left_in);
					animator.setOutAnimation(context, AnimationIds.slide_left_out);
					
					// The submenu is appended and made the displayed child before the child at
					// index 0 is removed, so the removal never takes away the view being shown.
					// The orientation submenu below follows the same steps.
					animator.addView(menu);
					animator.setDisplayedChild(animator.getChildCount() - 1);
					animator.removeViewAt(0);
				}
				break;
			}
			case 5: {
				ViewAnimator animator = NavigationHelper.findAnimator(parent);
				if (animator != null) {
					Context context = animator.getContext();
	
					OrientationMenuAdapter adapter = new OrientationMenuAdapter(getClass(), inflater);
					View menu = adapter.createView(navigator, animator);
					
					animator.setInAnimation(context, AnimationIds.slide_left_in);
					animator.setOutAnimation(context, AnimationIds.slide_left_out);
					
					animator.addView(menu);
					animator.setDisplayedChild(animator.getChildCount() - 1);
					animator.removeViewAt(0);
				}
				break;
			}
			case 9: {
				Context context = inflater.getContext();
				context.startActivity(new Intent(context, InfoActivity.class));
				break;
			}
		}
	}
}
