/*
 * Timer task that polls console status from Cmfmgr and passes it to the storage together with the
 * delay before the next poll.
 */
package com.hp.asd.spm.server.discovery;

import java.util.HashMap;
import java.util.TimerTask;

class ConsoleStatusTask extends TimerTask
{
    private final SystemMapStorage storage;

    ConsoleStatusTask(SystemMapStorage storage)
    {
        this.storage = storage;
    }

    public void run()
    {
        // Poll more often while clients are subscribed to updates.
        long next = 30000L;
        // getNumUsers counts every live UpdateQueue, whatever its subscriptions, so one open queue
        // shortens the delay.
        if (UpdateQueue.getNumUsers() > 0)
        {
            next = 5000L;
        }
        HashMap consolesStatus = Cmfmgr.getConsolesStatus();
        storage.refreshConsoleStatus(consolesStatus, next);
    }
}
