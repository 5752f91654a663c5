/*
 * Lists the user's purchases and shows the details of the selected one. The details go either into
 * a side pane, when the activity's detail switcher is visible, or into a separately started
 * activity. On first creation the list is fetched from StoreApi2 through PurchaseListLoadCallback;
 * afterwards it travels in the saved state, together with the checked row and the cache state.
 * Subscriptions open a BundleListFragment or MagazineIssueActivity, and other purchases open a
 * BundleInfoFragment or BundleInfoViewActivity. In the side pane, this list is the
 * BundleInfoFragment's download listener and never refuses a download.
 */
package com.ralralio.common.store;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ViewSwitcher;

import com.ralralio.common.ColorResources;
import com.ralralio.common.DrawableIds;
import com.ralralio.common.Ralralio;
import com.ralralio.common.ViewIds;
import com.ralralio.common.store.api.StoreApi2;
import com.ralralio.common.utility.BaseActivity;
import com.ralralio.common.utility.ColorPairDrawable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PurchaseHistoryList extends android.support.v4.app.ListFragment implements DownloadStateListener
{
	/**
	 * Saved and restored together with the fragment's instance state.
	 */
	BookInfoCache stateHelper = new BookInfoCache();
	/**
	 * Holds PurchaseInfo items. Null means not loaded yet; it is set to an empty list before the
	 * request is sent, so a later onActivityCreated does not send the request again.
	 */
	ArrayList		purchases;
	/**
	 * True only when the detail switcher exists and is visible; decided in onActivityCreated.
	 */
	boolean			dualPane;
	/**
	 * Both fields are set only in dual-pane mode and stay null otherwise.
	 */
	Drawable		highlightDrawable;
	int[]			textColors;

	
	/**
	 * Hides the container inside the detail switcher before a new detail replaces the pane;
	 * missing views are ignored.
	 */
	private void hideDetailContainer()
	{
		View switcher = getActivity().findViewById(ViewIds.detail_switch_middle);
		
		if(switcher != null)
		{
			View container = switcher.findViewById(ViewIds.container);
			
			if(container != null)
				container.setVisibility(View.GONE);
		}
	}	
	
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {        
		// The base ListFragment builds the view, and the list is looked up by the platform list
		// id.
		View root = super.onCreateView(inflater, container, savedInstanceState);
		ListView lv = (android.widget.ListView)root.findViewById(android.R.id.list);
		
		if(lv != null)
		{
			lv.setDividerHeight(1);
			lv.setCacheColorHint(Color.TRANSPARENT);
			lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		}
		
		// Restores the checked row only for a position inside the restored list; for example, a
		// saved 5 with four purchases is ignored.
		if(savedInstanceState != null && purchases != null)
		{
			int checked = savedInstanceState.getInt("PurchaseCurrentChoice", 0);
			if (checked >= 0 && checked < purchases.size()) 
				lv.setItemChecked(checked, true);
		}	
		
		return root;
    }        
    
    
    @Override
	public final void onListItemClick(ListView l, View v, int position, long id)
    {
        l.setItemChecked(position, true);
        // The adapter gives the checked row its look, so the shown rows are bound again.
        ((BaseAdapter)getListAdapter()).notifyDataSetChanged();
        showSelectedDetail();
    }
    
    
    @Override
    public final void onDownloadStarted(String bundleId)
    {
    	// We have nothing to update.
    }
    
    
    @Override
    public final boolean isDownloading()
    {
    	// Always false, so DownloadClickListener never refuses a download started from this list's
    	// detail pane.
    	return false;
    }
    
    
    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        if(savedInstanceState != null)
        {      	
        	// Runs before onActivityCreated, so a restored list prevents the history from being
        	// requested again.
        	stateHelper.restoreState(savedInstanceState);
        	
        	purchases = (ArrayList)savedInstanceState.getSerializable("PurchaseInfos");
        }
    }         


    @Override
    public final void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        
		android.support.v4.app.FragmentActivity activity = this.getActivity();  
        final ListView lv = getListView();        
        
        View detailSwitcher = activity.findViewById(ViewIds.detail_switch_middle); 
        // Whether the layout is dual-pane depends on the activity: the detail switcher must exist
        // and be visible.
        dualPane = detailSwitcher != null && detailSwitcher.getVisibility() == View.VISIBLE;        
        
        // Create a custom list adapter and pass it to the super to render the 
        // list items.
        PurchaseHistoryAdapter adapter = new PurchaseHistoryAdapter(this, activity);
        setListAdapter(adapter);
        
        if(dualPane)
        {
            // In dual-pane mode the first row starts checked; a saved choice restored below
            // replaces it.
            lv.setItemChecked(0, true);
        	lv.setBackgroundResource(DrawableIds.bg_list_shadow_low);
        	highlightDrawable = new ColorPairDrawable(activity.getResources().getColor(ColorResources.list_active_item), activity.getResources().getColor(ColorResources.background_medium));  
        			
        			
        	// textColors follows this order, and black is used for any attribute the theme does
        	// not resolve.
        	int texts[] = new int[] { android.R.attr.textColorPrimary, android.R.attr.textColorPrimaryInverse, android.R.attr.textColorSecondary, android.R.attr.textColorSecondaryInverse };
        			
            TypedArray styledAttributes = activity.obtainStyledAttributes(texts);
            
            textColors = new int[4];
            
            for(int i = 0; i < 4; i++)
            	textColors[i] = styledAttributes.getColor(i, Color.BLACK);
            
            // The TypedArray must be recycled once its values have been read.
            styledAttributes.recycle();
        }
        
		if(savedInstanceState != null && purchases != null)
		{
			int checked = savedInstanceState.getInt("PurchaseCurrentChoice", 0);
			if (checked >= 0 && checked < purchases.size()) 
				lv.setItemChecked(checked, true);
		}	        
			
		// Load the purchase history unless it was restored from the saved state.
		if(purchases == null)
		{
			purchases = new ArrayList();
			// The callback fills the list later. Until then the list is empty, so
			// showSelectedDetail finds no valid index and does nothing.
			StoreApi2.getPurchaseHistory(new PurchaseListLoadCallback(this)); 
		}
		else if(dualPane)
			showSelectedDetail();
    }

    
    @Override
    public final void onSaveInstanceState(Bundle outState) 
    {
        super.onSaveInstanceState(outState);

        // Saved even when the list is not yet loaded, so the cache state survives either way.
        stateHelper.saveState(outState);
        
		// Only save the list once it has been loaded.
		if(purchases != null && !purchases.isEmpty())
			outState.putSerializable("PurchaseInfos", purchases);
		
		// Read back in onCreateView and onActivityCreated. When no row is checked no key is
		// written, and 0 is used on restore.
		int checked = getListView().getCheckedItemPosition();
		if (checked != ListView.INVALID_POSITION) 
			outState.putInt("PurchaseCurrentChoice", checked);
				
    }        
    

    /** Show the detailed view for the selected index */
    final void showSelectedDetail()
    {		      
        if(purchases != null)
        {
	    	// Reads the list's checked row, so callers must check a row first; INVALID_POSITION is
	    	// negative and is rejected together with positions past the end.
	    	final int index = getListView().getCheckedItemPosition();
			
			if (index >= 0 && index < purchases.size()) 
			{
				PurchaseInfo pi = (PurchaseInfo)purchases.get(index);
			
				// Purchases without book info are ignored, and the detail switcher is left
				// unchanged for them.
				if(pi.m_bookInfo != null)
				{
					// Subscriptions pass the purchase id, a copy of the book info and the bundle
					// ids, as a fragment's arguments or as intent extras.
					if(pi.m_subscription)
					{
						if(dualPane)
						{
								// Check what is currently being shown
							BundleListFragment details = null;
						
							Fragment da = getFragmentManager().findFragmentById(ViewIds.detail_view_middle);
						
							if(da != null && da instanceof BundleListFragment)		
								details = (BundleListFragment)da;
						
								// Make new fragment to show this selection.
							if(details == null || !pi.m_purchaseId.equals(details.purchaseId)) 
							{
								// Reached only when the pane does not already show this purchase
								// id, so clicking the shown subscription again adds no back stack
								// entry.
								hideDetailContainer();
									
								// For rows the adapter reports as disabled, the container is
								// hidden but nothing is opened.
								if(getListAdapter().isEnabled(index))
								{
									// Copied into a HashMap so the arguments hold a serializable
									// map separate from the one in the purchase.
									HashMap bookInfo = new HashMap(pi.m_bookInfo);
										
										// This mix of keys is confuse as heck. We should come up with something consistent.
									String purchaseId = pi.m_purchaseId;
									
									String[] bundles = pi.m_bundles;
									
									BundleListFragment pc = new BundleListFragment();
									Bundle args = new Bundle();
									args.putString("purchaseid", purchaseId);
									args.putSerializable("bookinfo", bookInfo);
									args.putStringArray("bundles", bundles);
									pc.setArguments(args);

										// Execute a transaction, replacing any existing fragment
										// with this one inside the frame.
									android.support.v4.app.FragmentTransaction ft = getFragmentManager().beginTransaction();
									ft.replace(ViewIds.detail_view_middle, pc);
									// Every replacement goes on the back stack, so Back returns to
									// the previous detail.
									ft.addToBackStack(null);
									ft.commit();
								}
							}
						}
						else
						{
							Intent viewBundleIntent = new Intent(Ralralio.getInstance(), MagazineIssueActivity.class);
								
							HashMap bookInfo = new HashMap(pi.m_bookInfo);
								
							String purchaseId = pi.m_purchaseId;
							String[] bundles  = pi.m_bundles;
		
							viewBundleIntent.putExtra("purchaseid", purchaseId);
							viewBundleIntent.putExtra("bookinfo", bookInfo);
							viewBundleIntent.putExtra("bundles", bundles);
								
							BaseActivity.startActivityAnimated(getActivity(), viewBundleIntent);		
						}
					}
					else
					{										
						Map bookInfo = pi.m_bookInfo;

						if(bookInfo != null)
						{
        					// Tries "bundleid" and then "bookid"; BundleInfoFragment.getBundleId
        					// also checks "bundles" in between, which matters in the comparison
        					// below.
        					String bundleId = (String)bookInfo.get("bundleid");
					    	
        					if(bundleId == null)
        						bundleId = (String)bookInfo.get("bookid");

        						// Make a copy we can modify
        					if(!pi.m_subscription && pi.m_expiration != null)
        					{
        						// For purchases with an expiration, the date goes into a copy, so
        						// the stored book info is unchanged; BundleInfoFragment reads it
        						// to show that the rental ended.
        						bookInfo = new HashMap(bookInfo);
	    						
        						bookInfo.put("expiration", pi.m_expiration);
        					}
        						
        					if(dualPane)
        					{ 	
        							// Check what is currently being shown
        						BundleInfoFragment details = null;
				
        						// A null id always replaces the pane, because it cannot be
        						// compared with the shown one.
        						Fragment da = getFragmentManager().findFragmentById(ViewIds.detail_view_middle);
				
        						if(da != null && da instanceof BundleInfoFragment)		
        							details = (BundleInfoFragment)da;
				
        							// Make new fragment to show this selection, or skip the switch when
        							// the selected one was already shown. 
        						if(details == null || bundleId == null || !bundleId.equals(details.getBundleId())) 
        						{
        							hideDetailContainer();

        							if(getListAdapter().isEnabled(index))
        							{
        								details = BundleInfoFragment.newInstance(bookInfo);
        								
        								// Set directly on the instance and not in the arguments,
        								// so a fragment recreated by the framework has no
        								// listener.
        								details.listener = this;
        								
        									// Execute a transaction, replacing any existing fragment
        									// with this one inside the frame.
        								android.support.v4.app.FragmentTransaction ft = getFragmentManager().beginTransaction();
        								ft.replace(ViewIds.detail_view_middle, details);
        								ft.addToBackStack(null);
        								ft.commit();
        							}
        						}
        					}
        					else
        					{
	    					Intent viewBundleIntent = new Intent(Ralralio.getInstance(), BundleInfoViewActivity.class);
	    				
	    					// The value 3 has bit 0 set, which is the bit BundleInfoFragment reads
	    					// to set the activity title.
	    					BundleInfoFragment.putBundleInfo(viewBundleIntent, bookInfo, 3);
	    				
	    					BaseActivity.startActivityAnimated(getActivity(), viewBundleIntent);
        					}
						}
					}

					// Make the detail view visible
					ViewSwitcher detailSwitcher = (ViewSwitcher)getActivity().findViewById(ViewIds.detail_switch_middle);

					// Runs for every purchase with book info, in both modes, after the detail has
					// been started.
					detailSwitcher.setDisplayedChild(1);
				}    
			}		
        }       
    }    
}
