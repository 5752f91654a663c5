/*
 * Supplies the purchase history rows from the list's purchases and binds each row's title,
 * details, dates and cover from its PurchaseInfo. A row shows a placeholder and is disabled until
 * its book info arrives. In dual-pane mode it also paints the checked row with the list's
 * highlight drawable and colors. Covers load asynchronously through CoverBitmapCallback, which
 * checks the holder's purchase id before setting the image.
 */
package com.ralralio.common.store;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ralralio.common.LayoutIds;
import com.ralralio.common.StringIds;

import java.text.DateFormat;

final class PurchaseHistoryAdapter extends BaseAdapter {
	final PurchaseHistoryList list;
	LayoutInflater inflater;
	
	PurchaseHistoryAdapter(PurchaseHistoryList list, Context context) {
		super();
		this.list = list;
		inflater = LayoutInflater.from(context);	
	}
	
	@Override
	public int getCount() {
		// A null purchases list yields zero rows.
		return list.purchases != null ? list.purchases.size() : 0;
	}
	@Override
	public Object getItem(int position) {
		return null;
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		PurchaseCellViewHolder holder;
		if (convertView == null) {
			view = inflater.inflate(LayoutIds.purchase_history_cell, parent, false);
			holder = new PurchaseCellViewHolder(view);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (PurchaseCellViewHolder)view.getTag();
		}
		Context context = inflater.getContext();
		if (list.dualPane) {
			// getCheckedItemPosition returns -1 when nothing is checked, and the clamp to 0 then
			// highlights the first row; e.g. with no selection, row 0 is highlighted.
			int candidateState = position ==
					Math.max(0, list.getListView().getCheckedItemPosition()) ? 1 : 0;
			// The background is compared by reference so that a row already in the right state is
			// not recolored.
			int currentState = view.getBackground() == list.highlightDrawable ? 1 : 0;
			if (candidateState != currentState) { 
				if (candidateState == 1) {
					view.setBackgroundDrawable(list.highlightDrawable);
					// textColors holds title normal, title highlighted, detail normal and detail
					// highlighted, at indexes 0 to 3.
					holder.titleView.setTextColor(list.textColors[1]);
					holder.detailsView.setTextColor(list.textColors[3]);
					holder.dateView.setTextColor(list.textColors[3]);
					holder.expireView.setTextColor(list.textColors[3]);
				} else {
					view.setBackgroundDrawable(null);
					holder.titleView.setTextColor(list.textColors[0]);
					holder.detailsView.setTextColor(list.textColors[2]);
					holder.dateView.setTextColor(list.textColors[2]);
					holder.expireView.setTextColor(list.textColors[2]);
				}
			}
		}
		PurchaseInfo info = (PurchaseInfo)list.purchases.get(position);
		// Binding is skipped when the holder already shows this purchase; otherwise the row is
		// cleared first so content from a recycled row never shows in another.
		if (info == null || info.m_purchaseId == null ||
				!info.m_purchaseId.equals(holder.purchaseId)) {
			holder.purchaseId = null;
			holder.titleView.setText(null);
			holder.detailsView.setText(null);
			holder.dateView.setText(null);
			holder.expireView.setVisibility(View.GONE);
			holder.iconView.setImageBitmap(null);
			if (info != null) {
				if (info.m_bookInfo == null) {
					// holder.purchaseId stays null here, so the row is bound again once
					// BookInfoCallback stores the info and notifies the adapter.
					holder.detailsView.setText(context.getString(StringIds.collecting_data));
				} else {
					holder.purchaseId = info.m_purchaseId;
					String title = (String)info.m_bookInfo.get("title");
					if (title != null) {
						String subtitle = (String)info.m_bookInfo.get("subtitle");
						if (subtitle != null && subtitle.length() > 0) {
							// E.g. title "Atlas" with subtitle "Vol 2" becomes "Atlas - Vol 2";
							// any "<br/>" is then replaced with a space.
							title += " - " + subtitle;
						}
						title = title.replaceAll("<br/>", " ");
					}
					holder.titleView.setText(title);
					// The title gets one line when an expiry line will be shown and two otherwise.
					holder.titleView.setMaxLines(info.m_expiration != null ? 1 : 2);
					// Details join the author, the trimmed size and the published date with "; "
					// and skip empty parts; e.g. no author and size " 2 MB " give "2 MB" followed
					// by "; " and the date.
					String details = org.apache.commons.lang3.StringUtils.defaultString((String)info.m_bookInfo.get("author"), "");
					String size = (String)info.m_bookInfo.get("size");
					if (size != null) {
						size = size.trim();
						if (!size.isEmpty()) {
							if (!details.isEmpty()) {
								details += "; ";
							}
							details += size;
						}
					}
					String date = PublicationUtils.getPublishedDate(info.m_bookInfo, true);
					if (date != null) {
						if (!details.isEmpty()) {
							details += "; ";
						}
						details += date;
					}	
					holder.detailsView.setText(details);
					String purchased = DateFormat.getDateInstance().format(info.m_date);
					holder.dateView.setText(context.getString(StringIds.purchased_on, purchased));
					if (info.m_expiration != null) {
						String expire = DateFormat.getDateInstance().format(info.m_expiration);
						// Subscriptions and rentals use different expiry wording.
						holder.expireView.setText(context.getString(
								info.m_subscription ? StringIds.subscription_until : StringIds.rent_until, expire));
						holder.expireView.setVisibility(View.VISIBLE);
					}
					// The cover is requested at the icon view's layout size.
					int coverWidth = holder.iconView.getLayoutParams().width;
					int coverHeight = holder.iconView.getLayoutParams().height; 
					CoverLoader.loadCoverAsync(info.m_bookInfo, coverWidth, coverHeight,
							new CoverBitmapCallback(this, info.m_purchaseId, holder));
				}
			}
		}
		return view;
	}
	@Override
	public boolean isEnabled(int position) {
		// A row can be clicked only after its book info has loaded.
		PurchaseInfo info = (PurchaseInfo)list.purchases.get(position);
		return info != null && info.m_bookInfo != null;
	}
}
