package com.ralralio.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The task scheduler: registered tasks run on SchedulerThread and the next pass follows the shortest delay. */
@RunWith(RobolectricTestRunner.class)
public class TaskScheduleServiceTest {
	@Test
	public void throwingTaskDoesNotStopTheOthers() throws Exception {
		AtomicInteger runs = new AtomicInteger();
		TaskScheduleService.registeredTasks.clear();
		TaskScheduleService.registerTask("throws", new ScheduledTask() {
			public boolean shouldRun(Context context) { throw new IllegalStateException("broken task"); }
			public long getDelay() { return 1000; }
		});
		TaskScheduleService.registerTask("counts", new ScheduledTask() {
			public boolean shouldRun(Context context) { runs.incrementAndGet(); return true; }
			public long getDelay() { return 60000; }
		});
		TaskScheduleService service = Robolectric.buildService(TaskScheduleService.class).create().get();
		assertEquals(1, service.onStartCommand(null, 0, 1)); // START_STICKY
		for (int pass = 1; pass <= 2; pass++) {
			for (int i = 0; i < 500 && (passDone(service) == null || runs.get() < pass); i++)
				Thread.sleep(10);
			assertEquals(pass, runs.get());
			// the next pass is due after the counting task's delay
			assertTrue(passDone(service) instanceof ServiceStarter);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60000));
		}
		TaskScheduleService.registeredTasks.clear();
	}

	/** The runnable posted at the end of the pass, or null while the pass runs. */
	static Runnable passDone(TaskScheduleService service) {
		synchronized (service) {
			return service.workerThread == null ? service.cleanupRunnable : null;
		}
	}
}
