/*
 * Receives the library's answer for a bundle looked up by BundleInfoFragment. An installed book
 * turns the download button into an open button for its file, and otherwise a download button is
 * offered when the map has "resourceid". Nothing changes once the fragment's view is gone.
 */
package com.ralralio.common.store;

import android.view.View;

import com.ralralio.common.Ralralio;
import com.ralralio.common.StringIds;
import com.ralralio.common.library.BookItem;
import com.ralralio.common.library.BookListener;

import java.util.Map;

final class DownloadButtonUpdater implements BookListener
{
	final BundleInfoFragment fragment;
	
	final Map bundleInfo;

    DownloadButtonUpdater(BundleInfoFragment fragment, Map bundleInfo)
    {
        this.fragment = fragment;
        
        this.bundleInfo = bundleInfo;
    }
    
    
	@Override
    public final void onBookLoaded(BookItem bookItem)
    {
  			// Let's first make sure we can still access the download button. It can
			// already be null when the loading of the book completes.
    	if(fragment.hasDownloadButton())
    	{
    		// A null book means the bundle is not installed; if the map also lacks "resourceid",
    		// the button is left as it was.
    		if(bookItem != null)
    		{
				fragment.downloadButton.setText(Ralralio.getInstance().getString(StringIds.open));
				fragment.downloadButton.setVisibility(View.VISIBLE);
				fragment.downloadButton.setOnClickListener(new OpenFileClickListener(fragment, bookItem.location));
            }                
            else if(bundleInfo.containsKey("resourceid"))
            {
				fragment.downloadButton.setVisibility(View.VISIBLE);
				fragment.downloadButton.setOnClickListener(new DownloadClickListener(fragment, bundleInfo));
    		}
    	}
	}
}
