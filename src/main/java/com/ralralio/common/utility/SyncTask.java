/*
 * Fetches server time in the background and, on success, makes it ServerClock's new base and saves
 * it at once. On failure, including a null reply, it reposts the ServerClock after a 60000 delay,
 * and its run checks the network and tries again.
 */
package com.ralralio.common.utility;

import android.os.AsyncTask;
import android.os.SystemClock;

import com.ralralio.common.Ralralio;
import com.ralralio.common.store.api.StoreService;

import java.util.Date;

final class SyncTask extends AsyncTask
{

    final ServerClock owner;

    SyncTask(ServerClock serverclock)
    {
        super();
        owner = serverclock;
    }

    private Date fetchServerTime()
    {
        Date date;
        try
        {
            date = StoreService.createApi().tictoc();
            // Base and elapsedAtSync are set together under the lock that getCurrentTime uses, so
            // a reader never mixes old and new values.
            synchronized(owner)
            {
                owner.baseTime = date.getTime();
                owner.elapsedAtSync = SystemClock.elapsedRealtime();
                ServerClock.saveState(owner.baseTime, System.currentTimeMillis(), owner.id);
            }
        }
        catch(Throwable throwable)
        {
            date = null;
        }
        return date;
    }

    protected final Object doInBackground(Object aobj[])
    {
        return fetchServerTime();
    }

    protected final void onPostExecute(Object obj)
    {
        if((Date)obj == null)
            Ralralio.postOnMainDelayed(owner, 60000L);
    }
}
