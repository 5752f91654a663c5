/*
 * Starts a background update check with UpdateCheckTask when the network is available. It then
 * stores the current time in the default shared preferences under "UpdateCheckTimestamp". Without
 * a network it does nothing, so the stored timestamp keeps its old value.
 */
package com.ralralio.common.library;

import android.preference.PreferenceManager;

import com.ralralio.common.Ralralio;

public final class UpdateCheckRunnable
    implements Runnable
{

    public UpdateCheckRunnable()
    {
    }

    @Override
    public final void run()
    {
        if(Ralralio.getInstance().isNetworkAvailable())
        {
            Ralralio.executeTask(new UpdateCheckTask(), new Void[0]);
            android.content.SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(Ralralio.getInstance()).edit();
            editor.putLong("UpdateCheckTimestamp", System.currentTimeMillis());
            editor.commit();
        }
    }
}
