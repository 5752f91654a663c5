/*
 * Handles clicks in the book info list inside the popover. For a clickable row it inflates a
 * details page that lists the version, release date and notes of the update records passed by
 * filterByInstalled. It then wires the page's close and back buttons, appends the page to the
 * owner's view animator and slides to it. The close button dismisses the popover through
 * DismissDialogListener, and the back button returns to child 0 through BackToListClickListener.
 * The records come from the BookInfoHolder given at construction.
 */
package com.ralralio.common.library;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ViewAnimator;

import com.ralralio.common.AnimationIds;
import com.ralralio.common.LayoutIds;
import com.ralralio.common.StringIds;
import com.ralralio.common.ViewIds;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

final class BookDetailsItemClickListener implements AdapterView.OnItemClickListener {
	final LibraryCursorAdapter owner;
	final BookInfoAdapter holder;
	final Context context;
	final LayoutInflater inflater;
	final BookInfoHolder info;

	BookDetailsItemClickListener(final LibraryCursorAdapter aOwner, final BookInfoAdapter aHolder,
			final Context aContext, final LayoutInflater aInflater, final BookInfoHolder aInfo) {
		owner = aOwner;
		holder = aHolder;
		context = aContext;
		inflater = aInflater;
		info = aInfo;
	}

	@Override
	public final void onItemClick(final AdapterView parent, final View theView, final int position, final long id) {
        final BookInfoAdapter holder = this.holder;
        // The row id, cast to int, is what is checked, not the position. The header row has id -1.
        // It and rows the adapter reports as not clickable are ignored.
        if (id < 0 || !holder.isClickableRow((int) id)) {
            return;
        }

        // setDisplayedChild(1) below shows the second child, which is this new page when the
        // animator held only the list page before addView appends it.
        if (owner.animator != null && owner.animator.getChildCount() > 0) {
            final ViewAnimator animator = owner.animator;
            // push data details
            final LibraryCursorAdapter aOwner = owner;
            final Context aContext = context;
            final LayoutInflater aInflater = inflater;
            final ViewAnimator aAnimator = owner.animator;
            final BookUpdateRecord[] jobs = info.infos;
            final ViewGroup view = (ViewGroup) aInflater.inflate(LayoutIds.updates_details, aAnimator, false);
            {
                view.findViewById(ViewIds.button_close).setOnClickListener(new DismissDialogListener(aOwner));
                view.findViewById(ViewIds.button_back).setOnClickListener(
                        new BackToListClickListener(aOwner, aContext));
                final Resources res = aContext.getResources();
                final ArrayList<String> data = new ArrayList<String>();
                // Only the records returned by filterByInstalled with true are listed, in the
                // order that call gives them.
                for (final BookUpdateRecord r : BookUpdateRecord.filterByInstalled(jobs, true)) {
                    // space between packages
                    if (!data.isEmpty()) {
                        data.add("");
                    }
                    final String version = r.version;
                    // Version, date and details are each optional. Null or empty details add no
                    // line.
                    if (version != null) {
                        data.add(res.getString(StringIds.version, version));
                    }
                    final Date releaseDate = r.releaseDate;
                    if (releaseDate != null) {
                        // The date is formatted in the default locale's default date style.
                        final String date = DateFormat.getDateInstance().format(releaseDate);
                        data.add(res.getString(StringIds.date, date));
                    }
                    final String details = r.details;
                    if (details != null && !details.isEmpty()) {
                        data.add(details);
                    }
                }
                ((ListView) view.findViewById(ViewIds.info_listview)).setAdapter(new BookInfoAdapter2(aOwner, data,
                        aInflater));
            }
            animator.addView(view);
            // The slide-left animations are set before the switch so the forward move animates.
            // The back button resets them to slide-right.
            owner.animator.setInAnimation(context, AnimationIds.slide_left_in);
            owner.animator.setOutAnimation(context, AnimationIds.slide_left_out);
            owner.animator.setDisplayedChild(1);
        }
    }
}
