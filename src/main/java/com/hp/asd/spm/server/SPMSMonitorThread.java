package com.hp.asd.spm.server;

import javax.servlet.ServletContext;

import org.apache.log4j.Logger;

/**
 * Starts the server on an init thread, then wakes every m_period ms to check on init and clean up
 * idle sessions. On shutdown it stops the init thread, runs the exit thread with a bounded wait,
 * and removes itself from the thread collection.
 */
public class SPMSMonitorThread extends SPMSThread {

    // servlet context used for starting and stopping our server
    private ServletContext m_ServletContext = null;

    // tracking initialization so we can kill that thread
    // if necessary if we shutdown the server
    private SPMSThread m_SPMSInitThread = null;

    // time between monitor thread invocation (in ms)
    private long m_period;

    // time that we'll allow for a "kill" of the Initialization thread
    private long m_gracePeriodInit;
    // time that we'll allow for a "kill" of the Exit thread
    private long m_gracePeriodExit;

    // sessions that have been idle longer than this limit will
    // be cleaned up
    private long m_sessionIdleLimit;

    private static SPMSSureStop m_SPMSSureStop = null;

    // constructor
    public SPMSMonitorThread(ServletContext sc) {
        super("SPMSMonitorThread", true);
        m_log = Logger.getLogger(SPMSMonitorThread.class);
        m_ServletContext = sc;
        // pick up our properties
        try {
            String strPeriod = SPMSConfig.spmsConfig().getProperty(
                    "spms.monitor.period");
            // All four values are parsed in one try. A failure skips the remaining ones, and
            // defaults are applied only in the catch. A configured 0 or negative value therefore
            // stays as given. m_period must not be negative for Thread.sleep.
            m_period = Long.valueOf(strPeriod).longValue();

            String strGracePeriodInit = SPMSConfig.spmsConfig().getProperty(
                    "spms.monitor.grace.period.init");
            m_gracePeriodInit = Long.valueOf(strGracePeriodInit).longValue();

            String strGracePeriodExit = SPMSConfig.spmsConfig().getProperty(
                    "spms.monitor.grace.period.exit");
            m_gracePeriodExit = Long.valueOf(strGracePeriodExit).longValue();

            String strSessionIdleLimit = SPMSConfig.spmsConfig().getProperty(
                    "spms.sessions.idle.time.limit");
            m_sessionIdleLimit = Long.valueOf(strSessionIdleLimit).longValue();

        } catch (Throwable t) {
            m_log.error("Throwable caught", t);

            // If, for example, only the exit grace period fails to parse, the period and init
            // grace keep their parsed values. The exit grace and the idle limit fall back to their
            // defaults.
            if (m_period == 0) {
                // default to one minute
                m_period = 60000;
            }

            if (m_gracePeriodInit == 0) {
                // default... 10 minutes
                m_gracePeriodInit = 600000;
            }

            if (m_gracePeriodExit == 0) {
                // default... one minute
                m_gracePeriodExit = 60000;
            }

            if (m_sessionIdleLimit == 0) {
                // default... one minute
                m_sessionIdleLimit = 60000;
            }

        }
    }

    // called by parent start into its own thread
    protected void runWork() {
        // initialize our SureStop object
        m_log.debug("initializing SPMSSureStop...");
        // Static and first set here. runCleanup guards its doStop call against null in case
        // runWork never got this far.
        m_SPMSSureStop = SPMSSureStop.spmsSureStop();

        // start SPM Server in its own thread
        // if things get violent and it refuses to stop, we need to violently
        // stop it.
        m_log.debug("starting Server Init Thread...");
        m_SPMSInitThread = new SPMSInitThread(m_ServletContext);
        m_SPMSInitThread.start();
        m_log.debug("started Server Init Thread");

        m_log.debug("requesting to zap Server Init Thread after "
                + String.valueOf(m_gracePeriodInit) + " ms");
        // The init thread is handed to SPMSSureStop with the init grace period, by default 600000
        // ms (ten minutes).
        m_SPMSSureStop.ensureStop(m_SPMSInitThread.m_Thread, m_gracePeriodInit);

        boolean initThreadFinished = false;
        // go into our monitor loop
        while (noStopRequested()) {
            try {
                // sleep first to get things started...
                if (m_log.isDebugEnabled()) {
                    m_log.debug("monitor loop... sleeping "
                            + String.valueOf(m_period) + " ms");
                }
                // Sleeping first means the first init check and session cleanup come one period
                // after start, by default 60000 ms.
                Thread.sleep(m_period);

                // check if our initialization thread is done
                // and log any failure to initialize
                if (!initThreadFinished) {
                    if (m_SPMSInitThread != null) {
                        if (m_SPMSInitThread.isAlive()) {
                            if (m_log.isDebugEnabled()) {
                                m_log.debug(m_SPMSInitThread.m_name + " is alive");
                            }
                        } else {
                            if (m_log.isDebugEnabled()) {
                                m_log.debug(m_SPMSInitThread.m_name +
                                        " is no longer alive, bravo!");
                                m_log.debug("SPM Server initialized = " +
                                            String.valueOf(SPMServer.isInitialized()));
                            }
                            // Once set, isAlive is no longer queried on later cycles.
                            initThreadFinished = true;
                        }
                    } else {
                        // not yet started or cleaned up...
                        initThreadFinished = true;
                    }
                }
            
                // cleanup idle sessions
                SessionMap sessionMap = SPMSSessions.getSessionMap();
                if(sessionMap != null) {
                    // Runs every cycle, even while init is still running. The null checks cover
                    // the time before the session map and user manager exist.
                    sessionMap.cleanupIdleSessions(m_sessionIdleLimit);
                } 
                UserManager userMgr = SPMServer.getUserManager();
                if(userMgr != null) {
                    userMgr.update();
                }
            } catch (InterruptedException ie) {
                // An interrupt skips this cycle's init check and cleanup. The loop then re-checks
                // noStopRequested.
                m_log.debug("interrupted...");
            }

        } // while (noStopRequested())

    } // runWork()

    // thread safe catch all cleanup called by run
    protected void runCleanup() {
        // stop the SPM Server
        // our stop is going to stop the init thread
        // first, then the exit thread
        // last we'll stop the monitor thread

        // put all of the functionality in try catch blocks so that
        // cleanup continues no matter what
        try {
            // cleanup our initialization thread
            // unless it has already stopped
            if (m_SPMSInitThread != null && m_SPMSInitThread.isAlive()) {
                m_log.debug("stopping SPMSInitThread...");
                // yes, we are going to violently stop it
                // it may be deadlocked hard...
                m_SPMSInitThread.stop();
            }
        } catch (Throwable t) {
            m_log.error("Throwable caught in runCleanup, stopping Init Thread",
                    t);
        }

        // now stop the SPM Server
        try {
            // stop SPM Server in its own thread
            // if things get violent and it refuses to stop, we need to violently
            // stop it.
            m_log.debug("starting SPMSExitThread...");
            SPMSExitThread exitThread = new SPMSExitThread(m_ServletContext);
            exitThread.start();
            m_log.debug("started SPMSExitThread");

            m_log.debug("requesting to zap Server Exit Thread after "
                    + String.valueOf(m_gracePeriodExit));
            // The exit thread gets its own grace period, by default 60000 ms.
            m_SPMSSureStop.ensureStop(exitThread.m_Thread, m_gracePeriodExit);

            // keep checking to see if this thread dies first
            long millisSlept = 0;
            // Polls every 500 ms. With the default 60000 ms grace that is at most 120 polls, and
            // it ends early once the exit thread dies.
            long timeToSleep = 500;
            // wait up to the exit grace period
            while (m_gracePeriodExit > millisSlept) {
                try {
                    Thread.sleep(timeToSleep);
                } catch (InterruptedException ie) {
                }
                if (!exitThread.isAlive()) {
                    // server exit thread is done
                    break;
                }
                // An interrupted sleep still counts as a full 500 ms, so the real wait can be
                // shorter than the grace period.
                millisSlept += timeToSleep;
            }
        } catch (Throwable t) {
            m_log
                    .error("Throwable caught in runCleanup, stopping Server",
                            t);
        }

        // we are the last thread, so remove ourselves now from the
        // collection
        // of threads
        try {
            SPMSThreads.spmsThreads().removeSPMSThread(this);
            SPMSThreads.spmsThreads().doCleanup();
        } catch (Throwable t) {
            m_log.error("Throwable caught in runCleanup, cleaning Threads",
                    t);
        }
        if (m_SPMSSureStop != null) {
            m_log.debug("stopping SPMSSureStop...");
            // Stopped last, only after the exit thread has died or the wait loop has used up the
            // exit grace period.
            m_SPMSSureStop.doStop();
        }
    } // runCleanup()

    protected void doStop() {
        // server shutdown and thread cleanup are done in runCleanup
    } // doStop()

} // SPMSMonitorThread
