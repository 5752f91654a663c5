/*
 * Supplies the store's view pager with a page for each category. Pages are built on request from
 * StoreFragment's categories array and shared banner, and the page count may be capped by
 * StoreFragment.superCategories.
 */
package com.ralralio.common.store;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * Each call to getItem builds a new StoreFragment2 for store.categories[location].
 */
final class StorePagerAdapter extends FragmentPagerAdapter {
	final StoreFragment store;
	
	public StorePagerAdapter(final StoreFragment store, final FragmentManager fragmentManager) {
		super(fragmentManager);
		this.store = store;
	}
	
	@Override
	public final Fragment getItem(final int location) {
		// A new fragment is built on each call, and the shared banner from StoreFragment is set on
		// it.
		final StoreFragment2 frag = new StoreFragment2();
		
		StoreFragment2.showCategory(frag, store.categories[location]);
		frag.setBanner(store.banner);
		
		return frag;
	}
	
	@Override
	public final CharSequence getPageTitle(final int position) {
		return store.categories[position].name;
	}
	
	@Override
	public final int getCount() {
		final int length = store.categories.length;
		
		// A positive superCategories caps the page count; with 3 and 5 categories, only 3 pages
		// are shown, and 0 shows all categories.
		if (StoreFragment.superCategories > 0 && length > StoreFragment.superCategories) {
			return StoreFragment.superCategories;
		}
		
		return length;
	}
}
