/*
 * Runs server shutdown on its own thread so a hung shutdown can be forced to end: runWork passes
 * the servlet context given at construction to stopSPMServer, and doStop hands this thread to the
 * sure-stop helper with 0L.
 */
package com.hp.asd.spm.server;

import javax.servlet.ServletContext;

import org.apache.log4j.Logger;

public class SPMSExitThread extends SPMSThread {
    private ServletContext m_ServletContext = null;

    public SPMSExitThread(ServletContext sc) {
        super("SPMSExitThread", true);
        m_log = Logger.getLogger(SPMSExitThread.class);
        m_ServletContext = sc;
    }

    protected void runWork() {
        m_log.debug("stopping SPM Server...");
        SPMServer.spmServer().stopSPMServer(m_ServletContext);
        m_log.debug("stopped SPM Server");
    }

    protected void runCleanup() {
    }

    protected void doStop() {
        m_log.debug("requesting to zap Server Exit Thread now");
        // 0L takes the place of the grace period in ms that the monitor thread passes when it
        // schedules this thread's stop.
        SPMSSureStop.spmsSureStop().ensureStop(m_Thread, 0L);
    }
}
