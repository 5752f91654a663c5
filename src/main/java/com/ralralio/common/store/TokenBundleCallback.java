/*
 * Final step of token redemption. It merges the first bundle's info with the book info kept by the
 * dialog, with bundle values winning. It then opens RalralioCodeBundleViewActivity with the merged
 * map and the code form that was accepted.
 */
package com.ralralio.common.store;

import android.content.Intent;

import java.util.Map;

import com.ralralio.common.store.api.RemoteCallback;

final class TokenBundleCallback extends RemoteCallback {
   final TokenEntryDialog owner;
   
   TokenBundleCallback(TokenEntryDialog aOwner) {
      owner = aOwner;
   }
   
   @Override
   public void onError(int code, String error) {
      owner.dismissProgress();
      // The progress dialog closes first, then negative codes are raised to 0 for the base
      // handler.
      super.onError(Math.max(code, 0), error);
   }
   
   @Override
   public void onResult(Object result) {
      Map response = (Map) result;
      owner.dismissProgress();
      BundleListFragment.copyMissingEntries(response, owner.bundleInfo);
      Intent intent = new Intent(owner.activity, RalralioCodeBundleViewActivity.class);
      BundleInfoFragment.putBundleInfo(intent, response, 1);
      intent.putExtra("nubookcode", owner.submittedToken);
      owner.activity.startActivity(intent);
   }
}
