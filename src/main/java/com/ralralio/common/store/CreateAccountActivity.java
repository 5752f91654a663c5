/*
 * Builds the account-creation screen. setupContent runs the base onCreate and turns on the up
 * arrow. When asked, it also inflates the form and wires the create button. onCreate always asks
 * for the fields, and a subclass can pass false to keep the action bar setup without the form.
 */
package com.ralralio.common.store;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.Button;

import com.ralralio.common.BoolResources;
import com.ralralio.common.ViewIds;
import com.ralralio.common.LayoutIds;
import com.ralralio.common.utility.BaseActivity;

/**
 * Shows fields the user fills in to create an account.
 */
public class CreateAccountActivity extends BaseActivity {
    protected final void setupContent(Bundle savedInstanceState, boolean showAccountFields) {
        // setupContent runs in place of onCreate, so it calls super.onCreate itself and must be
        // called once from onCreate.
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar!=null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        if (showAccountFields) {
            setContentView(LayoutIds.account_create);

            // When the email is the login name, the separate username row is hidden.
            if (getResources().getBoolean(BoolResources.email_as_login))
                findViewById(ViewIds.row_username).setVisibility(View.GONE);
            ((Button)findViewById(ViewIds.button_create)).setOnClickListener(new CreateAccountClickListener(this));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setupContent(savedInstanceState, true);
    }
}
