/*
 * Keeps an app-wide time estimate in milliseconds, as a base time plus the monotonic time elapsed
 * since that base was set. The base starts from an encrypted record in the appprivate preferences,
 * or else from the wall clock. SyncTask replaces it with server time, and ClockTicker periodically
 * rebases and saves it. getInstance creates the single instance and starts both.
 */
package com.ralralio.common.utility;

import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import com.ralralio.common.Ralralio;

import java.util.UUID;

public final class ServerClock
    implements Runnable
{

    /**
     * Random unless the saved record has a readable third field; it is written back with every
     * save.
     */
    public UUID id;
    static final byte key[] = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
        0, 0, 0, 0, 0, 0
    };
    static ServerClock instance;
    /**
     * The estimated time at the moment elapsedAtSync was taken. Both fields change together under
     * the instance lock.
     */
    long baseTime;
    long elapsedAtSync;

    private ServerClock()
    {
        id = UUID.randomUUID();
        try
        {
            SharedPreferences sharedpreferences = Ralralio.getInstance().getSharedPreferences("appprivate", 0);
            String s = sharedpreferences.getString("st", null);
            if(s != null)
            {
                PasswordCipher passwordcipher = new PasswordCipher(key);
                // Stored state: "<clock time> <wall time when saved> <id>"
                String as[] = org.apache.commons.lang3.StringUtils.split(passwordcipher.decrypt(Base64.decode(s, 0)));
                if(as.length >= 2)
                {
                    if(as.length > 2)
                    {
                        try
                        {
                            id = UUID.fromString(as[2]);
                        }
                        catch(Throwable throwable) { }
                    }
                    baseTime = Long.parseLong(as[0]);
                    long l = Long.parseLong(as[1]);
                    long l1 = System.currentTimeMillis();
                    elapsedAtSync = SystemClock.elapsedRealtime();
                    // Downtime is measured by the wall clock. Example: saved 1,000,000 at wall
                    // time 900,000, now 960,000, gives base 1,060,000. If the wall clock is behind
                    // the save time, the base is kept and nothing is written.
                    long l2 = l1 - l;
                    if(l2 > 0L)
                    {
                        baseTime = l2 + baseTime;
                        writeState(sharedpreferences, passwordcipher, baseTime, l1, id);
                    }
                    return;
                }
            }
        }
        catch(Throwable throwable1)
        {
            if(Ralralio.getInstance().isDebuggable())
                Log.wtf("Ralralio", throwable1);
        }
        // Reached with no record, fewer than two fields, or any error; id may already hold a
        // restored value.
        baseTime = System.currentTimeMillis();
        elapsedAtSync = SystemClock.elapsedRealtime();
    }

    public static ServerClock getInstance()
    {
        if(instance == null)
        {
            ServerClock serverclock = new ServerClock();
            instance = serverclock;
            // The first tick comes after the 300000 delay, while run starts a sync attempt
            // immediately.
            Ralralio.postOnMainDelayed(new ClockTicker(serverclock), 300000L);
            serverclock.run();
        }
        return instance;
    }

    static void saveState(long l, long l1, UUID uuid)
    {
        writeState(Ralralio.getInstance().getSharedPreferences("appprivate", 0), new PasswordCipher(key), l, l1, uuid);
    }

    /**
     * Encrypts the space-separated record, Base64-encodes it and commits it under "st", where the
     * constructor reads it back.
     */
    private static void writeState(SharedPreferences sharedpreferences, PasswordCipher passwordcipher, long l, long l1, UUID uuid)
    {
        String s = Base64.encodeToString(passwordcipher.encrypt((new StringBuilder()).append(l).append(" ").append(l1).append(" ").append(uuid.toString()).toString()), 0);
        sharedpreferences.edit().putString("st", s).commit();
    }

    public final long getCurrentTime()
    {
        long l;
        synchronized(this)
        {
            // Example: base 5000 set at elapsed 100, read at elapsed 350, gives 5250.
            l = baseTime + (SystemClock.elapsedRealtime() - elapsedAtSync);
        }
        return l;
    }

    /**
     * Without a network, it retries itself after a 60000 delay.
     */
    public final void run()
    {
        if(Ralralio.getInstance().isNetworkAvailable())
            Ralralio.executeTask(new SyncTask(this), new Void[0]);
        else
            Ralralio.postOnMainDelayed(this, 60000L);
    }

}
