/*
 * Delivers error messages and book install or update reports, first as local broadcasts to
 * whichever BaseActivity is in the foreground, and only as system notifications when nothing
 * receives them. Install and update notifications use fixed ids 2 and 3 and collect titles in
 * shared static lists, so repeated events update one notification with a count and an inbox list.
 * Tapping or clearing such a notification sends a Ralralio.NotifCleared broadcast, which onReceive
 * handles by emptying the matching list and, for a tap, starting the stored viewer or library
 * intent.
 */
package com.ralralio.common.utility;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.ralralio.common.HSLActivity;
import com.ralralio.common.Ralralio;
import com.ralralio.common.StringIds;
import com.ralralio.common.document.Document;

import java.io.File;
import java.util.ArrayList;

/**
 * Titles accumulate in these lists while a book notification stays posted. The
 * "Ralralio.NotifCleared" broadcast handled in onReceive empties them, and every access locks the
 * list itself.
 */
public final class NotificationReceiver extends BroadcastReceiver {
    /**
     * Titles of installs reported since the install notification was last tapped or cleared; the
     * list's size chooses between the one-title and many-title layouts.
     */
    static final ArrayList installedTitles = new ArrayList();
    /**
     * The same for updates, paired with notification id 3.
     */
    static final ArrayList updatedTitles = new ArrayList();

    public static void showMessage(int kind, String message) {
        Ralralio app = Ralralio.getInstance();

        Intent intent = new Intent("Ralralio.SHOW_MESSAGE");
        intent.putExtra("kind", kind);
        intent.putExtra("title", app.getString(StringIds.error));
        intent.putExtra("message", message);

        // sendBroadcast returns false when no registered receiver matches, meaning no BaseActivity
        // is resumed; kind 0 messages are then dropped, and any other kind becomes an error
        // notification.
        if (!LocalBroadcastManager.getInstance(app).sendBroadcast(intent) && kind != 0) {
            NotificationManager nman = (NotificationManager)app.getSystemService("notification");

            NotificationCompat.Builder bldr = new NotificationCompat.Builder(app).setSmallIcon(android.R.drawable.stat_notify_error);
            bldr.setContentTitle(app.getString(StringIds.app_name));
            bldr.setContentText(message);

            Intent hslIntent = new Intent(app, HSLActivity.class);
            bldr.setContentIntent(PendingIntent.getActivity(app, 0, hslIntent, 0));

            // The notification id is the kind, so a later message of the same kind replaces the
            // earlier notification instead of adding another.
            nman.notify(kind, bldr.setAutoCancel(true).build());
        }
    }

    /**
     * Reports a finished install. The extras mirror what DialogEventReceiver reads for
     * "Ralralio.SHOW_BOOKS". The format travels as its ordinal and is turned back with
     * values()[format].
     */
    public static void notifyBookInstalled(String title, File basePath, Document.Format format) {
        Ralralio app = Ralralio.getInstance();

        Intent intent = new Intent("Ralralio.SHOW_BOOKS");
        // Kind 2 is also the dialog slot in DialogEventReceiver and, below, the notification id
        // and pending-intent request code.
        intent.putExtra("kind", 2);
        intent.putExtra("title", app.getString(StringIds.book_installed));
        intent.putExtra("messageOne", app.getString(StringIds.book_installed_list_one));
        intent.putExtra("messageMany", app.getString(StringIds.book_installed_list_many));
        intent.putExtra("bookTitle", title);
        intent.putExtra("bookPath", basePath.getAbsolutePath());
        intent.putExtra("bookFormat", format.ordinal());

        if (!LocalBroadcastManager.getInstance(app).sendBroadcast(intent)) {
            NotificationCompat.Builder bldr = new NotificationCompat.Builder(app).setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setTicker(app.getString(StringIds.book_installed));
            bldr.setContentTitle(app.getString(StringIds.book_installed));
            NotificationCompat.Builder notif = bldr.setAutoCancel(true);

            Intent cleared = new Intent("Ralralio.NotifCleared");
            cleared.putExtra("kind", 2);
            notif.setDeleteIntent(PendingIntent.getBroadcast(app, 2, cleared, 0));

            synchronized (installedTitles) {
                // Chosen before the title is added: when the list is empty the tap opens this
                // book's viewer, while from the second install on it opens HSLActivity.
                Intent vi = installedTitles.isEmpty() ?
                        Ralralio.getInstance().createViewerIntent(basePath) :
                        new Intent(app, HSLActivity.class);
                // NEW_TASK is required because onReceive starts this intent from a receiver
                // context rather than an activity.
                vi.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // A tap goes through onReceive, which empties the list and then opens vi.
                Intent open = new Intent(cleared).setClass(app, NotificationReceiver.class);
                open.putExtra("open", vi);
                // FLAG_UPDATE_CURRENT replaces the open extra on an existing matching pending
                // intent, so the tap always carries the latest vi; the class set on open keeps it
                // distinct from the delete intent, which has the same action and request code.
                PendingIntent tap = PendingIntent.getBroadcast(app, 2, open, PendingIntent.FLAG_UPDATE_CURRENT);

                // Adding, sizing and iterating all happen under one lock, so they see the same
                // list.
                installedTitles.add(title);

                // For example, the first install shows the one-title text with its title; a second
                // install before clearing gives size 2, the many-title text, number 2 and both
                // titles as inbox lines.
                if (installedTitles.size() == 1) {
                    notif.setContentText(app.getString(StringIds.book_installed_one, title));
                    notif.setContentIntent(tap);
                } else {
                    notif.setContentText(app.getString(StringIds.book_installed_many));
                    notif.setContentIntent(tap);
                    notif.setNumber(installedTitles.size());

                    NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
                    for (Object t : installedTitles) {
                        style.addLine((String)t);
                    }
                    notif.setStyle(style);
                }
            }

            NotificationManager nman = (NotificationManager)app.getSystemService("notification");
            // Id 2 is reused, so the posted notification is replaced with the grown list.
            nman.notify(2, notif.build());
        }
    }

    /**
     * Mirrors notifyBookInstalled step for step, but with kind 3, the update strings and
     * updatedTitles, so the two notifications and their lists never mix.
     */
    public static void notifyBookUpdated(String title, File basePath, Document.Format format) {
        Ralralio app = Ralralio.getInstance();

        Intent intent = new Intent("Ralralio.SHOW_BOOKS");
        intent.putExtra("kind", 3);
        intent.putExtra("title", app.getString(StringIds.book_updated));
        intent.putExtra("messageOne", app.getString(StringIds.book_updated_list_one));
        intent.putExtra("messageMany", app.getString(StringIds.book_updated_list_many));
        intent.putExtra("bookTitle", title);
        intent.putExtra("bookPath", basePath.getAbsolutePath());
        intent.putExtra("bookFormat", format.ordinal());

        if (!LocalBroadcastManager.getInstance(app).sendBroadcast(intent)) {
            NotificationCompat.Builder bldr = new NotificationCompat.Builder(app).setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setTicker(app.getString(StringIds.book_updated));
            bldr.setContentTitle(app.getString(StringIds.book_updated));
            NotificationCompat.Builder notif = bldr.setAutoCancel(true);

            Intent cleared = new Intent("Ralralio.NotifCleared");
            cleared.putExtra("kind", 3);
            notif.setDeleteIntent(PendingIntent.getBroadcast(app, 3, cleared, 0));

            synchronized (updatedTitles) {
                Intent vi = updatedTitles.isEmpty() ?
                        Ralralio.getInstance().createViewerIntent(basePath) :
                        new Intent(app, HSLActivity.class);
                vi.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // As with installs, the tap routes through onReceive, which clears updatedTitles
                // before opening vi.
                Intent open = new Intent(cleared).setClass(app, NotificationReceiver.class);
                open.putExtra("open", vi);
                PendingIntent tap = PendingIntent.getBroadcast(app, 3, open, PendingIntent.FLAG_UPDATE_CURRENT);

                updatedTitles.add(title);

                if (updatedTitles.size() == 1) {
                    notif.setContentText(app.getString(StringIds.book_updated_one, title));
                    notif.setContentIntent(tap);
                } else {
                    notif.setContentText(app.getString(StringIds.book_updated_many));
                    notif.setContentIntent(tap);
                    notif.setNumber(updatedTitles.size());
                    NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
                    for (Object t : updatedTitles) {
                        style.addLine((String)t);
                    }
                    notif.setStyle(style);
                }
            }

            NotificationManager nman = (NotificationManager)app.getSystemService("notification");
            nman.notify(3, notif.build());
        }
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // The delete intent and the tap intent share this action; only the tap carries an open
        // extra.
        if ("Ralralio.NotifCleared".equals(action)) {
            int kind = intent.getIntExtra("kind", 0);
            // Any other kind, including the default 0, clears nothing but still starts an open
            // extra if one is present.
            if (kind == 2) {
                synchronized (installedTitles) {
                    installedTitles.clear();
                }
            } else if (kind == 3) {
                synchronized (updatedTitles) {
                    updatedTitles.clear();
                }
            }
            Intent open = intent.getParcelableExtra("open");
            if (open != null) {
                // Started after clearing, so the next report begins a fresh list with a
                // single-title notification.
                context.startActivity(open);
            }
        }
    }
}
