/*
 * Checks that ServerClock keeps its id, and a time no earlier than the saved one, when the
 * singleton is rebuilt. The active network is cleared first, and setting instance to null makes
 * getInstance build a new clock, which must read back the saved state.
 */
package com.ralralio.common.utility;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.os.Looper;

import com.ralralio.common.Ralralio;

import java.time.Duration;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The server clock: its state is saved encrypted and read back after a restart. */
@RunWith(RobolectricTestRunner.class)
public class ServerClockTest {
	@Test
	public void survivesRestart() {
		shadowOf((ConnectivityManager) Ralralio.getInstance().getSystemService("connectivity")).setActiveNetworkInfo(null);
		ServerClock.instance = null;
		ServerClock clock = ServerClock.getInstance();
		UUID id = clock.id;
		// the ticker saves every five minutes
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
		// Read after the five-minute save, so that the restarted clock has this value or a later
		// one to restore.
		long saved = clock.getCurrentTime();

		ServerClock.instance = null;
		ServerClock restarted = ServerClock.getInstance();
		assertEquals(id, restarted.id);
		// The check is at least rather than equal, since the restored time may only have moved
		// forward from the saved value.
		assertTrue(restarted.getCurrentTime() >= saved);
	}
}
