/*
 * Represents one refresh of a platform. The constructor takes a new refresh ID from the storage
 * and the platform's refresher. run passes the task to that refresher, and finish then records the
 * elapsed time and asks the storage to clean the task up.
 */
package com.hp.asd.spm.server.discovery;

import com.hp.asd.spm.common.discovery.Constants;

import java.util.TimerTask;

import org.apache.log4j.Logger;

public class RefreshTask extends TimerTask implements Constants
{
    protected Logger m_log = Logger.getLogger(RefreshTask.class);

    protected SystemMapStorage m_storage;

    protected long m_refreshid;

    protected Object m_context;

    protected Refresher m_refresher;

    protected long m_duration;
    
    protected Platform m_platform;

    /**
     * Constructor.
     */
    protected RefreshTask(SystemMapStorage storage, Platform platform,
            Object context)
    {
        m_context = context;
        m_platform = platform;
        m_storage = storage;
        m_refreshid = m_storage.getNextRefreshID();
        // The refresher is read once, here, so a later change to the platform's refresher does not
        // affect this task.
        m_refresher = m_platform.m_refresher;
        m_log.debug("RefreshTask " + m_refreshid + ": platform " + 
            m_platform.getID() + ", class " + m_refresher.getClass().getName());
    }
    
    /**
     * Gets a platform.
     * 
     * @return Platform
     */
    public Platform getPlatform()
    {
        return m_platform;
    }

    /**
     * Runs the scheduled task by handing it to the platform's refresher.
     */
    public synchronized void run()
    {
        m_log.debug("RefreshTask " + m_refreshid + ": running");

        // This field holds the start time until finish subtracts it, which turns the field into
        // the elapsed duration.
        m_duration = System.currentTimeMillis();
        m_refresher.refresh(this);
    }

    /**
     * Finishes a task and cleans it up.
     */
    public synchronized void finish()
    {
        m_duration = System.currentTimeMillis() - m_duration;
        m_storage.cleanupTask(this);
        m_log.debug("RefreshTask " + m_refreshid + ": finished " + m_duration
                + " ms");
    }
}
