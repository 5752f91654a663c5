/*
 * Adapts the owner's list of bundle maps to list rows, inflating magazine_issue_cell and reusing
 * views through a BundleViewHolder kept in each view's tag. A row shows title, subtitle and
 * published date, and its cover is loaded asynchronously. The holder remembers which bundle id it
 * shows, so binding a recycled row to the same bundle leaves it untouched. When the owner has a
 * detail view, the checked row is highlighted.
 */
package com.ralralio.common.store;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ralralio.common.LayoutIds;

import java.util.Map;

/**
 * Builds rows for owner.bundleInfos, like BundleListAdapter. Entries holding only a bundle id stay
 * blank and disabled until their details arrive.
 */
final class DownloadListAdapter extends BaseAdapter {
    final BundleDownloadList owner;
    LayoutInflater inflater;

    DownloadListAdapter(BundleDownloadList owner, Context context) {
        this.owner = owner;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the adapter can be attached before bundleInfos is set.
        return owner.bundleInfos != null ? owner.bundleInfos.size() : 0;
    }

    @Override
    public Object getItem(int index) {
        return owner.bundleInfos.get(index);
    }

    @Override
    public long getItemId(int index) {
        // The position serves as id, so ids do not stay with a bundle when the list changes.
        return index;
    }

    @Override
    public View getView(int index, View convertView, ViewGroup parent) {
        View view;
        BundleViewHolder holder;
        if (convertView == null) {
            view = inflater.inflate(LayoutIds.magazine_issue_cell, parent, false);
            holder = new BundleViewHolder(view);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (BundleViewHolder) view.getTag();
        }
        // Beside the detail pane the checked row gets the highlight and inverse text colors.
        if (owner.hasDetailView) {
            boolean active = index == owner.getListView().getCheckedItemPosition();
            // Colors change only when the row's highlight state differs from its current
            // background, which avoids resetting them on every bind; textColors 0 and 1 are the
            // top label's normal and active colors, 2 and 3 the other labels'.
            if (active != (view.getBackground() == owner.selectedItemBackground)) {
                view.setBackgroundDrawable(active ? owner.selectedItemBackground : null);
                holder.topLabel.setTextColor(owner.textColors[active ? 1 : 0]);
                holder.middleLabel.setTextColor(owner.textColors[active ? 3 : 2]);
                holder.bottomLabel.setTextColor(owner.textColors[active ? 3 : 2]);
            }
        }

        Map bundle = (Map) owner.bundleInfos.get(index);
        String bundleId = (String) bundle.get("bundleid");
        // A row is cleared and refilled only for a new or missing bundle id, for example a
        // recycled row showing "A" bound again to "A" keeps its text and cover, while bound to "B"
        // it is refilled. holder.bundleId is set only once a title exists, so an id-only entry
        // stays blank and is refilled on the next bind after its details arrive.
        if (bundleId == null || !bundleId.equals(holder.bundleId)) {
            holder.bundleId = null;
            holder.topLabel.setText(null);
            holder.middleLabel.setText(null);
            holder.bottomLabel.setText(null);
            holder.icon.setImageBitmap(null);
            String title = (String) bundle.get("title");
            if (title != null) {
                holder.bundleId = bundleId;
                holder.topLabel.setText(title);
                String subtitle = (String) bundle.get("subtitle");
                holder.middleLabel.setText(subtitle);
                // A missing or empty subtitle hides the middle label so the row closes up.
                holder.middleLabel.setVisibility(subtitle != null && subtitle.length() > 0 ? View.VISIBLE : View.GONE);
                holder.bottomLabel.setText(PublicationUtils.getPublishedDate(bundle, true));
                CoverLoader.loadCoverAsync(bundle, holder.icon.getLayoutParams().width,
                        holder.icon.getLayoutParams().height, new CoverImageCallback2(null, bundleId, holder));
            }
        }
        return view;
    }

    /**
     * Rows are enabled once their details, with a title, have arrived.
     */
    @Override
    public boolean isEnabled(int index) {
        // This matches getView, which fills only entries that have a title.
        return ((Map) owner.bundleInfos.get(index)).get("title") != null;
    }
}
