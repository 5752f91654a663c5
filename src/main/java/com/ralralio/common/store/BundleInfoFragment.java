/*
 * Shows a store bundle's details from a map passed in the arguments under "bundleinfo".
 * onCreateView formats the text fields into one styled text, then sets up a price label, a
 * download or open button and a subscribe button. The button work is handed to listener objects
 * that call back into queueDownload and hasDownloadButton. onDestroyView clears the button fields,
 * so those objects and the asynchronous cover and book loaders can tell that the view is gone. An
 * optional DownloadStateListener set by the host is told when a download starts, and it can refuse
 * new ones.
 */
package com.ralralio.common.store;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralralio.common.DimensionResources;
import com.ralralio.common.LayoutIds;
import com.ralralio.common.Ralralio;
import com.ralralio.common.StringIds;
import com.ralralio.common.ViewIds;
import com.ralralio.common.library.DataProvider;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

/** A fragment displaying detailed information on a bundle.    
  */
public final class BundleInfoFragment extends Fragment
{
	/**
	 * Set by the host after newInstance and may stay null; then no download is refused and no
	 * start is reported.
	 */
	DownloadStateListener	listener;

		/** Download or open button.
		  */
	TextView downloadButton;
	
		/** Subscribe button.
		  */
	TextView subscribeButton;

	
	/**
	 * Arguments hold the map under "bundleinfo" and flags 0, so the activity title is left alone;
	 * the map must be Serializable or the cast throws.
	 */
	public static BundleInfoFragment newInstance(Map bundleInfo)
	{
		BundleInfoFragment f = new BundleInfoFragment();

        Bundle args = new Bundle();
        
        args.putSerializable("bundleinfo", (Serializable)bundleInfo);
        args.putInt("flags", 0);
        
        f.setArguments(args);

        return f;
    }	
	
	/**
	 * Uses the same keys as the arguments of newInstance; bit 0 of flags is the bit onCreateView
	 * reads to set the activity title.
	 */
	public static void putBundleInfo(Intent intent, Map bundle, int flags)
	{
		intent.putExtra("bundleinfo", (Serializable)bundle);
		intent.putExtra("flags", flags);
	}
	
	/**
	 * Keeps the options whose free flag is set, in their original order; an empty input gives an
	 * empty array.
	 */
	private static PriceInfo[] filterEnabled(PriceInfo[] pi)
	{
		ArrayList<PriceInfo> filtered = new ArrayList<PriceInfo>();
		
		for(PriceInfo c : pi)
		{
			if(c.free)
				filtered.add(c);
		}
		
		return filtered.toArray(new PriceInfo[filtered.size()]);
	}
	
	/**
	 * Null when the map has no "expiration" entry; any value stored there must be a Date.
	 */
	private Date getExpiration()
	{
		return (Date)getBundleInfo().get("expiration");
	}
    
    
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated without attaching, because the framework adds the returned root to the
        // container itself.
        View root = inflater.inflate(LayoutIds.bundle_info_view, container, false);

        downloadButton 	 = (TextView)root.findViewById(ViewIds.button_download);
        subscribeButton  = (TextView)root.findViewById(ViewIds.button_subscribe);
                    
        // Access to information on this bundle in the bundle list.
        Map bundleInfo = getBundleInfo();
        
        	// Set the title here when bit 0 of the flags asks for it.
        Bundle args = getArguments();
        // Missing arguments or a missing flags entry leave the title unchanged; for example, flags
        // 3 gives 3 & 1 = 1, so the title is set.
        boolean showTitle = false;
        
        if(args != null)
        {
        	int flags = args.getInt("flags", 0);
        	
            showTitle = (flags & 1) != 0;
        }
        	
        if(showTitle)
        {
            // A map without a title leaves the activity title as it was, even when the flag asks
            // for it.
            String title = (String)bundleInfo.get("title");
            if(title != null)
           	 	getActivity().setTitle(title);
        }
       
        TextView infoview = (TextView)root.findViewById(ViewIds.info_view);
        
            // Format bundle information in a readable way. 
        SpannableStringBuilder sb = new SpannableStringBuilder();

        String infoline, info;

            // Title.
        infoline = (String)bundleInfo.get("title");
            
        // With a single element, isNoneEmpty is false for null or "", so a missing title adds
        // nothing. The spans cover only the text between w and the new length, and because they
        // are exclusive at both ends they do not grow over the newline appended after.
        if(org.apache.commons.lang3.StringUtils.isNoneEmpty(new CharSequence[] { infoline }))
        {
            info = infoline;

            int w = sb.length();                
                
            sb.append(info);                
            sb.setSpan(new RelativeSizeSpan(1.6F), w, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.setSpan(new StyleSpan(Typeface.BOLD), w, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            sb.append('\n');
        }
            
            // Subtitle
        infoline = (String)bundleInfo.get("subtitle");
            
        if(org.apache.commons.lang3.StringUtils.isNoneEmpty(new CharSequence[] { infoline }))
        {
            info = infoline;

            int w = sb.length();                
                
            sb.append(info);                
            sb.setSpan(new RelativeSizeSpan(1.3F), w, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.setSpan(new StyleSpan(Typeface.ITALIC), w, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            sb.append('\n');
        }
            
        // This blank line is always added, so the heading lines are separated from the details
        // even when both title and subtitle are missing.
        sb.append('\n');
            
            // Author
        infoline = (String)bundleInfo.get("author");
            
        if(org.apache.commons.lang3.StringUtils.isNoneEmpty(new CharSequence[] { infoline }))
        {
            info = infoline;

            int w = sb.length();                
                
            sb.append(info);                
            sb.setSpan(new StyleSpan(Typeface.BOLD), w, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                
            sb.append('\n');
        }            

            // Edition
        infoline = (String)bundleInfo.get("edition");
            
        if(org.apache.commons.lang3.StringUtils.isNoneEmpty(new CharSequence[] { infoline }))
            sb.append(infoline).append('\n');

            // Publication date
        infoline = PublicationUtils.getPublishedDate(bundleInfo, true);
            
        if(org.apache.commons.lang3.StringUtils.isNoneEmpty(new CharSequence[] { infoline }))
            sb.append(infoline).append('\n');

            // File Size
        infoline = (String)bundleInfo.get("size");
            
        if(org.apache.commons.lang3.StringUtils.isNoneEmpty(new CharSequence[] { infoline }))
            sb.append(infoline).append('\n');

            // Description and other info, if available. Pubtype semantics are a bit quirky.
        String pubtype = (String)bundleInfo.get("pubtype");
            
        Spanned html = null;
            
        // Only a non-null pubtype other than "Book" uses "description". Books, items without a
        // pubtype and empty descriptions fall back to "extrainfo". Both are parsed as HTML.
        if(pubtype != null && !pubtype.equals("Book"))
        {    
            String description = (String)bundleInfo.get("description");            

            if(org.apache.commons.lang3.StringUtils.isNoneEmpty(new CharSequence[] { description }))
                html = Html.fromHtml(description);
        }
        
        // Also reached when the description of a non-book item was empty.
        if(html == null)
        {
            String extrainfo = (String)bundleInfo.get("extrainfo");            
            
            if(org.apache.commons.lang3.StringUtils.isNoneEmpty(new CharSequence[] { extrainfo }))
                html = Html.fromHtml(extrainfo);
        }
        
        if(html != null)
            sb.append(html);
        
        // Every field goes into a single TextView, so the spans set above are what separate the
        // styles.
        infoview.setText(sb);                              
        
        // Now see if this bundle (or any contained in the list) is already downloaded and thus we should show an open button instead.
        String bundleId = (String)bundleInfo.get("bundleid"); 
        		
        // Without "bundleid", the first entry of "bundles" is used; an empty or missing array
        // leaves the id null.
        if(bundleId == null)
       	{
        	String[] bundles = (String[])bundleInfo.get("bundles");
            
        	if(bundles != null && bundles.length > 0)
        		bundleId = bundles[0];
       	}
    		
        TextView priceLbl = (TextView)root.findViewById(ViewIds.label_price);
        
        // Without an id nothing can be downloaded. The label says the bundle is unavailable, or
        // that the rental ended when the expiration date is already past.
        if(bundleId == null)
        {
        	Date expiration = getExpiration();
        	
        	int resId = StringIds.bundle_not_available;
        	
        	// before(new Date()) compares against the current time, so an expiration equal to now
        	// does not count as ended.
        	if(expiration != null && expiration.before(new Date()))
        		resId = StringIds.rental_ended;
        	
	        priceLbl.setText(resId);    				
			priceLbl.setVisibility(View.VISIBLE);    				
        }
        else
        {
        	Date expiration = getExpiration();
        	
            // When there is no duration, or the duration is "PER", the item is treated as owned.
            // The library is then asked asynchronously whether it is installed, and
            // DownloadButtonUpdater shows an open or a download button.
            String duration = (String)getBundleInfo().get("duration");    			
        
        	// An expired rental takes precedence over any duration, and no button is set up for
        	// it.
        	if(expiration != null && expiration.before(new Date()))
        	{
		        priceLbl.setText(StringIds.rental_ended);    				
        		priceLbl.setVisibility(View.VISIBLE);    				
    		}
            else if(duration != null && duration.length() > 0 && !duration.equals("PER"))
            {
            	// Any other non-empty duration is a rental. "EXP", in any case, shows the end date
            	// from "rentExpiration" in the default date-time format; any other value is shown
            	// as it is in the rent_for text.
            	String text = null;
            	
            	if(duration.compareToIgnoreCase("EXP") == 0)
            	{
            		android.support.v4.app.FragmentActivity activity = getActivity();            	
            		
            		Date rentExpTime = (Date)getBundleInfo().get("rentExpiration");
            		
            		String   rentExpStr = DateFormat.getDateTimeInstance().format(rentExpTime);
            		
            		text = activity.getString(StringIds.rent_until, rentExpStr);
            	}
            	else
            	{            
            		android.support.v4.app.FragmentActivity activity = getActivity();
            		
            		text = activity.getString(StringIds.rent_for, duration);
            	}
            	
            	priceLbl.setText(text);
    			priceLbl.setVisibility(View.VISIBLE);
    			
	    		// Rentals get a download button only when the map has "resourceid". They skip the
	    		// library lookup, so they never get an open button.
	    		if(bundleInfo.containsKey("resourceid"))
    			{
    				downloadButton.setVisibility(View.VISIBLE);
    				// The listener reads the map again on click to resolve the id and the title.
    				downloadButton.setOnClickListener(new DownloadClickListener(this, bundleInfo));
    			}
            }
            else
            	DataProvider.loadBookByBundleId(bundleId, new DownloadButtonUpdater(this, bundleInfo));
        }
    	
            // If this is a periodic publication then include a subscribe option.
        if(PublicationUtils.isPeriodic(bundleInfo))
       	{
	            // Do not show subscribe button for subscriptions we already have or individual issues for which
	            // we already have a subscription.
	        if(!"yes".equals(bundleInfo.get("periodicSubscribed")) && !"yes".equals(bundleInfo.get("periodicBought")) && !"yes".equals(bundleInfo.get("seriesBought")))
	       	{
	                // Keep only the enabled price options.
	            PriceInfo pi[] = filterEnabled(PublicationUtils.getPriceList(bundleInfo));
	        	            
	            // Subscribing is offered only for periodic items that are not already subscribed
	            // or bought, either as an issue or as a series. At least one price option must
	            // pass filterEnabled; otherwise the button is left as the layout defines it.
	            if(pi.length > 0)
	            {
	            	subscribeButton.setVisibility(View.VISIBLE);
	            	subscribeButton.setOnClickListener(new PriceChoiceClickListener(this, bundleInfo, pi));        		
		        }        	
	        }
        }

        ImageView cover = (ImageView)root.findViewById(ViewIds.book_cover);

        Resources res = Ralralio.getInstance().getResources();
        
        ViewGroup.LayoutParams lp = cover.getLayoutParams();
        
        int covers_sha = res.getDimensionPixelOffset(DimensionResources.store_cover_sha_offset); 
        int covers_shb = res.getDimensionPixelOffset(DimensionResources.store_cover_sha_blur);
        
        // The cover is loaded asynchronously at the size given in the layout, with shadow offset
        // and blur taken from dimension resources. CoverImageCallback drops the bitmap if the view
        // was destroyed first.
        CoverLoader.loadShadowedCoverAsync(bundleInfo, lp.width, lp.height, covers_sha, covers_shb, 
                                           new CoverImageCallback(this, cover));        
        
        return root;
    }
        
        
    /**
     * Called by DownloadClickListener after the library has been asked to download. The listener
     * is told first, even when the view is gone. The UI steps run only while the buttons exist:
     * they hide subscribe, disable download and show a toast, with a null title shown as empty.
     */
    final void queueDownload(String bundleId, String title)
    {
    	if(listener != null && bundleId != null)
        	listener.onDownloadStarted(bundleId);	    	
    	
    	if(hasDownloadButton())
	    {
	    	subscribeButton.setVisibility(View.GONE);
	        downloadButton.setEnabled(false);
	        
	        if(title == null)
	        	title = "";
	        
	        Toast toast = Toast.makeText(getActivity(), getString(StringIds.book_download_queued, new Object[] { title }), Toast.LENGTH_SHORT);
	        toast.show();
       	}    		
    }
    
    
    @Override
    public final void onDestroyView()
    {
        super.onDestroyView();
        
            // Remove stale references
        downloadButton = null;
        // Clearing these fields is how queueDownload and the asynchronous callbacks learn, through
        // hasDownloadButton, that the view no longer exists.
        subscribeButton = null;
    }
    
    
    /**
     * Tries "bundleid", then the first entry of "bundles", then "bookid". Unlike onCreateView,
     * this includes "bookid". The purchase list uses it to see whether the selection is already
     * shown. May return null.
     */
    final public String getBundleId()
    { 
        String bundleId = (String)getBundleInfo().get("bundleid");
        
        if(bundleId == null)
        {
        	String[] bundles = (String[])getBundleInfo().get("bundles");
        	
        	if(bundles != null && bundles.length > 0)
        		bundleId = bundles[0];
        }
        
        if(bundleId == null)
            bundleId = (String)getBundleInfo().get("bookid");
        
        return bundleId;
    }
    
    
    final public Map getBundleInfo()
    {
    	Bundle args = getArguments();
		// Null when there are no arguments. The other methods use the result without a check, so
		// the arguments must be set before the view is created.
		return args != null ? (Map)args.getSerializable("bundleinfo") : null;     	
    }
    
    
    /** Test if the download button is available. The reference is cleared when the view
	 *  is destroyed.
	  */
	final boolean hasDownloadButton()
	{
		return downloadButton != null;
	}
}
