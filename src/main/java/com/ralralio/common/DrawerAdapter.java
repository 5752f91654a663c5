/*
 * Supplies the navigation drawer's rows: one per DrawerItem, optionally followed by an account
 * section header and an account summary row. The summary row reads the activity's cached account
 * fields and, when no email is cached, takes it from the stored session and starts an
 * AccountInfoCallback request that fills the name later. DrawerItemClickListener relies on
 * findItem and this same position layout to handle taps.
 */
package com.ralralio.common;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralralio.common.store.api.StoreApi2;

import java.util.Locale;

final class DrawerAdapter extends BaseAdapter {

	final HSLActivity activity;
	DrawerItem[] items;
	LayoutInflater inflater;
	boolean showAccountSection;


	DrawerAdapter(HSLActivity activity, LayoutInflater inflater, DrawerItem[] items, boolean showAccountSection)
	{
		this.activity = activity;
		this.items = items;
		this.inflater = inflater;
		this.showAccountSection = showAccountSection;
	}


	public final DrawerItem findItem(String key) {
		if (key != null) {
			for(DrawerItem item : items) {
				if (key.equals(item.key)) {
					return item;
				}
			}
		}
		return null;
	}


	public final int indexOfItem(String key) {
		if (key != null) {
			for(int i = 0; i < items.length; i++) {
				if (key.equals(items[i].key)) {
					return i;
				}
			}
		}
		return -1;
	}


	@Override
	public final int getCount() {
		// With the account section, positions items.length and items.length + 1 are the header and
		// the summary; 4 items give 6 rows.
		return items.length + (showAccountSection ? 2 : 0);
	}


	@Override
	public final Object getItem(int position) {
		// Header and summary positions return null, which is how the click listener tells them
		// apart from menu items.
		return position < items.length ? items[position] : null;
	}


	@Override
	public final long getItemId(int position) {
		return position;
	}


	@Override
	public final int getViewTypeCount() {
		return (showAccountSection ? 2 : 0) + 1;
	}


	@Override
	public final int getItemViewType(int position) {
		// Item rows are type 0; with 4 items, position 4 gives 1 (header) and 5 gives 2 (summary),
		// matching the three view types counted above.
		return position < items.length ? 0 : position + 1 - items.length;
	}


	@Override
	public final boolean isEnabled(int position) {
		// Only the header row, at position items.length, is disabled; without the account section
		// that position does not exist.
		return position != items.length;
	}


	@Override
	public final View getView(int position, View view, ViewGroup parent) {

		final int type = getItemViewType(position);
		if (type == 0) // Menu item
		{
			final DrawerItem item = items[position];
			if (view == null) {
				view = inflater.inflate(LayoutIds.drawer_list_item, parent, false);
			}
			TextView textView = (TextView) view;
			textView.setText(item.title);

			final Resources res = inflater.getContext().getResources();
			float scale = res.getDisplayMetrics().density;
			final Drawable draw = res.getDrawable(item.iconRes);
			// Icons are sized to 30 dip; at density 2.0 that is 60 px square.
			final int size = Math.round(30 * scale);
			draw.setBounds(0, 0, size, size);

			Drawable badge = item.getBadgeDrawable();
			if (badge != null) {
				// The badge is drawn at the icon's size, on the right side of the text.
				badge.setBounds(0, 0, size, size);
			}

			textView.setCompoundDrawablePadding(Math.round(12 * scale)); // 12 dip
			textView.setCompoundDrawables(draw, null, badge, null);

			return view;
		}
		else if (type == 1) // Account section header
		{
			if (view == null) {
				view = inflater.inflate(LayoutIds.drawer_list_section_item, parent, false);
			}
			TextView textView = (TextView) view.findViewById(ViewIds.title);
			textView.setText(inflater.getContext().getString(StringIds.account).toUpperCase(Locale.getDefault()));
			return view;
		}

		// Account summary layout
		if (view == null) {
			view = inflater.inflate(LayoutIds.drawer_list_item_account, parent, false);
		}
		TextView accountNameView = (TextView) view.findViewById(ViewIds.account_name);
		TextView emailView = (TextView) view.findViewById(ViewIds.account_email);

		// Retrieve account name and email from local store or from server
		boolean retrieveAccountFromServer = false;
		// A null storeTag means no email is cached, whether never set or cleared by
		// AccountInfoCallback.onError.
		if (activity.storeTag == null) {
			retrieveAccountFromServer = true;
			accountNameView.setText("---");
			Pair info = StoreApi2.getSessionPair();
			activity.storeTag = (String) info.first;
			if (activity.storeTag != null) {
				emailView.setText(activity.storeTag);
				// Don't attempt online access if we don't have network access
				if (Ralralio.getInstance().isNetworkAvailable()) {
					emailView.setText(activity.storeTag);
					StoreApi2.getUserInfo(new AccountInfoCallback(this, accountNameView, emailView));
				}
				else {
					// Without network the tag is cleared again, so a later getView retries the
					// request.
					activity.storeTag = null;
				}
			}
			else {
				emailView.setText("---");
			}
		}

		// Account info values already retrieved
		if (!retrieveAccountFromServer) {
			// The name is only shown when both parts were stored by AccountInfoCallback.onResult.
			if (activity.accountTag != null && activity.purchasesTag != null) {
				accountNameView.setText(activity.accountTag + " " + activity.purchasesTag);
			}
			emailView.setText(activity.storeTag);
		}
		return view;
	}
}
