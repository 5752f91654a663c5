/*
 * Runnable that stops the service, passing its recorded lastStartId to stopSelf.
 */
package com.ralralio.common;

final class ServiceStopper implements Runnable {
    final TaskScheduleService service;

    ServiceStopper(TaskScheduleService service) {
        this.service = service;
    }
    
    @Override
    public final void run() {
        service.stopSelf(service.lastStartId);
    }
}
