package com.ralralio.common.store;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;

import com.ralralio.common.Ralralio;
import com.ralralio.common.BoolResources;
import com.ralralio.common.ViewIds;
import com.ralralio.common.LayoutIds;
import com.ralralio.common.utility.BaseActivity;

/**
 * Displays a list to begin download of each of a set of bundles.
 */
public class PendingDownloadActivity extends BaseActivity {
    /**
     * Starts the activity to show downloads pending for a set of bundles.
     */
    public static void start(Context context, String[]bundleIds, boolean showAnim) {
        // The intent is built from the application instance. The caller's context is used only to
        // launch it.
        Intent intent = new Intent(Ralralio.getInstance(), PendingDownloadActivity.class);
        // BundleDownloadList reads this "downloads" array to build its rows.
        intent.putExtra("downloads", bundleIds);

        // Without animation the launch goes through Ralralio.launchActivity.
        if (showAnim)
            BaseActivity.startActivityAnimated(context, intent);
        else
            Ralralio.getInstance().launchActivity(context, intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar!=null)
            actionBar.setDisplayHomeAsUpEnabled(true);
        setContentView(LayoutIds.pending_downloads);

        android.content.res.Configuration config = getResources().getConfiguration();
        // The detail pane stays only in landscape on a large screen. BundleDownloadList checks its
        // visibility to choose between a side pane and a separate activity.
        if (config.orientation==android.content.res.Configuration.ORIENTATION_PORTRAIT
            || !getResources().getBoolean(BoolResources.large_screen_profile)) {
            findViewById(ViewIds.detail_view).setVisibility(View.GONE);
        }
    }
}
