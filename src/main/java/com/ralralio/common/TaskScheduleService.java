/*
 * Keeps a static registry of named ScheduledTask objects and runs as a sticky, start-only service.
 * registerTask adds or replaces a task by name and sets bit 1 of serviceFlags, which isStarted()
 * reports; the service itself is started through startTaskService using the application instance.
 * Each start cancels any pending cleanup runnable on the main thread and runs a ServiceStarter
 * inline while holding the service's lock.
 */
package com.ralralio.common;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.ConcurrentHashMap;

public class TaskScheduleService extends Service
{

    public static boolean isStarted()
    {
        // Reports only whether registerTask has ever been called, not whether the service is
        // running.
        boolean flag = false;
        if ((serviceFlags & 1) != 0)
            flag = true;
        return flag;
    }

    public static void registerTask(String s, ScheduledTask scheduledtask)
    {
        serviceFlags = serviceFlags | 1;
        // A task registered under an existing name replaces the earlier one.
        registeredTasks.put(s, scheduledtask);
    }

    public static void startTaskService()
    {
        // Does nothing if the application instance isn't set yet or has been cleared.
        Context context = Ralralio.getInstance();
        if (context != null)
            context.startService(new Intent(context, TaskScheduleService.class));
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Returning null makes the service start-only; clients can't bind to it.
        return null;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (cleanupRunnable != null)
            Ralralio.cancelOnMainThread(cleanupRunnable);
    }

    @Override
    public int onStartCommand(Intent intent, int i, int j)
    {
        synchronized (this)
        {
            if (cleanupRunnable != null)
                Ralralio.cancelOnMainThread(cleanupRunnable);
            (new ServiceStarter(this)).run();
        }
        lastStartId = j;
        // The system restarts the service after a kill, with a null intent.
        return Service.START_STICKY;
    }

    /**
     * A pending main-thread runnable, cancelled on every start and on destroy so that it can't run
     * after either.
     */
    Runnable cleanupRunnable;
    int lastStartId;
    static ConcurrentHashMap<String, ScheduledTask> registeredTasks = new ConcurrentHashMap<String, ScheduledTask>();
    static int serviceFlags = 0;
    Thread workerThread;
}
