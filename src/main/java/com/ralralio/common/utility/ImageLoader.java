/*
 * Queues image decode requests and runs up to three DecodeTask workers at once, one per slot in
 * workers. Requests are taken first in, first out. A finishing worker pulls the next pending
 * request into its own slot.
 */
package com.ralralio.common.utility;

import java.util.ArrayList;

public final class ImageLoader
{

    public ArrayList pending;
    DecodeTask workers[];

    public ImageLoader()
    {
        pending = new ArrayList();
        workers = new DecodeTask[3];
    }

    /**
     * Precondition: pending is not empty and slot i is free.
     */
    void startWorker(int i)
    {
        LoadRequest loadrequest = (LoadRequest)pending.get(0);
        pending.remove(0);
        loadrequest.slot = i;
        workers[i] = new DecodeTask(this);
        workers[i].execute(new LoadRequest[] {
            loadrequest
        });
    }

    /**
     * If all three slots are busy, the request waits in pending.
     */
    public final void submit(String s, int i, BitmapCallback bitmapcallback)
    {
        pending.add(new LoadRequest(s, i, bitmapcallback));
        int j = 0;
        do
        {
            if(j >= workers.length)
                break;
            if(workers[j] == null)
            {
                startWorker(j);
                break;
            }
            j++;
        } while(true);
    }
}
