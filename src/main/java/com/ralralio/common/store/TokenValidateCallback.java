/*
 * Interprets the reply to a token lookup and picks the next step. An invalid token is retried once
 * with its letters and digits regrouped into dot-separated blocks of four, reusing this callback.
 * A second invalid reply, an expiry date, an unavailable flag or a server error closes the
 * progress and shows an alert. A valid reply is copied into the dialog's bundleInfo. It then goes
 * on to TokenBundleCallback for the first bundle or, when there are no bundles, opens the
 * code-bundle screen directly.
 */
package com.ralralio.common.store;

import android.app.AlertDialog;
import android.content.Intent;

import com.ralralio.common.StringIds;
import com.ralralio.common.store.api.RemoteCallback;
import com.ralralio.common.store.api.StoreApi2;
import com.ralralio.common.utility.TrackedAlertDialogBuilder;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

final class TokenValidateCallback extends RemoteCallback {
   final TokenEntryDialog owner;
   /**
    * Cleared before the retry is sent, so this instance tries the regrouped form at most once.
    */
   boolean firstAttempt = true;
   
   TokenValidateCallback(TokenEntryDialog aOwner) {
      owner = aOwner;
   }
   
   @Override
   public void onError(int code, String error) {
      // The progress dialog closes before the error is reported, and negative codes are raised to
      // 0 for the base handler.
      owner.dismissProgress();
      super.onError(Math.max(code, 0), error);
   }
   
   @Override
   public void onResult(Object result) {
      Map response = (Map) result;
      // A null reply counts as an invalid token.
      Object tingStr = response != null ? response.get("tokenInvalid") : "yes";
      boolean ting = (tingStr != null) && tingStr.equals("yes");
      if (ting) {
         if (firstAttempt) {
            firstAttempt = false;
            // Built from owner.token, the text the user typed, not from the last submitted form.
            String original = new String(owner.token);  // clone
            // Every character that is not an ASCII letter or digit is removed; e.g. "ab-cd efgh1"
            // becomes "abcdefgh1".
            original = original.replaceAll("[^a-zA-Z0-9]", "");
            // retry with the code split into dot-separated groups of four
            StringBuilder separated = new StringBuilder();
            for (int index = 0; index < original.length(); ++index) {
               // A dot goes before every fourth character after the first; e.g. "abcdefgh1"
               // becomes "abcd.efgh.1".
               if (index > 0 && index % 4 == 0) {
                  separated.append('.');
               }
               separated.append(original.charAt(index));
            }
            String alternative = separated.toString();
            // If the user already typed exactly this form, a retry would repeat the same request,
            // so the invalid-token alert is shown instead.
            if (!alternative.equals(owner.token)) {
               // This callback is passed again, and with firstAttempt now false a second invalid
               // reply shows the alert instead of retrying.
               owner.submittedToken = alternative;
               StoreApi2.getBookDetailedInfoFromTokenCode(
                     owner.submittedToken, this);
               return;
            }
         }
         
         // Reached on the second invalid reply, or on the first when regrouping changed nothing.
         owner.dismissProgress();
         
         // OK reopens the entry dialog with the typed token pre-filled.
         AlertDialog dialog = new TrackedAlertDialogBuilder(owner.activity)
         .setTitle(StringIds.token_invalid)
         .setMessage(StringIds.token_invalid_message)
         .setNegativeButton(StringIds.ok,
               new RetryTokenClickListener(this)).create();
         dialog.show();
      }
      else {
         // response is non-null here, because a null reply takes the invalid-token branch.
         Date tokenExpired = (Date) response.get("tokenExpired");
         if (tokenExpired != null) {
            owner.dismissProgress();
            AlertDialog dialog = new TrackedAlertDialogBuilder(owner.activity)
            .setTitle(StringIds.token_expired)
            .setMessage(owner.activity.getString(
                  StringIds.token_expired_message, 
                  DateFormat.getDateTimeInstance().format(tokenExpired)))                  
            .setNegativeButton(StringIds.ok, null).create();
            dialog.show();
            return;
         }
         Object tokenNotAvailableStr = response.get("tokenNotAvailable");
         boolean tokenNotAvailable = (
               tokenNotAvailableStr != null) && tokenNotAvailableStr.equals("yes");
         if (tokenNotAvailable) {
            owner.dismissProgress();
            AlertDialog dialog = new TrackedAlertDialogBuilder(owner.activity)
            .setTitle(StringIds.token_not_available)
            .setMessage(StringIds.token_not_available_message)
            .setNegativeButton(StringIds.ok, null).create();
            dialog.show();
         }
         else {
            String errorTitle = (String) response.get("errorTitle");
            String errorMessage = (String) response.get("errorMessage");
            // Either field alone is enough to show the error dialog, and the other field is then
            // passed as null.
            if (errorTitle != null || errorMessage != null) {
               owner.dismissProgress();
               AlertDialog errorDialog = new TrackedAlertDialogBuilder(owner.activity)                                       
                     .setTitle(errorTitle)
                     .setMessage(errorMessage)
                     .setNegativeButton(StringIds.ok, null).create();
               errorDialog.show();
            }
            else {
               // A copy of the whole reply is kept on the dialog; TokenBundleCallback later uses
               // it to fill gaps in the bundle reply.
               owner.bundleInfo = new HashMap(response);
               String [] bundles = (String []) response.get("bundles");
               if (bundles != null && bundles.length > 0) {
                  // Only the first bundle is fetched, and the progress dialog stays open until
                  // TokenBundleCallback receives its reply.
                  StoreApi2.getBundleInfo(bundles[0], new TokenBundleCallback(owner));
               }
               else {
                  // With no bundles, the book reply itself goes to the code-bundle screen together
                  // with the code form that was accepted.
                  owner.dismissProgress();
                  Intent intent = new Intent(owner.activity, RalralioCodeBundleViewActivity.class);
                  BundleInfoFragment.putBundleInfo(intent, response, 1);
                  intent.putExtra("nubookcode", owner.submittedToken);
                  owner.activity.startActivity(intent);
               }
            }
         }
      }
   }
}
