/*
 * Shows a bundle reached through a code in a BundleInfoFragment and records that code with the
 * store. When the fragment calls isDownloading, a logged-in user goes straight to
 * fetchBundleByCode; otherwise a login dialog opens. A later activity result with request code 2
 * and RESULT_OK starts the same fetch. fetchBundleByCode copies the fragment's bundle info into a
 * new map and sends it with the "nubookcode" extra to StoreApi2.recordDownloadFromTokenCode. On
 * large screens the window is sized to a square on start and again after rotation.
 */
package com.ralralio.common.store;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;

import com.ralralio.common.BoolResources;
import com.ralralio.common.store.api.StoreApi2;
import com.ralralio.common.utility.BaseActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * Activity for displaying complete information about a bundle that was accessed
 * by entering a Ralralio Code.
 */
public class RalralioCodeBundleViewActivity extends BaseActivity implements DownloadStateListener{
    @Override
    public final void onDownloadStarted(String bundleId) {
        // Nothing to do here
    }

    final void fetchBundleByCode() {
        // The fragment is found by its container id, since onCreate added it to
        // android.R.id.content.
        BundleInfoFragment fragment = (BundleInfoFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        Map bundleInfo;
        if (fragment!=null) {
            bundleInfo = fragment.getBundleInfo();
        } else {
            Log.e("Ralralio", "getBundleId() can only be called after onCreate()");
            bundleInfo = null;
        }

        // A new HashMap is always built, copying the fragment's map when there is one, so the
        // callback gets a map it can change.
        bundleInfo = bundleInfo != null ? new HashMap(bundleInfo) : new HashMap();   // mutable
        Intent intent = getIntent();
        String code = intent.getStringExtra("nubookcode");
        // TokenResultCallback receives the server's answer together with this activity and the
        // copied map.
        StoreApi2.recordDownloadFromTokenCode(code, new TokenResultCallback(this, bundleInfo));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case 2: {
            // Other request codes and results are ignored.
            if (resultCode==Activity.RESULT_OK) {
                fetchBundleByCode();
            }
            break;
        }
        }
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Size to a square after startup and on rotation
        boolean largeScreen = getResources().getBoolean(BoolResources.large_screen_profile);
        // Unlike BundleInfoViewDialog, this check has no version test and relies only on the
        // large-screen flag.
        if (largeScreen) {
            final View decor = getWindow().getDecorView();
            ViewTreeObserver observer = decor.getViewTreeObserver();
            observer.addOnGlobalLayoutListener(new LayoutCompletionListener(this, observer));
        }
    }

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar!=null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        android.support.v4.app.FragmentManager manager = getSupportFragmentManager();
        if (savedInstanceState==null) {
            BundleInfoFragment fragment = new BundleInfoFragment();
            fragment.listener = this;
            fragment.setArguments(getIntent().getExtras());
            manager.beginTransaction().add(android.R.id.content, fragment).commit();
        }

        // setFinishOnTouchOutside exists only from Honeycomb, hence the version check and the
        // NewApi suppression; passing false keeps the window open on outside touches.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
            setFinishOnTouchOutside(false);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The window is sized with the same square rule as BundleInfoViewDialog.
        if (getResources().getBoolean(BoolResources.large_screen_profile))
            BundleInfoViewDialog.resizeWindow(this);
    }

    @Override
    public final boolean isDownloading() {
        if (StoreApi2.isLoggedIn()) {
            fetchBundleByCode();
        } else {
            LoginDialogHelper dialog = new LoginDialogHelper(this);
            dialog.listener = new CreateAccountPromptListener(this);
            dialog.login();
        }

        // The result is true whether the fetch started or the login dialog was shown.
        return true;
    }
}
