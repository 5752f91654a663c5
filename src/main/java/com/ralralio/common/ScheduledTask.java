/*
 * Contract the scheduler polls: whether to run, then the delay before rerunning.
 */
package com.ralralio.common;

import android.content.Context;

public interface ScheduledTask {
    boolean shouldRun(Context context);
    long getDelay();
}
