/*
 * Asks the user for a redemption code and starts validating it. show builds a fresh prompt each
 * time, and onShow refills the field with the previous entry so a retry starts from it. The
 * positive button records the text, opens a progress dialog and calls
 * getBookDetailedInfoFromTokenCode with a TokenValidateCallback. That callback and its follow-ups
 * close the progress through dismissProgress. submittedToken can later differ from token when the
 * validator retries a regrouped form.
 */
package com.ralralio.common.store;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;

import com.ralralio.common.Ralralio;
import com.ralralio.common.StringIds;
import com.ralralio.common.store.api.StoreApi2;
import com.ralralio.common.utility.TrackedAlertDialogBuilder;

import java.util.Map;

public final class TokenEntryDialog implements DialogInterface.OnClickListener, 
   DialogInterface.OnShowListener {
   EditText tokenInput;
   Activity activity;
   String token;
   String submittedToken;
   Map bundleInfo;
   ProgressDialog progressDialog;
   
   /**
    * The field is cleared after dismissing, so repeated calls after the first do nothing.
    */
   final void dismissProgress() {
      if (progressDialog != null) {
         progressDialog.dismiss();
         progressDialog = null;
      }
   }

   public void show(Activity parent) {
      activity = parent;
      tokenInput = new EditText(activity);
      // The visible-password variation shows the code as plain text while it is typed.
      tokenInput.setInputType(InputType.TYPE_CLASS_TEXT |
            InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
      AlertDialog dialog = new TrackedAlertDialogBuilder(activity)
         .setMessage(StringIds.token_prompt)
         .setView(tokenInput)
         .setPositiveButton(StringIds.validate, this)
         .setNegativeButton(StringIds.cancel, this).create();
      dialog.setOnShowListener(this);
      dialog.show();
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
      if (which == DialogInterface.BUTTON_POSITIVE) {
         token = tokenInput.getText().toString();
         // When handleSecretCommand accepts the text, no validation request is sent and no
         // progress dialog appears.
         if (Ralralio.getInstance().handleSecretCommand(activity, token)) {
            return;
         }
         // Indeterminate and not cancelable, so it stays on screen until a callback calls
         // dismissProgress.
         progressDialog = ProgressDialog.show(               
               activity, "", activity.getString(StringIds.token_validating), true, false);
         TrackedAlertDialogBuilder.register(activity, progressDialog);
         submittedToken = token;
         StoreApi2.getBookDetailedInfoFromTokenCode(submittedToken, new TokenValidateCallback(this));
      }
   }

   @Override
   public void onShow(DialogInterface dialog) {
      if (token != null) {
         tokenInput.append(token);
      }
   }
}
