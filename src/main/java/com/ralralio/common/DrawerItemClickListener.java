/*
 * Handles taps on drawer rows. A menu item fills a fragment transaction that this listener then
 * commits; a tap on the account summary row shows a dialog with the cached first name, last name
 * and email plus a disconnect button handled by LogoutClickListener. Each handled tap ends by
 * closing the drawer.
 */
package com.ralralio.common;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.ralralio.common.utility.TrackedAlertDialogBuilder;

/**
 * Click listener for elements in the drawer's listview
 */
final class DrawerItemClickListener implements AdapterView.OnItemClickListener {

	final HSLActivity activity;
	final DrawerAdapter adapter;
	final android.support.v7.app.ActionBar contextProvider;


	DrawerItemClickListener(HSLActivity activity, DrawerAdapter adapter, android.support.v7.app.ActionBar contextProvider) {
		this.activity = activity;
		this.adapter = adapter;
		this.contextProvider = contextProvider;
	}


	@Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
		// Handle drawer item selection
		final Object selected = parent.getItemAtPosition(position);
		if (selected instanceof DrawerItem) {
			// Switch views in a fragment transaction
			final DrawerItem selectedItem = (DrawerItem) selected;
			// The shown item is found by the key kept in fragmentTag, so select can hide its
			// fragment or ignore a repeat selection.
			DrawerItem currentItem = adapter.findItem(activity.fragmentTag);
			android.support.v4.app.FragmentTransaction trans = activity.getSupportFragmentManager().beginTransaction();
			selectedItem.select(trans, currentItem);
			// select only queues changes; nothing is applied until this commit.
			trans.commit();
		}
		else if (adapter.showAccountSection && position == adapter.items.length + 1)
		{
			// Display popup with account details
			int res = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? LayoutIds.account_info_basic : LayoutIds.account_info_basic;
			// Before Honeycomb the action bar's themed context is used to inflate the dialog view.
			Context dialogContext = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? activity : contextProvider.getThemedContext();
			LayoutInflater factory = LayoutInflater.from(dialogContext);
			View accountInfo = factory.inflate(res, null);
			((TextView)accountInfo.findViewById(ViewIds.first_name)).setText(activity.accountTag);
			((TextView)accountInfo.findViewById(ViewIds.last_name)).setText(activity.purchasesTag);
			((TextView)accountInfo.findViewById(ViewIds.email)).setText(activity.storeTag);
			// The neutral button logs out; the positive one only dismisses.
			new TrackedAlertDialogBuilder(activity)
				.setTitle(StringIds.account)
				.setView(accountInfo)
				.setPositiveButton(StringIds.ok, null)
				.setNeutralButton(StringIds.disconnect, new LogoutClickListener(this))
				.create().show();
		}

		// Close drawer
		activity.drawerLayout.closeDrawer(android.support.v4.view.GravityCompat.START);
	}
}
