/*
 * Base activity that starts activities with slide transitions, opens intents through a chooser
 * when several apps match, and routes app-wide local broadcasts to a DialogEventReceiver. onCreate
 * builds a filter of five actions and wraps whatever receiver the subclass returns from
 * createReceiver. onResume registers that wrapper and onPause unregisters it, so broadcasts are
 * handled only while the activity is in the foreground. The dialogs sparse array, keyed by message
 * kind, is shared with DialogEventReceiver and with the dialog holders, which remove their own
 * entry when dismissed.
 */
package com.ralralio.common.utility;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.util.SparseArray;
import android.view.MenuItem;
import android.widget.Toast;

import com.ralralio.common.AnimationIds;
import com.ralralio.common.Ralralio;
import com.ralralio.common.StringIds;

import java.util.List;

public abstract class BaseActivity extends ActionBarActivity {
    BroadcastReceiver receiver;
    IntentFilter intentFilter;
    /**
     * Open dialogs keyed by kind: DialogEventReceiver looks them up and appends to them, and
     * DialogHolder.onDismiss removes them.
     */
    final SparseArray dialogs = new SparseArray();

    /**
     * Result-returning variant for an Activity; the transition call has to come right after the
     * start call to apply to it.
     */
    public static void startActivityAnimatedForResult(Activity activity, Intent intent, int requestCode) {
        // animatedClose tells the started BaseActivity's finish to play the reverse slide.
        intent.putExtra("animatedClose", true);
        activity.startActivityForResult(intent, requestCode);
        activity.overridePendingTransition(AnimationIds.slide_left_in, AnimationIds.slide_left_out);
    }

    public static void startActivityAnimated(Context context, Intent intent) {
        if (context instanceof Activity) {
            intent.putExtra("animatedClose", true);
            context.startActivity(intent);
            ((Activity)context).overridePendingTransition(AnimationIds.slide_left_in, AnimationIds.slide_left_out);
        } else {
            // A non-activity context needs the new-task flag to start an activity, and it gets no
            // transition or animatedClose flag.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Ralralio.getInstance().startActivity(intent);
        }
    }

    /**
     * Subclass hook for actions the base does not handle; a subclass may add actions to the filter
     * it is given, because that same filter is registered in onResume.
     */
    protected BroadcastReceiver createReceiver(IntentFilter intentFilter) {
        return null;
    }

    public final void startActivityWithChooser(Intent intent, String title) {
        if (title == null) {
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            } else {
                Toast.makeText(this, StringIds.app_not_available, Toast.LENGTH_LONG).show();
            }
        } else {
            // With a title, the chooser appears only when more than one activity matches; exactly
            // one match starts directly, and none shows the toast.
            List activities = getPackageManager().queryIntentActivities(intent, 0);
            if (activities.size() > 1) {
                startActivity(Intent.createChooser(intent, title));
            } else if (activities.size() == 1) {
                startActivity(intent);
            } else {
                Toast.makeText(this, StringIds.app_not_available, Toast.LENGTH_LONG).show();
            }
        }
    }

    public final void setWindowBackground(int color) {
        Drawable drawable = new ColorDrawable(color);
        getWindow().setBackgroundDrawable(drawable);
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish because overridePendingTransition has to follow finish to
        // affect this exit.
        if (getIntent().getBooleanExtra("animatedClose", false))
            overridePendingTransition(AnimationIds.slide_right_in, AnimationIds.slide_right_out);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        intentFilter = new IntentFilter();
        intentFilter.addAction("Ralralio.SHOW_MESSAGE");
        intentFilter.addAction("Ralralio.SHOW_BOOKS");
        intentFilter.addAction("DRM.BOOK_ABOUT_EXPIRE");
        intentFilter.addAction("DRM.BOOK_EXPIRED");
        intentFilter.addAction("Ralralio.USER_LOG_IN");
        // The wrapper consumes most of the registered actions itself and forwards the rest to the
        // subclass receiver, which may be null.
        receiver = new DialogEventReceiver(this, createReceiver(intentFilter));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar home button goes through onBackPressed, so by default it also finishes
        // with the reverse slide when animatedClose was set.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        TrackedAlertDialogBuilder.dismissAll(this);
        Popover.dismissAll(this);
        // While no activity is registered, LocalBroadcastManager.sendBroadcast returns false, and
        // NotificationReceiver falls back to system notifications.
        LocalBroadcastManager.getInstance(Ralralio.getInstance()).unregisterReceiver(receiver);

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(Ralralio.getInstance()).registerReceiver(receiver, intentFilter);
    }
}
