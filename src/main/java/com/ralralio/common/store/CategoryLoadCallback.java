/*
 * Receives the result of the StoreApi2.getEnhancedCategories call made by
 * StoreFragment.refreshCategories. It stores the parsed categories on the fragment and rebuilds
 * the pager only when they changed or a reload was forced. Errors show the full error panel when
 * nothing is displayed yet, or a toast over the existing pages.
 */
package com.ralralio.common.store;

import android.view.View;
import android.widget.Toast;

import com.ralralio.common.Ralralio;
import com.ralralio.common.R;
import com.ralralio.common.store.api.RemoteCallback;

import java.util.Arrays;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;

/** Handles main category list page loading status. */
final class CategoryLoadCallback extends RemoteCallback {
	final StoreFragment storeFragment;
	final boolean forceReload;
	final boolean showResults;
	
	CategoryLoadCallback(StoreFragment storeFragment, boolean forceReload, boolean showResults) {
		this.storeFragment = storeFragment;
		this.forceReload = forceReload; this.showResults = showResults;
	}

	@Override
	public final void onError(int code, String message) {
		if (!storeFragment.isViewReady()) return;
		storeFragment.progressBar.setVisibility(View.GONE);
		// Codes of zero or below get a generic message chosen by the current connectivity instead
		// of the given text.
		if (code <= 0) message = Ralralio.getInstance().isNetworkAvailable() ?
				Ralralio.getInstance().getString(R.string.unknown_network_error)
				: Ralralio.getInstance().getString(R.string.error_no_internet);
		if (storeFragment.categories.length == 0) {
			storeFragment.errorText.setText(message);
			storeFragment.errorGroup.setVisibility(View.VISIBLE);
		} else Toast.makeText(storeFragment.getActivity(), message, Toast.LENGTH_SHORT).show();
	}

	@Override
	public final void onResult(Object object) {
		Map<String, String>[] maps = (Map<String, String>[]) object;
		if (storeFragment.isViewReady()) {
			storeFragment.progressBar.setVisibility(View.GONE);
			storeFragment.errorGroup.setVisibility(View.GONE);
		}
		if (maps != null) {
			StoreCategoryInfo[] categories;
			// With no super-categories, all parsed categories go under one root page with id 0, so
			// a single page shows the whole catalog; otherwise each top-level category becomes its
			// own page.
			if (StoreFragment.superCategories <= 0) {
				Object dummy[] = new StoreCategoryInfo[] { new StoreCategoryInfo(
						0,
						Ralralio.getInstance().getString(R.string.entire_catalog),
						StoreCategoryInfo.parseCategories(maps)
				)};
				categories = (StoreCategoryInfo[]) ArrayUtils.clone(dummy);
			} else {
				categories = StoreCategoryInfo.parseCategories(maps);
			}
			
			// Arrays.equals compares elements with equals, so an unchanged list of three
			// categories skips the rebuild; with showResults the current page reloads its own
			// categories instead.
			boolean load = forceReload || storeFragment.categories.length != categories.length;
			if (!load) load = !Arrays.equals(storeFragment.categories, categories);
			if (load) {
				storeFragment.categories = categories;
				/* The view may have been destroyed while loading */
				if (storeFragment.isViewReady()) storeFragment.resetAdapter();
			} else if (showResults) {
				StoreFragment2 page = storeFragment.getCurrentCategory();
				if (page != null) page.loadCategories(showResults);
			}
		}
	}
}
