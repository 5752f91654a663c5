/*
 * Loads the about page URL from a string resource into the inherited web view once; an empty URL
 * is skipped so a later call can try again.
 */
package com.ralralio.common.store;

import com.ralralio.common.StringIds;

public class AboutFragment extends StoreFragment3
{	

	@Override
	protected final void loadStoreUrl() 
	{
		if(!loaded)
		{
			android.support.v4.app.FragmentActivity activity = getActivity();
			String path = activity.getResources().getString(StringIds.about_url);
			
			if(!path.isEmpty())
			{
				webView.loadUrl(path);
				loaded = true;
			}		
		}
	}
}
