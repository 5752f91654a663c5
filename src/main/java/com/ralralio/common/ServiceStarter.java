/*
 * Runnable that starts a new SchedulerThread pass for the service unless a worker thread is
 * already set.
 */
package com.ralralio.common;

final class ServiceStarter implements Runnable {
    final TaskScheduleService service;

    ServiceStarter(TaskScheduleService service) {
        this.service = service;
    }
    
    @Override
    public final void run() {
        if (service.workerThread == null) {
            service.workerThread = new SchedulerThread(service);
            service.workerThread.start();
        }
    }
}
