/*
 * Shows purchase history in a row of list, middle switch and detail pane, and slides between them
 * by animating layout weights. onCreate records each pane's starting weight and collapses the
 * detail pane to zero. refresh then animates the list to zero and the other two back to their
 * saved weights, and Back reverses that while the detail pane is visible. Each new slide marks any
 * running one finished before replacing it. The "downloads" bundle ids from the intent set the
 * title and decide whether the menu with the pending-downloads entry is offered.
 */
package com.ralralio.common.store;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.ralralio.common.Ralralio;
import com.ralralio.common.BoolResources;
import com.ralralio.common.ViewIds;
import com.ralralio.common.LayoutIds;
import com.ralralio.common.ScreenIds;
import com.ralralio.common.StringIds;
import com.ralralio.common.utility.BaseActivity;

/**
 * Implements purchase history when non-DRM bundles are being distributed.
 */
public class PurchaseHistoryActivity extends BaseActivity implements Refreshable {
    /**
     * Holds the launching intent's "downloads" extra, or null when the extra is absent.
     */
    String[] downloadIds;

    @Override
    public final void refresh() {
        // A slide still running is marked finished so it stops changing weights once the new one
        // starts.
        if (slideAnimator!=null)
            slideAnimator.finished = true;

        View listView = findViewById(ViewIds.purchase_list);
        View switchView = findViewById(ViewIds.detail_switch_middle);
        View detailView = findViewById(ViewIds.detail_view_right);
        // Both panes stay visible while their weights change; what stays shown afterwards is left
        // to the end action.
        listView.setVisibility(View.VISIBLE);
        detailView.setVisibility(View.VISIBLE);
        AnimationEndListener onFinish = new ShowListAction(this, listView, detailView);
        // Targets are list 0, switch middleWeight and detail detailWeight, so the detail pane
        // takes the space the list gives up.
        slideAnimator = new WeightAnimator(findViewById(ViewIds.content_layout),
            listView, 0, switchView, middleWeight, detailView, detailWeight,
            onFinish);
        slideAnimator.run();
    }

    WeightAnimator slideAnimator;
    /**
     * These are the weights read from the layout in onCreate, used as targets whenever panes are
     * restored.
     */
    float listWeight;
    float middleWeight;
    float detailWeight;

    @Override
    public void onBackPressed() {
        // While the detail pane is visible, Back slides back to the list instead of leaving the
        // activity.
        if (findViewById(ViewIds.detail_view_right).getVisibility()==View.VISIBLE) {
            if (slideAnimator!=null)
                slideAnimator.finished = true;

            View listView = findViewById(ViewIds.purchase_list);
            View switchView = findViewById(ViewIds.detail_switch_middle);
            View detailView = findViewById(ViewIds.detail_view_right);
            listView.setVisibility(View.VISIBLE);
            detailView.setVisibility(View.VISIBLE);
            AnimationEndListener onFinish = new ShowDetailAction(this, listView, detailView);
            // This reverse slide takes the list back to listWeight and the detail pane to zero.
            slideAnimator = new WeightAnimator(findViewById(ViewIds.content_layout),
                listView, listWeight, switchView, middleWeight, detailView, 0,
                onFinish);
            slideAnimator.run();
        } else
            super.onBackPressed();
    }

    public static void start(Context context, String[]bundleIds) {
        // The intent is built on the Ralralio instance, while launchActivity receives the caller's
        // context.
        Intent intent = new Intent(Ralralio.getInstance(), PurchaseHistoryActivity.class);
        intent.putExtra("downloads", bundleIds);
        Ralralio.getInstance().launchActivity(context, intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from showing when there are no pending downloads.
        if (downloadIds!=null && downloadIds.length>0) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(ScreenIds.purchase_history, menu);
            return true;
        } else
            return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        downloadIds = getIntent().getStringArrayExtra("downloads");

        ActionBar actionBar = getSupportActionBar();
        if (actionBar!=null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        if (downloadIds!=null)
            setTitle(StringIds.downloads);

        setContentView(LayoutIds.purchase_history);

        android.content.res.Configuration config = getResources().getConfiguration();
        if (config.orientation==android.content.res.Configuration.ORIENTATION_PORTRAIT
            || !getResources().getBoolean(BoolResources.large_screen_profile)) {
            // Hide detail switch in these situations
            findViewById(ViewIds.detail_switch_middle).setVisibility(View.GONE);
        }

        // The weights must be read before the detail weight is zeroed below, since later slides
        // restore these saved values.
        listWeight = ((LinearLayout.LayoutParams)findViewById(ViewIds.purchase_list).getLayoutParams()).weight;
        middleWeight = ((LinearLayout.LayoutParams)findViewById(ViewIds.detail_switch_middle).getLayoutParams()).weight;
        detailWeight = ((LinearLayout.LayoutParams)findViewById(ViewIds.detail_view_right).getLayoutParams()).weight;
        // Start with the detail pane collapsed
        ((LinearLayout.LayoutParams)findViewById(ViewIds.detail_view_right).getLayoutParams()).weight = 0;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId==android.R.id.home) {
            // Home opens the app's home activity through Ralralio rather than plain up navigation.
            Ralralio.openHomeActivity(this);
            return true;
        } else if (itemId==ViewIds.mitem_downloads) {
            if (downloadIds!=null && downloadIds.length>0) {
                // The pending list starts with animation and gets the same ids this screen
                // received.
                PendingDownloadActivity.start(this, downloadIds, true);
            }
            return true;
        } else
            return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is prepared under the same condition used when it was created.
        return downloadIds!=null && downloadIds.length>0;
    }
}
