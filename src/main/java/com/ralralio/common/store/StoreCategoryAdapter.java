/*
 * Builds a category picker: a ViewAnimator holding one page, whose list is backed by this adapter.
 * The adapter tracks the category shown on the page. The back and open buttons build a new page,
 * slide it in and remove the old one, so the animator keeps a single child. Search text filters
 * over the whole category tree rather than the current level. A row click reports its category to
 * the listener, and the row whose id equals selectedId gets a checkmark.
 */
package com.ralralio.common.store;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.ralralio.common.AnimationIds;
import com.ralralio.common.DrawableIds;
import com.ralralio.common.LayoutIds;
import com.ralralio.common.Ralralio;
import com.ralralio.common.StringIds;
import com.ralralio.common.ViewIds;

public final class StoreCategoryAdapter extends BaseAdapter implements
						SearchView.OnQueryTextListener, View.OnClickListener,
						AdapterView.OnItemClickListener {
	StoreCategoryInfo rootCategory;
	StoreCategoryInfo currentCategory;
	LayoutInflater inflater;
	/**
	 * Id of the category shown with the checkmark.
	 */
	int selectedId;
	CategoryListener listener;
	/**
	 * Null means browse mode; otherwise it holds the search matches, which replace the normal
	 * rows.
	 */
	StoreCategoryInfo[] filtered = null;
	StringBuffer query;
	
	static final Drawable checkmark;
	static final Drawable blank;
	
	static {
		// Both drawables are 24 dp squares, e.g. 36 px at density 1.5. The blank keeps unchecked
		// titles aligned with checked ones. They are shared by all instances, so Ralralio must exist
		// when the class loads.
		Resources resources = Ralralio.getInstance().getResources();
		int side = Math.round(24 * resources.getDisplayMetrics().density);
		checkmark = resources.getDrawable(DrawableIds.ic_checkmark_holo_light);
		checkmark.setBounds(0, 0, side, side);
		blank = resources.getDrawable(DrawableIds.one_pixel);
		blank.setBounds(0, 0, side, side);
	}
	
	public static View createView(Context context, StoreCategoryInfo root,
			StoreCategoryInfo current, int selectedId, StringBuffer query,
			CategoryListener listener) {
		StoreCategoryAdapter adapter = new StoreCategoryAdapter();
		adapter.inflater = LayoutInflater.from(context);
		adapter.rootCategory = root;
		adapter.listener = listener;
		adapter.selectedId = selectedId;
		// onQueryTextChange updates the caller's buffer in place, so the caller keeps the latest query.
		adapter.query = query;
		// A non-empty saved query applies its filter before the first page is built.
		if (query.length() > 0) {
			adapter.filtered =
					StoreCategoryInfo.findAllByName(adapter.rootCategory, query.toString());
		}
		ViewAnimator animator = new ViewAnimator(context);
		animator.setAnimateFirstView(true);
		animator.addView(adapter.buildPage(animator, current));
		return animator;
	}
	
	private View buildPage(ViewGroup root, StoreCategoryInfo category) {
		currentCategory = category;
		// The root is detected by id; it uses its own layout and a fixed title.
		boolean isRoot = rootCategory.id == currentCategory.id;
		View page = inflater.inflate(
				isRoot ? LayoutIds.categories_menu_root : LayoutIds.categories_menu, root, false);
		TextView titleView = (TextView)page.findViewById(ViewIds.label_title);
		if (isRoot) {
			titleView.setText(StringIds.categories);
		} else {
			titleView.setText(currentCategory.name);
		}
		SearchView searchView = (SearchView)page.findViewById(ViewIds.search_view);
		if (searchView != null) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				TextView queryView = (TextView)searchView.findViewById(ViewIds.search_src_text);
				if (queryView != null) {
					queryView.setTextColor(Color.BLACK);
				}
			}
			searchView.setOnQueryTextListener(this);
			// Each new page is given the current query, so the search text survives navigation
			// between pages.
			searchView.setQuery(query.toString(), true);
		}
		ListView list = (ListView)page.findViewById(ViewIds.list_content);
		// Every page's list uses this same adapter, whose rows follow the currentCategory set
		// above.
		list.setAdapter(StoreCategoryAdapter.this);
		list.setOnItemClickListener(this);
		View backButton = page.findViewById(ViewIds.button_back);
		if (backButton != null) {
			backButton.setOnClickListener(this);
		}
		page.findViewById(ViewIds.button_close).setOnClickListener(this);
		return page;
	}

	/**
	 * Walks up the parents to the enclosing ViewAnimator, and returns null when the view is not
	 * inside one.
	 */
	private static ViewAnimator findAnimator(View view) {
		ViewParent p = view.getParent();
		while (p != null && !(p instanceof ViewAnimator)) {
			p = p.getParent();
		}
		return (ViewAnimator)p;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Returning true consumes the submission; filtering happens on each text change instead.
		return true;
	}

	@Override
	public boolean onQueryTextChange(String query) {
		this.query.replace(0, this.query.length(), query);
		// An empty query clears the filter and brings back the current category's rows.
		if (org.apache.commons.lang3.StringUtils.isEmpty((CharSequence)query)) {
			filtered = null;
		} else {
			filtered = StoreCategoryInfo.findAllByName(rootCategory, query);
		}
		notifyDataSetChanged();
		return true;
	}
	
	@Override
	public int getCount() {
		// E.g. a root with 3 subcategories gives 4 rows, an inner category with 3 gives 3, and a
		// search with 5 matches gives 5.
		return filtered != null ? filtered.length :
			currentCategory.subcategories.length +
				(rootCategory.id == currentCategory.id ? 1 : 0);
	}

	@Override
	public Object getItem(int position) {
		return getCategoryAt(position);
	}

	private StoreCategoryInfo getCategoryAt(int position) {
		StoreCategoryInfo category;
		if (filtered != null) {
			category = filtered[position]; 
		} else {
			// in the root category, first entry is always the root itself
			if (rootCategory.id == currentCategory.id) {
				// E.g. at the root, position 2 maps to subcategories[1].
				if (position == 0) {
					return rootCategory;
				}
				position--;
			}
			category = currentCategory.subcategories[position];
		}
		return category;
	}

	@Override
	public long getItemId(int position) {
		return getCategoryAt(position).id;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		CategoryCellViewHolder holder;
		if (convertView == null) {
			view = inflater.inflate(LayoutIds.categories_menu_cell, parent, false);
			holder = new CategoryCellViewHolder();
			// -1 marks the holder as unbound, so the first bind runs for any category whose id is
			// not -1.
			holder.id = -1;
			holder.titleView = (TextView)view.findViewById(ViewIds.label_title);
			holder.openButton = view.findViewById(ViewIds.button_open);
			// Non-focusable so the button does not take focus from the row, and item clicks still
			// reach onItemClick.
			holder.openButton.setFocusable(false);
			holder.openButton.setOnClickListener(this);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (CategoryCellViewHolder)view.getTag();
		}
		StoreCategoryInfo category = getCategoryAt(position);
		// Text, tag and check icon are rewritten only when the holder shows a different category.
		if (category.id != holder.id) {
			holder.id = category.id;
			holder.titleView.setText(category.name);
			// The tag carries the category id that onClick reads for the open button.
			holder.openButton.setTag(Integer.valueOf(holder.id));
			holder.titleView.setCompoundDrawables(
					holder.id == selectedId ? checkmark : blank, null, null, null);
		}
		// Set on every call because it depends on the filter state; INVISIBLE, unlike GONE, keeps
		// the button's space so rows stay aligned.
		holder.openButton.setVisibility(
				filtered == null && category != rootCategory &&
				category.subcategories.length > 0 ?
				View.VISIBLE : View.INVISIBLE);
		return view;
	}

	@Override
	public void onClick(View v) {
		// One handler serves the back, close and open buttons, which are told apart by view id.
		int id = v.getId();
		if (id == ViewIds.button_back) {
			ViewAnimator animator = findAnimator(v);
			if (animator != null) {
				StoreCategoryInfo previousCategory =
						StoreCategoryInfo.findParentById(rootCategory, currentCategory.id);
				if (previousCategory != null) {
					Context context = animator.getContext();
					View page = buildPage(animator, previousCategory);
					animator.setInAnimation(context, AnimationIds.slide_right_in);
					animator.setOutAnimation(context, AnimationIds.slide_right_out);
					// The new page is added and shown, then the old first child is removed,
					// leaving one page; back slides right and open slides left.
					animator.addView(page);
					animator.setDisplayedChild(animator.getChildCount() - 1);
					animator.removeViewAt(0);
				}
			}
		} else if (id == ViewIds.button_close) {
			if (listener != null) {
				listener.onClose();
			}
		} else if (id == ViewIds.button_open) {
			ViewAnimator animator = findAnimator(v);
			if (animator != null) {
				int packedId = ((Integer)v.getTag()).intValue();
				StoreCategoryInfo subcategory =
						StoreCategoryInfo.findById(rootCategory.subcategories, packedId);
				if (subcategory != null) {
					Context context = animator.getContext();
					View page = buildPage(animator, subcategory);
					animator.setInAnimation(context, AnimationIds.slide_left_in);
					animator.setOutAnimation(context, AnimationIds.slide_left_out);
					animator.addView(page);
					animator.setDisplayedChild(animator.getChildCount() - 1);
					animator.removeViewAt(0);
				}
			}
		}
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int pos, long id) {
		if (listener != null) {
			// The position is mapped through getCategoryAt, so in search mode it is a match, and
			// at the root position 0 is the root itself.
			StoreCategoryInfo category = getCategoryAt(pos);
			listener.onCategorySelected(category);
		}
	}
}
