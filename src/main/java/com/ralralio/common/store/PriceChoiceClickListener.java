/*
 * Opens the price choice for a book. When the user is logged in, a dialog lists the prices;
 * otherwise a login prompt runs first and LoginRetryListener reopens the dialog on success. A
 * tapped row goes to PriceItemClickListener, whose PurchaseCallback later reads this listener's
 * fragment and params.
 */
package com.ralralio.common.store;

import android.app.AlertDialog;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ralralio.common.StringIds;
import com.ralralio.common.store.api.StoreApi2;
import com.ralralio.common.utility.TrackedAlertDialogBuilder;

import java.util.Map;

final class PriceChoiceClickListener implements View.OnClickListener {

    final BundleInfoFragment fragment;
    /**
     * Read by PurchaseCallback for title, resourceid and bundleid when a purchase completes.
     */
    Map params;
    PriceInfo[] prices;

    public PriceChoiceClickListener(BundleInfoFragment fragment, Map _params, PriceInfo[] prices) {
        this.fragment = fragment;
        this.params = _params;
        this.prices = prices;
    }

    /**
     * Returns without showing anything when the fragment has no activity or the params have no
     * "bookid". Each row is the PriceInfo's toString, as ArrayAdapter with simple_list_item_1
     * renders it.
     */
    final void showPriceDialog() {
        FragmentActivity activity = this.fragment.getActivity();
        String bookId = (String) this.params.get("bookid");
        if (activity == null || bookId == null) {
            return;
        }
        // The cancel button has no listener, because AlertDialog buttons dismiss the dialog
        // themselves.
        AlertDialog dialog = new TrackedAlertDialogBuilder(activity).setTitle(StringIds.make_your_choice).setNegativeButton(
                StringIds.cancel, null).create();
        ListView view = new ListView(activity);
        view.setAdapter(new ArrayAdapter(activity, android.R.layout.simple_list_item_1, this.prices));
        // The listener gets the dialog so it can dismiss it after a choice.
        view.setOnItemClickListener(new PriceItemClickListener(this, bookId, dialog));
        dialog.setView(view);
        dialog.show();
    }

    @Override
    public final void onClick(View view) {
        if (StoreApi2.isLoggedIn()) {
            showPriceDialog();
            return;
        }
        LoginDialogHelper helper = new LoginDialogHelper(this.fragment.getActivity());
        helper.listener = new LoginRetryListener(this, view);
        helper.login();
    }
}
