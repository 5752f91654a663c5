/*
 * Runs one scheduling pass for TaskScheduleService off the main thread. It asks each registered
 * task whether it should run and takes the smallest positive delay, but only among tasks that said
 * yes. Under the service's lock it clears workerThread and posts a cleanup runnable on the main
 * thread. That runnable is a ServiceStarter after that delay, which begins the next pass, or a
 * ServiceStopper after 5000 ms when no running task wants a rerun.
 */
package com.ralralio.common;

import android.util.Log;

import java.util.ArrayList;

final class SchedulerThread extends Thread {
    final TaskScheduleService service;

    SchedulerThread(TaskScheduleService service) {
        this.service = service;
    }
    
    @Override
    public final void run() {
        ArrayList<ScheduledTask> tasks = new ArrayList<ScheduledTask>();
        
        for (String taskName : TaskScheduleService.registeredTasks.keySet()) {
            ScheduledTask task = TaskScheduleService.registeredTasks.get(taskName);
            // A failing check is logged and skipped, so later tasks and passes still run.
            try {
                if (task.shouldRun(service)) {
                    tasks.add(task);
                }
            }
            catch (Throwable e) {
                Log.wtf("Ralralio", e);
            }
        }
        
        // Zero also means that no delay has been found yet; for example, delays 0, 3000 and 1000
        // give 1000.
        long minDelay = 0;
        for (ScheduledTask task : tasks) {
            try {
                long delay = task.getDelay();
                if (delay > 0) {    // delay of 0 means the task shouldn't be relaunched
                    if (minDelay == 0) {
                        minDelay = delay;
                    } else {
                        minDelay = Math.min(minDelay, delay);
                    }
                }
            }
            catch (Throwable e) {
                Log.wtf("Ralralio", e);
            }
        }
        
        synchronized (service) {
            service.workerThread = null;
            if (minDelay > 0) {
                service.cleanupRunnable = new ServiceStarter(service);
                Ralralio.postOnMainDelayed(service.cleanupRunnable,
                        minDelay);
            } else {
                // no task asked to be run again: stop the service after a short delay
                service.cleanupRunnable = new ServiceStopper(service);
                Ralralio.postOnMainDelayed(service.cleanupRunnable,
                        5000L);
            }
        }
    }
    
}
