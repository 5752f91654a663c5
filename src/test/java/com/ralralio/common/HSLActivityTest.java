/*
 * Checks the home activity as the launcher intent starts it: which drawer entries it lists and how
 * it switches fragments, which view it opens at start online and offline, exiting on a double back
 * press, limiting book imports on a restart, and how it reacts to connectivity broadcasts. Every
 * activity a test launches is recorded, so that close() can tear it down after each test.
 */
package com.ralralio.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;

import com.ralralio.common.library.LibraryFragment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The home screen, started from the manifest's launcher intent. */
@RunWith(RobolectricTestRunner.class)
public class HSLActivityTest {
	final List<ActivityController<? extends HSLActivity>> launched = new ArrayList<>();

	/**
	 * Looks up the launcher activity named in the manifest and builds it with setup, which runs it
	 * through create, start and resume. asSubclass fails if that activity is not an HSLActivity.
	 */
	ActivityController<? extends HSLActivity> launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		launched.add(Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(HSLActivity.class), launch).setup());
		return launched.get(launched.size() - 1);
	}

	/** Activities left resumed would stay registered with the process-wide LocalBroadcastManager. */
	@After
	public void close() {
		// Each activity is paused, stopped and then destroyed, in the same order as a real
		// teardown.
		for (ActivityController<? extends HSLActivity> c : launched)
			c.pause().stop().destroy();
	}

	@Test
	public void drawerListsItemsAndSelectingShowsTheFragment() throws Exception {
		HSLActivity a = launch().get();
		List<String> keys = new ArrayList<>();
		for (DrawerItem item : ((DrawerAdapter) a.drawerList.getAdapter()).items)
			keys.add(item.key);
		assertEquals(Arrays.asList("home", "store", "library", "purchases", "about"), keys);
		assertEquals("home", a.fragmentTag);

		// Position 2 is "library" in the key list checked above. Idling the main looper lets the
		// posted fragment transaction run before the fragments are checked.
		a.drawerList.performItemClick(null, 2, 0);
		shadowOf(Looper.getMainLooper()).idle();
		Fragment library = a.getSupportFragmentManager().findFragmentByTag("library");
		assertTrue(library instanceof LibraryFragment);
		assertTrue(library.isVisible());
		assertTrue(a.getSupportFragmentManager().findFragmentByTag("home").isHidden());
		// The chosen view is saved under "CurrentView.store", which is the key the start test
		// seeds.
		assertEquals("library", PreferenceManager.getDefaultSharedPreferences(a).getString("CurrentView.store", null));
	}

	@Test
	public void startSelectsLastViewOrLibraryWhenOffline() throws Exception {
		// commit writes the key synchronously, so the launch that follows reads "about".
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("CurrentView.store", "about").commit();
		assertEquals("about", launch().get().fragmentTag);
		// With no active network, the saved "about" is ignored and the activity opens the library
		// instead.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService("connectivity")).setActiveNetworkInfo(null);
		assertEquals("library", launch().get().fragmentTag);
	}

	@Test
	public void backPressedTwiceExits() throws Exception {
		HSLActivity a = launch().get();
		a.onBackPressed();
		assertFalse(a.isFinishing());
		assertEquals(a.getString(StringIds.press_again_to_exit), ShadowToast.getTextOfLatestToast());
		// the first press is forgotten after 3 s
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		a.onBackPressed();
		assertFalse(a.isFinishing());
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}

	@Test
	public void importsBooksAtMostEveryTenMinutes() throws Exception {
		ActivityController<? extends HSLActivity> c = launch();
		// Runs the same activity through a second start. The count of 1 shows that the restart did
		// not ask for another import.
		c.pause().stop().start();
		int imports = 0;
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices())
			if ("Library.IMPORT_BOOKS".equals(i.getAction()))
				imports++;
		assertEquals(1, imports);
	}

	@Test
	public void connectivityChangeReachesTheHomeScreen() throws Exception {
		HSLActivity a = launch().get();
		// The runnable fails the test if it ever runs. The test passes only if the offline
		// broadcast drops it before its 1 s delay ends and also clears the field.
		Runnable pending = () -> fail("ran while offline");
		a.pendingRunnable = pending;
		Ralralio.postOnMainDelayed(pending, 1000);
		a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertNull(a.pendingRunnable);

		// Clears the earlier service starts, so that the next check sees only what the reconnect
		// starts.
		shadowOf(a.getApplication()).clearStartedServices();
		// Without EXTRA_NO_CONNECTIVITY the broadcast means the device is online again, and that
		// must start TaskScheduleService.
		a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(TaskScheduleService.class.getName(), shadowOf(a.getApplication()).getNextStartedService().getComponent().getClassName());
	}
}
