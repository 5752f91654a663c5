/*
 * Resumes a download that was waiting for a login: on success it calls the click listener's
 * startDownload with the saved id and view. Failure and account creation do nothing, so the user
 * must click again.
 */
package com.ralralio.common.store;

import android.view.View;

final class LoginResultCallback implements StoreDialogListener
{
	final DownloadClickListener parent;
	
	final String bundleId;
	final View   view;
	
	
	LoginResultCallback(DownloadClickListener parent, String bundleId, View view)
	{
		this.parent = parent;
		
		this.bundleId = bundleId;
		this.view = view;
	}
	
	
		// Start the download after we logged in successfully
	@Override
	public final void onLoginSuccess()
	{
		parent.startDownload(bundleId, view);
	}
		
	@Override
	public final void onLoginFailure()
	{
	}
	
	@Override
    public final void onCreateAccount()
    {    			
    }	
}
