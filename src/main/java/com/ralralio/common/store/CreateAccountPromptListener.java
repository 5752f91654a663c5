/*
 * Reacts to the outcome of the store login dialog on the code-bundle screen. A successful login
 * retries fetching the bundle by code, a failed one does nothing, and choosing to create an
 * account opens CreateAccountActivity for a result with request code 2.
 */
package com.ralralio.common.store;

import android.content.Intent;

import com.ralralio.common.utility.BaseActivity;

final class CreateAccountPromptListener implements StoreDialogListener {
   final RalralioCodeBundleViewActivity activity;
   
   CreateAccountPromptListener(RalralioCodeBundleViewActivity aActivity) {
      activity = aActivity;
   }
   
   @Override
   public void onLoginSuccess() {
      activity.fetchBundleByCode();
   }
   
   @Override
   public final void onLoginFailure() {
   }
   
   @Override
   public void onCreateAccount() {
      Intent intent = new Intent(activity, CreateAccountActivity.class);
      BaseActivity.startActivityAnimatedForResult(activity, intent, 2);
   }
}
