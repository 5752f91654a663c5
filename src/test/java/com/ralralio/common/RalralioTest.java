/*
 * Checks what application start-up leaves behind under Robolectric. The application's shadow lists
 * the registered receivers, which must include ConnectivityReceiver and NotificationReceiver.
 * TaskScheduleService's static task map must hold a LibraryMaintenance under "Library". The first
 * started service must be LibraryService with the Library.INIT action.
 */
package com.ralralio.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.ralralio.common.library.LibraryMaintenance;
import com.ralralio.common.library.LibraryService;
import com.ralralio.common.utility.NotificationReceiver;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

/** The app start: Ralralio.onCreate, run by Robolectric from the manifest's application. */
@RunWith(RobolectricTestRunner.class)
public class RalralioTest {
	@Test
	public void startRegistersReceiversAndStartsServices() {
		ShadowApplication app = shadowOf(Ralralio.getInstance());
		List<Class<?>> receivers = new ArrayList<>();
		for (ShadowApplication.Wrapper w : app.getRegisteredReceivers())
			receivers.add(w.getBroadcastReceiver().getClass());
		assertTrue(receivers.contains(ConnectivityReceiver.class));
		assertTrue(receivers.contains(NotificationReceiver.class));
		assertTrue(TaskScheduleService.registeredTasks.get("Library") instanceof LibraryMaintenance);

		Intent init = app.getNextStartedService();
		assertEquals(LibraryService.class.getName(), init.getComponent().getClassName());
		assertEquals("Library.INIT", init.getAction());
		// Start-up work posted to the main looper runs only when the looper is idled, so
		// TaskScheduleService is looked for among all started services only after this.
		shadowOf(Looper.getMainLooper()).idle();
		boolean taskService = false;
		for (Intent i : app.getAllStartedServices())
			taskService |= TaskScheduleService.class.getName().equals(i.getComponent().getClassName());
		assertTrue(taskService);
	}
}
