package com.ralralio.common.store;

import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

final class CategoryPageListener implements ViewPager.OnPageChangeListener {
	final StoreFragment fragment;
	
	CategoryPageListener(StoreFragment fragment) { this.fragment = fragment; }
	
	/**
	 * Selecting another section calls supportInvalidateOptionsMenu() on the activity, as onItem does for the current page.
	 */
	@Override public final void onPageSelected(int position) {
		((AppCompatActivity) fragment.getActivity()).supportInvalidateOptionsMenu();
	}
	
	@Override public final void onPageScrolled(int p, float off, int offPixels) { }
	@Override public final void onPageScrollStateChanged(int state) { }
}
