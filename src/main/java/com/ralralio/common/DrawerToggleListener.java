/*
 * Keeps the support action bar title in step with a navigation drawer. When the drawer opens, the
 * bar shows the activity's own title. When it closes, the bar shows the title of the drawer item
 * found for the activity's current fragmentTag. Both paths let the base toggle handle the event
 * first, then call the activity's onDrawerToggled hook.
 */
package com.ralralio.common;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

final class DrawerToggleListener extends android.support.v4.app.ActionBarDrawerToggle {

    final HSLActivity activity;
    final DrawerAdapter navigator;
    final android.support.v7.app.ActionBar actionBar;
    
    DrawerToggleListener(HSLActivity activity,
            Activity activitycontext,
            DrawerLayout drawerLayout,
            int drawerImageRes,
            int openDrawerContentDescRes,
            int closeDrawerContentDescRes,
            DrawerAdapter navigator,
            android.support.v7.app.ActionBar actionBar) {
        super(activitycontext,
              drawerLayout,
              drawerImageRes,
              openDrawerContentDescRes,
              closeDrawerContentDescRes);
        this.activity = activity;
        this.navigator = navigator;
        this.actionBar = actionBar;
    }

    @Override
    public final void onDrawerOpened(View view) {
        super.onDrawerOpened(view);
        // Show the activity title on the action bar
        actionBar.setTitle(activity.getTitle());
        activity.onDrawerToggled();
    }

    @Override
    public final void onDrawerClosed(View drawerView) {
        super.onDrawerClosed(drawerView);
        // If no drawer item matches fragmentTag, the title set in onDrawerOpened stays on the bar.
        DrawerItem item = navigator.findItem(activity.fragmentTag);
        if (item != null) {
            actionBar.setTitle(item.title);
        }
        activity.onDrawerToggled();
    }

}
