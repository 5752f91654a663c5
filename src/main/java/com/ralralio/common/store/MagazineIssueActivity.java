/*
 * Shows a magazine's issues with a BundleListFragment and picks a layout from the publication_type
 * integer resource. For type 1 it uses the two-pane layout and puts the list in the left pane; the
 * right detail pane is hidden in portrait or on screens without the large profile. For any other
 * type the list fills the content area, except that a large landscape screen closes the activity
 * at once. Intent extras pass straight to the fragment as its arguments.
 */
package com.ralralio.common.store;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.Window;

import com.ralralio.common.BoolResources;
import com.ralralio.common.ViewIds;
import com.ralralio.common.IntegerIds;
import com.ralralio.common.LayoutIds;
import com.ralralio.common.utility.BaseActivity;

/**
 * Displays a list of issues of a magazine.
 */
public class MagazineIssueActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature must be requested before setContentView, which runs only after this
        // line.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar!=null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        boolean isPublication = getResources().getInteger(IntegerIds.publication_type)==1;

        if (isPublication) {
            setContentView(LayoutIds.magazine_issue);

            android.content.res.Configuration config = getResources().getConfiguration();
            if (config.orientation==android.content.res.Configuration.ORIENTATION_PORTRAIT
                || !getResources().getBoolean(BoolResources.large_screen_profile)) {
                // Hide detail view in these situations
                findViewById(ViewIds.detail_view_right).setVisibility(View.GONE);
            }

            // A restored activity gets its list fragment back from the fragment manager, so it is
            // added only on a first start.
            if (savedInstanceState==null) {
                Bundle args = getIntent().getExtras();
                BundleListFragment fragment = new BundleListFragment();
                fragment.setArguments(args);

                android.support.v4.app.FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
                trans.add(ViewIds.list_issue_left, fragment);
                trans.commit();
            }
        } else {
            android.content.res.Configuration config = getResources().getConfiguration();
            if (config.orientation==android.content.res.Configuration.ORIENTATION_LANDSCAPE && getResources().getBoolean(BoolResources.large_screen_profile)) {
                // With a non-publication type, the single-pane list is never shown on a large
                // landscape screen.
                finish();
            } else if (savedInstanceState==null) {
                Bundle args = getIntent().getExtras();
                BundleListFragment fragment = new BundleListFragment();
                fragment.setArguments(args);

                android.support.v4.app.FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
                trans.add(android.R.id.content, fragment);
                trans.commit();
            }
        }
    }
}
