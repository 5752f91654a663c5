package com.ralralio.common.store;

import android.os.Bundle;
import android.support.v7.a.a;
import android.view.View;
import android.widget.Button;

import com.ralralio.common.ResBool;
import com.ralralio.common.ResId;
import com.ralralio.common.ResLayout;
import com.ralralio.common.utility.BaseActivity;

/**
 * Shows fields the user fills in to create an account.
 */
public class CreateAccountActivity extends BaseActivity {
    /**
     * This calls super.onCreate itself, so a subclass onCreate should call this method in place of
     * super.onCreate. With showAccountFields false, no content view is set here.
     */
    protected final void setupContent(Bundle savedInstanceState, boolean showAccountFields) {
        super.onCreate(savedInstanceState);

        a actionBar = n.b();
        if (actionBar!=null)
            actionBar.b(true);

        if (showAccountFields) {
            setContentView(ResLayout.account_create);

            // When the email serves as the login, the username row is hidden.
            if (getResources().getBoolean(ResBool.email_as_login))
                findViewById(ResId.row_username).setVisibility(View.GONE);
            ((Button)findViewById(ResId.button_create)).setOnClickListener(new CreateAccountClickListener(this));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setupContent(savedInstanceState, true);
    }
}
