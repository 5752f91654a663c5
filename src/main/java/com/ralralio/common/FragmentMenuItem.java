/*
 * Drawer item, also usable as an action-bar tab listener, that shows one lazily created fragment
 * in a container. Selecting it hides the previously shown item's fragment, records its key as the
 * activity's fragmentTag and persists it under CurrentView.store, then adds or shows its own
 * fragment in the caller's transaction.
 */
package com.ralralio.common;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;

/**
 * Drawer menu item that opens a Fragment
 */
final class FragmentMenuItem extends DrawerItem implements android.support.v7.app.ActionBar.TabListener {

	Class fragmentClass;
	int containerId;
	Fragment fragment;
	final HSLActivity activity2;

	public FragmentMenuItem(HSLActivity activity, String key, Class fragmentClass, String title, int icon, int containerId) {
		super(activity, key, title, icon);
		this.activity2 = activity;
		this.fragmentClass = fragmentClass;
		this.containerId = containerId;
	}


	@Override
    public final void onTabSelected(android.support.v7.app.ActionBar.Tab tab, android.support.v4.app.FragmentTransaction trans) {
		// Tabs pass no current item; the previous tab's fragment is hidden by onTabUnselected
		// instead.
		select(trans, null);
	}


	@Override
	public final void onTabReselected(android.support.v7.app.ActionBar.Tab tab, android.support.v4.app.FragmentTransaction trans) {
	}


	@Override
    public final void select(android.support.v4.app.FragmentTransaction trans, DrawerItem currentItem) {
		// Hide the current displayed fragment or bail out if already selected
		if (currentItem instanceof FragmentMenuItem) {
			FragmentMenuItem currentFragmentItem = (FragmentMenuItem) currentItem;
			if (currentFragmentItem.fragment != null) {
				// Re-selecting the shown item returns before any change, so the preference is not
				// rewritten.
				if (currentItem == this) {
					return;
				}
				trans.hide(currentFragmentItem.fragment);
			}
		}

		// Display the selected fragment
		activity2.fragmentTag = key;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(Ralralio.getInstance());
		sp.edit().putString("CurrentView.store", activity2.fragmentTag).commit();

		try {
			// The fragment is created once per item. Later selections pass the kept instance to
			// trans.show.
			if (fragment == null) {
				// newInstance needs a public no-argument constructor; the key becomes the
				// fragment's tag.
				fragment = (Fragment) fragmentClass.newInstance();
				trans.add(containerId, fragment, key);
			}
			else {
				trans.show(fragment);
			}
		} catch (Exception ex) {
			// A failed instantiation is only logged; fragmentTag and the preference have already
			// been updated.
			Log.wtf("Ralralio", ex);
		}
	}


	@Override
    public final void onTabUnselected(android.support.v7.app.ActionBar.Tab tab, android.support.v4.app.FragmentTransaction trans) {
		if (fragment != null) {
			trans.hide(fragment);
		}
	}
}
