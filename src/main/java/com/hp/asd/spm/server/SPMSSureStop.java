package com.hp.asd.spm.server;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Provides a thread whose job is to make sure that a thread
 * really does stop before a specified time.
 * This class itself is an active object, running as a daemon.
 * This class is a singleton since only one such object is needed.
 */
public class SPMSSureStop {

    //
    // instance variables
    //

    private static SPMSSureStop m_SPMSSureStop;
    private List m_stopList;
    private List m_pendingList;
    private Thread m_internalThread = null;
    private static Logger m_log;


    //
    // methods
    //

    /**
     *  Return the single instance, creating it on first use.
     */
    static synchronized public SPMSSureStop spmsSureStop() {
        if (m_SPMSSureStop == null) {
          m_SPMSSureStop = new SPMSSureStop("SPMSSureStop");
        }
        return m_SPMSSureStop;
    }


    private SPMSSureStop(final String name) {
        m_log = Logger.getLogger(SPMSSureStop.class);
        m_log.debug("constructing " + name + "...");
        m_stopList = new LinkedList();
        m_pendingList = new ArrayList(21);
        Runnable work = new Runnable() {
            public void run() {
                m_log.debug("run...");
                try {
                    runWork();
                } catch (Throwable t) {
                    m_log.error("Throwable caught in run", t);
                }
                m_log.debug("exiting run...");
            }
        };
        m_internalThread = new Thread(work, name);
        m_internalThread.setDaemon(true);
        m_internalThread.setPriority(Thread.MAX_PRIORITY);
        m_internalThread.start();
        m_log.debug("constructed " + m_internalThread.toString());
    }


    private void runWork() {
        try {
            while (true) {
                m_log.debug("loop step - sleep 500...");
                Thread.sleep(500);
                long waitTime = checkStopList();
                synchronized (m_pendingList) {
                    if (m_pendingList.size() < 1) {
                        try {
                            m_log.debug("wait for up to " +
                                String.valueOf(waitTime) + " ms...");
                            m_pendingList.wait(waitTime);
                        } catch (InterruptedException ie) {
                            m_log.debug("interrupted waiting...");
                            throw ie;
                        }
                    }
                    if (m_pendingList.size() > 0) {
                        m_log.debug("copy pending list to stop list...");
                        m_stopList.addAll(m_pendingList);
                        m_pendingList.clear();
                    }
                }
            }
        } catch (InterruptedException ie) {
            m_log.debug("interrupted...");
            long nowTime = System.currentTimeMillis();
            for (Iterator iter = m_stopList.iterator(); iter.hasNext(); ) {
                Entry entry = (Entry) iter.next();
                if (m_log.isDebugEnabled()) {
                    m_log.debug(entry.thread.getName() + " had " +
                        String.valueOf(entry.stopTime - nowTime) + " ms");
                }
                if (entry.thread.isAlive()) {
                    try {
                        if (m_log.isDebugEnabled()) {
                            m_log.debug("stopping " +
                                entry.thread.getName() + "...");
                        }
                        entry.thread.stop();
                    } catch (SecurityException se) {
                        m_log.error("Was not permited to stop thread " +
                                  entry.thread.toString(), se);
                    }
                    iter.remove();
                } else {
                    if (m_log.isDebugEnabled()) {
                        m_log.debug("stopped on its own " +
                            entry.thread.getName());
                    }
                    iter.remove();
                }
            }
        } catch (Exception e) {
            m_log.error("Exception caught in runWork", e);
        }
    }


    private long checkStopList() {
        // check every so often...
        long nowTime = System.currentTimeMillis();
        long minStopTime = nowTime + 21 * 1000;
        for (Iterator iter = m_stopList.iterator(); iter.hasNext(); ) {
            Entry entry = (Entry) iter.next();
            if (m_log.isDebugEnabled()) {
                m_log.debug(entry.thread.getName() + " has " +
                    String.valueOf(entry.stopTime - nowTime) + " ms");
            }
            if (entry.thread.isAlive()) {
                if (entry.stopTime < nowTime) {
                    try {
                        // Stop method is deprecated, but there is no
                        // alternative for a thread that ignores
                        // interrupts.
                        if (m_log.isDebugEnabled()) {
                            m_log.debug("stopping " +
                                entry.thread.getName() + "...");
                        }
                        entry.thread.stop();
                    } catch (SecurityException se) {
                        m_log.error("Was not permited to stop thread " +
                                  entry.thread.toString(), se);
                    }
                    iter.remove(); // assume it is stopped
                } else {
                    minStopTime = Math.min(entry.stopTime, minStopTime);
                }
            } else {
                if (m_log.isDebugEnabled()) {
                    m_log.debug("stopped on its own " +
                        entry.thread.getName());
                }
                iter.remove();
            }
        }
        return Math.max(50, minStopTime - System.currentTimeMillis());
    }


    private void addEntry(Entry entry) {
        // Additions to the pending list are synchronized on that list.
        synchronized (m_pendingList) {
            m_pendingList.add(entry);
            m_pendingList.notify();
        }
    }


    /**
     * Make sure that the indicated thread really does
     * stop before the stop time.
     *
     * @param thread Thread we want to stop.
     * @param ensureStopTime Time from now in ms when we really
     * want the thread to be stopped. If the thread is still alive
     * after this time, stop will be invoked on it.
     */
    public void ensureStop(Thread thread,
                           long ensureStopTime) {
        if (m_log.isDebugEnabled()) {
            m_log.debug("received request to zap " +
                        (thread.isDaemon() ? "daemon " : " ") +
                         thread.toString() +
                        " after " + String.valueOf(ensureStopTime) + " ms");
        }
        if (!thread.isAlive()) {
            return;
        }
        long stopTime = System.currentTimeMillis() + ensureStopTime;
        Entry entry = new Entry(thread, stopTime);
        m_SPMSSureStop.addEntry(entry);
        if (m_log.isDebugEnabled()) {
            m_log.debug("added entry for " + thread.getName());
        }
    }


    /**
     * Make the internal thread stop itself for good.
     */
    public void doStop() {
        m_log.debug("received request to stop itself");
        try {
            m_log.debug("interrupting itself...");
            m_internalThread.interrupt();
        } catch (Throwable t) {
            m_log.error("Throwable caught in doStop", t);
        }
    }


    private static class Entry {
        private Entry(Thread thread, long stopTime) {
            this.thread = thread;
            this.stopTime = stopTime;
        }

        private Thread thread;
        private long stopTime;
    }


} // end SPMSSureStop
