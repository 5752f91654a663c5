package com.ralralio.common.utility;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;

/**
 * GridView that supports adding header views.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class HeaderGridView extends GridView {

	/** list of header views */
	public ArrayList headerViews;

	/**
	 * Constructor
	 */
	public HeaderGridView(Context context) {
		super(context);
	
		// Clipping is turned off through super because this class's own setClipChildren ignores
		// every call.
		headerViews = new ArrayList();
	
		// We don't need children to clip.
		super.setClipChildren(false);
	}
	
	/**
	 * Constructor
	 */
	public HeaderGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	
		headerViews = new ArrayList();
	
		// We don't need children to clip.
		super.setClipChildren(false);
	}
	
	/**
	 * Constructor
	 */
	public HeaderGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	
		headerViews = new ArrayList();
		
		// We don't need children to clip.
		super.setClipChildren(false);
	}

	/**
	 * Returns the number of header views.
	 */
	public int getHeaderViewCount() {
		return (headerViews.size());
	}	

	/* (non-Javadoc)
	 * @see android.widget.GridView#onMeasure(int, int)
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		ListAdapter adapter = getAdapter();
		// The column count can change with each measure, so it is passed to the wrapping adapter
		// after the grid has measured.
		if ((adapter != null) && (adapter instanceof HeaderGridAdapter)) {
			((HeaderGridAdapter)adapter).setNumColumns(getNumColumns());
		}
	}

	/* (non-Javadoc)
	 * @see android.widget.AbsListView#setClipChildren(boolean)
	 */
	@Override
	public void setClipChildren(boolean clipChildren) {
		// We don't need children to clip.
	}

	/* (non-Javadoc)
	 * @see android.widget.AdapterView#setAdapter(android.widget.Adapter)
	 */
	@Override
	public void setAdapter(ListAdapter adapter) {
	
		// Headers take effect only when an adapter is set; with no headers the adapter is passed
		// through unwrapped.
		if (headerViews.size() > 0) {
			HeaderGridAdapter adapterWrapper = new HeaderGridAdapter(headerViews, adapter);

			int numColumns = getNumColumns();
			// A count of one or less is not passed on here; onMeasure updates the wrapper once the
			// grid has measured.
			if (numColumns > 1) {
				adapterWrapper.setNumColumns(numColumns);
			}

			super.setAdapter(adapterWrapper);
		}
		else {
			super.setAdapter(adapter);
		}
	}
	
}
