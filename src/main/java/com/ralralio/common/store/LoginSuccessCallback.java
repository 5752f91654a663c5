/*
 * Closes the account form's edit mode once the re-login started by LoginCallback succeeds; no
 * error handling is added here.
 */
package com.ralralio.common.store;

import com.ralralio.common.store.api.RemoteCallback;

final class LoginSuccessCallback extends RemoteCallback
{
    final LoginCallback parent;
    
    LoginSuccessCallback(final LoginCallback parent) {
        this.parent = parent;
    }
    
    @Override
    public final void onResult(final Object o) {
        this.parent.fragment.exitEditMode();
    }
}
