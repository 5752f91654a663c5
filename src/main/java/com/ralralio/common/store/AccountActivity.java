/*
 * Shows the account layout in its own activity, reusing CreateAccountActivity's setup with a false
 * flag, and adds an Up button leading to the home activity.
 */
package com.ralralio.common.store;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import com.ralralio.common.LayoutIds;
import com.ralralio.common.Ralralio;

/**
 * Dedicated account management activity.
 */
public class AccountActivity extends CreateAccountActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.setupContent(savedInstanceState, false);
		setContentView(LayoutIds.account);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
			actionBar.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		// Up opens the home activity instead of default back navigation; other items go to the
		// superclass.
		if (item.getItemId() == android.R.id.home) {
			Ralralio.openHomeActivity(this);
			handled = true;
		} else
			handled = super.onOptionsItemSelected(item);
		return handled;
	}
}
