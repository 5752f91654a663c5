/*
 * Receives the category picker's close request and the category the user chose.
 */
package com.ralralio.common.store;

public interface CategoryListener {
	public void onClose();
	public void onCategorySelected(StoreCategoryInfo category);
}
