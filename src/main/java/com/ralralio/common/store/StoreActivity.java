/*
 * Hosts the embedded store. On first creation it builds the store fragment from Ralralio's
 * embedded store info, requests the listed window features and adds the fragment as the content.
 * The up button returns to the home activity.
 */
package com.ralralio.common.store;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.util.Pair;
import android.view.MenuItem;

import com.ralralio.common.Ralralio;
import com.ralralio.common.utility.BaseActivity;

public class StoreActivity extends BaseActivity
{
    @Override
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // This runs only on a fresh start. After recreation the fragment manager restores the
        // fragment, and adding it again would create a second one.
        if (bundle == null) {
            try {
                final Pair embeddedStoreInfo = Ralralio.getInstance().getEmbeddedStoreInfo();
                // first holds the fragment class, and second the ids passed to supportRequestWindowFeature before the
                // fragment is added. A null class adds nothing.
                if (embeddedStoreInfo.first != null) {
                    for (final int id : (int[])embeddedStoreInfo.second) {
                        this.supportRequestWindowFeature(id);
                    }
                    final android.support.v4.app.FragmentManager fragmentManager = this.getSupportFragmentManager();
                    final Fragment instance = (Fragment)((Class)embeddedStoreInfo.first).newInstance();
                    fragmentManager.beginTransaction().add(android.R.id.content, instance).commit();
                }
            }
            catch (Exception ex) {
                // Failures such as a class with no public no-argument constructor, or one that is
                // not a Fragment, are logged with Log.wtf and leave the activity without a store
                // fragment.
                Log.wtf("Ralralio", (Throwable)ex);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean b = true;
        // Home returns true after opening the home activity; other items go to the base class.
        if (menuItem.getItemId() == android.R.id.home) {
            Ralralio.openHomeActivity(this);
        }
        else {
            b = super.onOptionsItemSelected(menuItem);
        }
        return b;
    }
}
