package com.ralralio.common.utility;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.ralralio.common.Ralralio;
import com.ralralio.common.document.Document;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Book notifications while no activity is in front: one notification per kind, listing the books. */
@RunWith(RobolectricTestRunner.class)
public class NotificationReceiverTest {
	@Test
	public void installedBooksShareOneNotificationAndDismissOrTapClearsOnlyItsList() throws Exception {
		NotificationManager nm = (NotificationManager) Ralralio.getInstance().getSystemService("notification");
		File dir = new File("/books/x");
		// activities that earlier tests left resumed stay registered with the process-wide
		// LocalBroadcastManager and would take the message as the activity in front
		Field lbm = LocalBroadcastManager.class.getDeclaredField("mInstance");
		lbm.setAccessible(true);
		lbm.set(null, null);
		NotificationReceiver.installedTitles.clear();
		NotificationReceiver.updatedTitles.clear();
		NotificationReceiver.notifyBookUpdated("U1", dir, Document.Format.EPUB);
		NotificationReceiver.notifyBookInstalled("A", dir, Document.Format.EPUB);
		NotificationReceiver.notifyBookInstalled("B", dir, Document.Format.EPUB);
		Notification installed = shadowOf(nm).getNotification(2);
		assertEquals(2, installed.number);
		assertEquals(Arrays.asList("A", "B"), Arrays.asList(installed.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)));

		installed.deleteIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		NotificationReceiver.notifyBookInstalled("C", dir, Document.Format.EPUB);
		NotificationReceiver.notifyBookUpdated("U2", dir, Document.Format.EPUB);
		assertEquals(0, shadowOf(nm).getNotification(2).number);
		Notification updated = shadowOf(nm).getNotification(3);
		assertEquals(Arrays.asList("U1", "U2"), Arrays.asList(updated.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)));

		// a tap, which also dismisses the notification, opens the book and starts a fresh list
		shadowOf(nm).getNotification(2).contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(shadowOf(Ralralio.getInstance()).getNextStartedActivity());
		NotificationReceiver.notifyBookInstalled("D", dir, Document.Format.EPUB);
		assertEquals(0, shadowOf(nm).getNotification(2).number);
	}
}
