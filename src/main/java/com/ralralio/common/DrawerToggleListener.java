package com.ralralio.common;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

/**
 * Keeps the action bar title in step with the drawer. One callback shows the activity title, the
 * other shows the title of the item matching fragmentTag.
 */
final class DrawerToggleListener extends android.support.v4.app.a {

    final HSLActivity activity;
    final DrawerAdapter navigator;
    final android.support.v7.a.a actionBar;
    
    DrawerToggleListener(HSLActivity activity,
            Activity activitycontext,
            DrawerLayout drawerLayout,
            int drawerImageRes,
            int openDrawerContentDescRes,
            int closeDrawerContentDescRes,
            DrawerAdapter navigator,
            android.support.v7.a.a actionBar) {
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
    public final void a(View view) {
        // The base handling runs first, then the title is set and the activity is told the drawer
        // changed.
        super.a(view);
        // Show the activity title on the action bar
        actionBar.a(activity.getTitle());
        activity.onDrawerToggled();
    }

    @Override
    public final void b(View drawerView) {
        super.b(drawerView);
        DrawerItem item = navigator.findItem(activity.fragmentTag);
        // With no matching item, the title is left as it was.
        if (item != null) {
            actionBar.a(item.title);
        }
        activity.onDrawerToggled();
    }

}
