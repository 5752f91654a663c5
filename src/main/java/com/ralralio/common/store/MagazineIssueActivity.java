package com.ralralio.common.store;

import android.os.Bundle;
import android.support.v7.a.a;
import android.view.View;

import com.ralralio.common.ResBool;
import com.ralralio.common.ResId;
import com.ralralio.common.ResInteger;
import com.ralralio.common.ResLayout;
import com.ralralio.common.utility.BaseActivity;

/**
 * Displays a list of issues of a magazine.
 */
public class MagazineIssueActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        c(5);

        a actionBar = n.b();
        if (actionBar!=null)
            actionBar.b(true);

        // Publication type 1 uses the magazine_issue layout with a list pane and a right detail
        // pane.
        boolean isPublication = getResources().getInteger(ResInteger.publication_type)==1;

        if (isPublication) {
            setContentView(ResLayout.magazine_issue);

            android.content.res.Configuration config = getResources().getConfiguration();
            // The right detail pane stays only in landscape on a large screen.
            if (config.orientation==android.content.res.Configuration.ORIENTATION_PORTRAIT
                || !getResources().getBoolean(ResBool.large_screen_profile)) {
                // Hide detail view in these situations
                findViewById(ResId.detail_view_right).setVisibility(View.GONE);
            }

            // On recreation the fragment manager restores the list fragment, so it is added only
            // once.
            if (savedInstanceState==null) {
                Bundle args = getIntent().getExtras();
                BundleListFragment fragment = new BundleListFragment();
                fragment.a(args);

                android.support.v4.app.af trans = b_2.a();
                trans.a(ResId.list_issue_left, fragment);
                trans.c();
            }
        } else {
            android.content.res.Configuration config = getResources().getConfiguration();
            // Outside the publication type, this activity closes at once in landscape on a large
            // screen.
            if (config.orientation==android.content.res.Configuration.ORIENTATION_LANDSCAPE && getResources().getBoolean(ResBool.large_screen_profile)) {
                finish();
            } else if (savedInstanceState==null) {
                Bundle args = getIntent().getExtras();
                BundleListFragment fragment = new BundleListFragment();
                fragment.a(args);

                android.support.v4.app.af trans = b_2.a();
                trans.a(android.R.id.content, fragment);
                trans.c();
            }
        }
    }
}
