/*
 * Stand-in for the partition-manager server (com.hp.asd.apw.server.ApwServer). Instead of
 * talking to the machines it serves each platform's data file
 * <systemmap.ams.directory>/data/apw/<platform name>.xml; sessions work only while it runs.
 */
package com.hp.asd.apw.server;

import java.io.File;

import org.apache.log4j.Logger;

public final class ApwServer {

    private static final Logger m_log = Logger.getLogger(ApwServer.class);

    private static boolean s_running = false;

    private ApwServer() {
    }

    public static void start() {
        synchronized (ApwServer.class) {
            s_running = true;
        }
        m_log.info("serving platform data from " + dataDirectory());
    }

    /** Stops serving and releases every open session. */
    public static void stop() {
        synchronized (ApwServer.class) {
            s_running = false;
        }
        SessionFactoryImpl.releaseAll();
        m_log.info("stopped");
    }

    static synchronized boolean isRunning() {
        return s_running;
    }

    static File dataDirectory() {
        return new File(new File(System.getProperty("systemmap.ams.directory",
                "/usr/opt/ams"), "data"), "apw");
    }

    /** The data file for a platform name. */
    static File dataFile(String name) {
        return new File(dataDirectory(), name + ".xml");
    }
}
