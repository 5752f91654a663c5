/*
 * Turns the chosen price row into a free-purchase request for the book and closes the price
 * dialog.
 */
package com.ralralio.common.store;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

import com.ralralio.common.store.api.StoreApi2;

import java.util.HashMap;
import java.util.Map;

final class PriceItemClickListener implements AdapterView.OnItemClickListener {

    final PriceChoiceClickListener parent;
    final String bookId;
    final AlertDialog dialog;

    PriceItemClickListener(PriceChoiceClickListener parent, String bookId, AlertDialog dialog) {
        this.parent = parent;
        this.bookId = bookId;
        this.dialog = dialog;
    }

    @Override
    public final void onItemClick(AdapterView adapter, View view, int pos, long id) {
        PriceInfo item = (PriceInfo) adapter.getItemAtPosition(pos);
        // The request carries only bookid and the chosen price code as priceType.
        Map params = new HashMap(2);
        params.put("bookid", this.bookId);
        params.put("priceType", item.code);
        StoreApi2.recordFreePurchase(params, new PurchaseCallback(this, item));
        // The dialog is dismissed as soon as the request is sent, before any result arrives.
        this.dialog.dismiss();
    }
}
