package com.ralralio.common.store;

import android.app.Activity;
import android.widget.Toast;

import com.ralralio.common.StringIds;
import com.ralralio.common.store.api.RemoteCallback;

final class CreateAccountLoginCallback extends RemoteCallback {

    final CreateAccountCallback parent;

    CreateAccountLoginCallback(CreateAccountCallback parent) {
        this.parent = parent;
    }

    @Override
    public final void onResult(Object result) {
        // result is the Boolean outcome of the login.
        if (((Boolean) result).booleanValue()) {
            this.parent.activity.setResult(Activity.RESULT_OK);
            this.parent.activity.finish();
            return;
        }
        // The account exists but login failed. The activity stays open and shows a long toast.
        Toast.makeText(this.parent.activity, StringIds.account_created_login_failed, Toast.LENGTH_LONG).show();
    }
}
