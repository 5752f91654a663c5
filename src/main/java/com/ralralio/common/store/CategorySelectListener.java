/*
 * Connects the category panel to the fragment. A chosen category reloads the fragment with its id
 * and name and a null search text, which drops any running search, and then closes the panel. A
 * plain close only dismisses it.
 */
package com.ralralio.common.store;

final class CategorySelectListener implements CategoryListener {

    final StoreFragment2 fragment;
    final CategoryListener2 listener;

    CategorySelectListener(StoreFragment2 fragment, CategoryListener2 listener) {
        this.fragment = fragment;
        this.listener = listener;
    }

    @Override
    public final void onClose() {
        listener.dismissPopover();
    }

    @Override
    public final void onCategorySelected(StoreCategoryInfo category) {
        fragment.onCategoriesLoaded(category.id, category.name, null);
        listener.dismissPopover();
    }

}
