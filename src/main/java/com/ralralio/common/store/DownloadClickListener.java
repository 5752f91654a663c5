/*
 * Handles a click on the download button. It resolves the bundle id and does nothing while the
 * host reports a download in progress. It then starts the download at once, or first runs a login
 * dialog whose callback starts it. startDownload hands the map to LibraryService, disables the
 * clicked view and lets the fragment update its UI.
 */
package com.ralralio.common.store;

import android.view.View;

import com.ralralio.common.library.LibraryService;
import com.ralralio.common.store.api.StoreApi2;

import java.util.Map;

final class DownloadClickListener implements View.OnClickListener
{
	final BundleInfoFragment fragment;
	
	Map bundleInfo;
	
	public DownloadClickListener(BundleInfoFragment fragment, Map bundleInfo)
	{
		this.fragment = fragment;
		
		this.bundleInfo = bundleInfo;
	}
	
	
	final void startDownload(String bundleId, View view)
	{
		String title = (String)bundleInfo.get("title");
    	LibraryService.startDownloadAndInstall(bundleInfo);
            	    
        view.setEnabled(false);
        
        fragment.queueDownload(bundleId, title);
	}

	
	@Override
	public final void onClick(final View view)
	{
		String bundleId = (String)bundleInfo.get("bundleid");
		
		// If neither "bundleid" nor "bundles" gives an id, the click does nothing; "bookid" is not
		// consulted here.
		if(bundleId == null)
		{
	    	String[] bundles = (String[])bundleInfo.get("bundles");
	        
	    	if(bundles != null && bundles.length > 0)
	    		bundleId = bundles[0];
		}			
		
		if(bundleId != null)
		{
    			// Refuse to start the download while another download is in progress.
			if(fragment.listener == null || !fragment.listener.isDownloading())
			{
  	    			// Users who are not logged in have to log in first.
				if(!StoreApi2.isLoggedIn())
  				{					
					LoginDialogHelper dh = new LoginDialogHelper(fragment.getActivity());						
			
					dh.listener = new LoginResultCallback(this, bundleId, view);
					dh.login();
  	    		}
  	    		else
					startDownload(bundleId, view);
			}
		}				
	}
}
