/*
 * Hosts one bundle-detail fragment as its own screen and reports back to its launcher when a
 * download begins. createIntent packs the bundle info into the launch intent, onCreate hands the
 * intent extras to a new BundleInfoFragment as its arguments, and the fragment's listener points
 * back here. When the fragment reports a started download, onDownloadStarted sets RESULT_OK and
 * closes the activity.
 */
package com.ralralio.common.store;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;

import com.ralralio.common.BoolResources;
import com.ralralio.common.utility.BaseActivity;

import java.util.Map;

/**
 * Activity wrapper for a BundleInfoFragment with related behavior.
 */
public class BundleInfoViewActivity extends BaseActivity implements DownloadStateListener {
    @Override
    public void onDownloadStarted(String bundleId) {
        // BundleDownloadList starts this activity with request code 1, and on RESULT_OK it drops
        // the checked bundle from its list.
        setResult(Activity.RESULT_OK);
        finish();
    }

    static Intent createIntent(Context context, Map bundleInfo, Class activityClass) {
        Intent intent = new Intent(context, activityClass);
        // Launch into a new task if not in an activity context
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        BundleInfoFragment.putBundleInfo(intent, bundleInfo, 1);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar!=null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        Bundle args = getIntent().getExtras();

        android.content.res.Configuration config = getResources().getConfiguration();
        // When bit 2 of the "flags" extra is set on a large screen in landscape, the activity
        // closes at once and shows nothing.
        if (config.orientation==android.content.res.Configuration.ORIENTATION_LANDSCAPE
            && getResources().getBoolean(BoolResources.large_screen_profile)
            && (args.getInt("flags")&2)!=0) {
            finish();
        } else if (savedInstanceState==null) {
            // Only a fresh start adds the fragment, because after recreation the fragment manager
            // brings back the earlier one and a second add would stack a copy.
            android.support.v4.app.FragmentManager manager = getSupportFragmentManager();
            BundleInfoFragment fragment = new BundleInfoFragment();
            fragment.listener = this;
            fragment.setArguments(args);
            manager.beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }

    @Override
    public final boolean isDownloading() {
        return false;
    }
}
