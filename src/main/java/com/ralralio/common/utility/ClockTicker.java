/*
 * Periodically folds the time elapsed since the last sync into the owning ServerClock's base time
 * and saves the result, so a restart resumes from a recent saved value. It reposts itself after
 * each run.
 */
package com.ralralio.common.utility;

import android.os.SystemClock;

import com.ralralio.common.Ralralio;

final class ClockTicker
    implements Runnable
{

    final ServerClock owner;

    ClockTicker(ServerClock serverclock)
    {
        owner = serverclock;
    }

    public final void run()
    {
        long l = SystemClock.elapsedRealtime();
        synchronized(owner)
        {
            // Rebasing leaves getCurrentTime unchanged, because baseTime grows by exactly as much
            // as elapsedAtSync moves forward. Example: base 1000 synced at 50, now 80, gives base
            // 1030 synced at 80.
            long l1 = l - owner.elapsedAtSync;
            if(l1 > 0L)
            {
                ServerClock serverclock = owner;
                serverclock.baseTime = l1 + serverclock.baseTime;
                owner.elapsedAtSync = l;
                ServerClock.saveState(owner.baseTime, System.currentTimeMillis(), owner.id);
            }
        }
        // 0x493e0 equals 300000, the same delay getInstance uses before the first tick.
        Ralralio.postOnMainDelayed(this, 0x493e0L);
    }
}
