/*
 * Handles the server reply for redeeming a code on the code-bundle screen. An expiry date, a
 * non-success status or a success with no resource id each end in an alert and leave the activity
 * open. Otherwise the reply is merged into the request parameters and a resourceid is filled in.
 * The download and install then starts and the activity finishes with RESULT_OK.
 */
package com.ralralio.common.store;

import android.app.Activity;
import android.app.AlertDialog;

import com.ralralio.common.StringIds;
import com.ralralio.common.library.LibraryService;
import com.ralralio.common.store.api.RemoteCallback;
import com.ralralio.common.utility.TrackedAlertDialogBuilder;

import java.text.DateFormat;
import java.util.Date;
import java.util.Map;

final class TokenResultCallback extends RemoteCallback {
   final RalralioCodeBundleViewActivity activity;
   final Map params;
   
   TokenResultCallback(RalralioCodeBundleViewActivity aActivity, Map aParams) {
      activity = aActivity;
      params = aParams;
   }
   
   @Override
   public void onResult(Object result) {
      Map response = (Map) result;
      boolean proceed = false;
      Date tokenExpired = (Date) response.get("tokenExpired");
      if (tokenExpired != null) {
         AlertDialog dialog = new TrackedAlertDialogBuilder(activity)
            .setTitle(StringIds.token_expired)
            .setMessage(activity.getString(StringIds.token_expired_message, 
                  DateFormat.getDateTimeInstance().format(tokenExpired)))                  
            .setNegativeButton(StringIds.ok, null).create();
         dialog.show();
      }
      else {
         String status = (String) response.get("status");
         // A missing status also falls into the error dialog below, which uses the status itself
         // as its message.
         if (status != null && status.equals("success")) {
            String bundle_id = (String) response.get("resourceid");
            String [] bundle_ids = (String []) response.get("resids");
            // Either a single resourceid or a non-empty resids array is enough; e.g. a null
            // resourceid with resids of length 2 proceeds and uses the first entry.
            if (bundle_id != null || (bundle_ids != null && bundle_ids.length > 0)) {
               proceed = true;
            }
            else {
               AlertDialog dialog = new TrackedAlertDialogBuilder(activity)
                  .setTitle(StringIds.token_not_available)
                  .setMessage(StringIds.token_not_available_message)
                  .setNegativeButton(StringIds.ok, null).create();
               dialog.show();
            }
         }
         else {
            AlertDialog dialog = new TrackedAlertDialogBuilder(activity)
               .setTitle(StringIds.error).setMessage(status)
               .setNegativeButton(StringIds.ok, null).create();
            dialog.show();
         }
      }
      // Reply values overwrite request parameters with the same name before the download starts.
      if (proceed) {
         // proceed with the download
         params.putAll(response);
         String bundle_id = (String) response.get("resourceid");
         // When only resids was given, its first element is stored as resourceid in the parameters
         // passed to the download.
         if (bundle_id == null) {
            String [] bundle_ids = (String []) response.get("resids");
            bundle_id = bundle_ids[0];
            params.put("resourceid", bundle_id);
         }
         LibraryService.startDownloadAndInstall(params);
         // Finishing with RESULT_OK reports success to an activity that started this one for a
         // result.
         activity.setResult(Activity.RESULT_OK);
         activity.finish();
      }
   }
}
