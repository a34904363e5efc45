/*
 * Runs server startup on its own thread so a hung startup can be forced to end: runWork passes the
 * servlet context given at construction to initSPMServer, and doStop hands this thread to the
 * sure-stop helper with 0L.
 */
package com.hp.asd.spm.server;

import javax.servlet.ServletContext;

import org.apache.log4j.Logger;

public class SPMSInitThread extends SPMSThread {
    private ServletContext m_ServletContext = null;

    public SPMSInitThread(ServletContext sc) {
        super("SPMSInitThread", true);
        m_log = Logger.getLogger(SPMSInitThread.class);
        m_ServletContext = sc;
    }

    protected void runWork() {
        m_log.debug("starting SPM Server...");
        SPMServer.spmServer().initSPMServer(m_ServletContext);
        m_log.debug("started SPM Server");
    }

    protected void runCleanup() {
    }

    protected void doStop() {
        m_log.debug("requesting to zap Server Init Thread now");
        SPMSSureStop.spmsSureStop().ensureStop(m_Thread, 0L);
    }
}
