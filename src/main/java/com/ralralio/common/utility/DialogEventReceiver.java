/*
 * Handles the local broadcasts that BaseActivity registers for one activity, turning them into
 * toasts and dialogs. Message and book-list broadcasts with a nonzero kind reuse the dialog stored
 * under that kind in the activity's dialogs array, appending text or rows to it; otherwise they
 * create, store and show a new dialog whose holder removes itself on dismiss. DRM broadcasts
 * record the prompt time in the book's preferences and then ask the user what to do. The log-in
 * broadcast starts sync setup, and every action not marked processed is passed to the optional
 * delegate.
 */
package com.ralralio.common.utility;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralralio.common.LayoutIds;
import com.ralralio.common.StringIds;
import com.ralralio.common.cloud.BookSyncService;

import java.text.DateFormat;
import java.util.Date;

final class DialogEventReceiver extends BroadcastReceiver {
    /**
     * Receiver returned by BaseActivity.createReceiver; may be null.
     */
    BroadcastReceiver delegate;
    final BaseActivity activity;

    DialogEventReceiver(BaseActivity activity, BroadcastReceiver delegate) {
        this.activity = activity;
        this.delegate = delegate;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Only intents that no branch marks as processed reach the delegate.
        boolean processed = false;

        String action = intent.getAction();
        if (action.equals("Ralralio.SHOW_MESSAGE")) {
            processed = true;

            String message = intent.getStringExtra("message");
            int kind = intent.getIntExtra("kind", 0);
            // Kind 0, the default when the extra is absent, means a plain toast; any other kind
            // names a dialog slot that later messages of the same kind join.
            if (kind == 0) {
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            } else {
                DialogHolder holder = (DialogHolder)activity.dialogs.get(kind);
                // Only a MessageDialogHolder can take appended text; an empty slot or a holder of
                // another type leads to a new dialog stored under the same kind.
                if ((holder != null) && (holder instanceof MessageDialogHolder)) {
                    MessageDialogHolder mdh = (MessageDialogHolder)holder;
                    // Messages pile up with a blank line between them; for example, A followed by
                    // B shows A, an empty line, then B.
                    mdh.message = mdh.message + "\n\n" + message;
                    mdh.dialog.setMessage(mdh.message);
                } else {
                    AlertDialog dialog = new TrackedAlertDialogBuilder(activity).setTitle(intent.getStringExtra("title"))
                            .setMessage(message)
                            .setNegativeButton(StringIds.ok, null)
                            .create();
                    holder = new MessageDialogHolder(activity.dialogs, dialog, kind, message);
                    // The holder listens for dismiss, so closing the dialog frees its kind slot
                    // and the next message opens a fresh dialog.
                    dialog.setOnDismissListener(holder);
                    activity.dialogs.append(kind, holder);
                    dialog.show();
                }
            }
        } else if (action.equals("Ralralio.SHOW_BOOKS")) {
            processed = true;
            int kind = intent.getIntExtra("kind", 0);
            // Book lists need a positive kind; any other kind is consumed and shows nothing.
            if (kind > 0) {
                BookListDialog bld;
                DialogHolder holder = (DialogHolder)activity.dialogs.get(kind);
                if ((holder != null) && (holder instanceof BookListDialog)) {
                    bld = (BookListDialog)holder;
                    String message = intent.getStringExtra("messageMany");
                    // Child 0 is the header added when the dialog was built, so on the second book
                    // its text switches from messageOne to messageMany.
                    View head = bld.container.getChildAt(0);
                    if (head instanceof TextView)
                        ((TextView)head).setText(message);
                    bld.addBookItem(intent.getStringExtra("bookTitle"), intent.getStringExtra("bookPath"), intent.getIntExtra("bookFormat", 0));
                } else {
                    final AlertDialog dialog = new TrackedAlertDialogBuilder(activity).setTitle(intent.getStringExtra("title"))
                            .setNegativeButton(StringIds.ok, null)
                            .create();

                    // Below Honeycomb the views are built with the support action bar's themed
                    // context instead of the activity.
                    Context uictx = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? activity : activity.getSupportActionBar().getThemedContext();

                    ScrollView scroller = new ScrollView(uictx);
                    // The list wraps its height so the scroll view can scroll it.
                    scroller.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    LinearLayout container = new LinearLayout(uictx);
                    container.setOrientation(LinearLayout.VERTICAL);
                    scroller.addView(container, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    dialog.setView(scroller);

                    // The header must be child 0, because the reuse branch above relies on that
                    // position to update its text.
                    TextView head = (TextView)LayoutInflater.from(uictx).inflate(LayoutIds.book_simple_list_head, container, false);
                    head.setText(intent.getStringExtra("messageOne"));
                    container.addView(head);

                    // Created after the header is added, so book rows from addBookItem follow it.
                    bld = new BookListDialog(activity.dialogs, dialog, kind, container, activity);
                    bld.addBookItem(intent.getStringExtra("bookTitle"), intent.getStringExtra("bookPath"), intent.getIntExtra("bookFormat", 0));
                    dialog.setOnDismissListener(bld);
                    activity.dialogs.append(kind, bld);
                    dialog.show();
                }
            }
        } else if (action.equals("DRM.BOOK_ABOUT_EXPIRE")) {
            processed = true;

            String bundle = intent.getStringExtra("bundleid");
            String title = intent.getStringExtra("title");
            // Both extras are required; without either one the broadcast is consumed silently.
            if ((bundle != null) && (title != null)) {
                Date expire = (Date)intent.getSerializableExtra("expire");
                if (expire != null) {
                    // commit writes the LastExtMsg.drm timestamp synchronously before the dialog
                    // is shown.
                    DocPreferences.openDocPrefs(bundle).edit().putLong("LastExtMsg.drm", System.currentTimeMillis()).commit();

                    // These DRM dialogs are not stored in dialogs, so each broadcast shows its own
                    // dialog; remind me just closes it.
                    new TrackedAlertDialogBuilder(activity).setTitle(StringIds.drm_about_expire_title)
                            .setMessage(activity.getString(StringIds.drm_about_expire_message, title, DateFormat.getDateInstance().format(expire)))
                            .setPositiveButton(StringIds.continue_, new DrmContinueListener(activity, bundle))
                            .setNegativeButton(StringIds.remind_me, null)
                            .show();
                }
            }
        } else if (action.equals("DRM.BOOK_EXPIRED")) {
            processed = true;

            String bundle = intent.getStringExtra("bundleid");
            String title = intent.getStringExtra("title");
            if ((bundle != null) && (title != null)) {
                // Unlike the about-to-expire case, no expiry date is needed to prompt.
                DocPreferences.openDocPrefs(bundle).edit().putLong("LastExtMsg.drm", System.currentTimeMillis()).commit();

                new TrackedAlertDialogBuilder(activity).setTitle(StringIds.drm_expired_title)
                        .setMessage(activity.getString(StringIds.drm_expired_message, title))
                        .setPositiveButton(StringIds.delete, new DrmDeleteListener(activity, bundle))
                        .setNegativeButton(StringIds.remind_me, null)
                        .show();
            }
        } else if (action.equals("Ralralio.USER_LOG_IN")) {
            // processed stays false here, so the delegate also receives the log-in broadcast.
            BookSyncService.promptSyncSetup(activity, null);
        }

        if (!processed && (delegate != null))
            delegate.onReceive(context, intent);
    }
}
