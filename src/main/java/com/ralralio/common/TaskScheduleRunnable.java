/*
 * Calls TaskScheduleService.startTaskService each time it runs.
 */
package com.ralralio.common;

final class TaskScheduleRunnable implements Runnable {

	final Ralralio ralralio;


	TaskScheduleRunnable(Ralralio ralralio) {
		this.ralralio = ralralio;
	}


	@Override
    public final void run() {
		TaskScheduleService.startTaskService();
	}
}
