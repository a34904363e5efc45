/* Stand-in for the MPMU server API (com.hp.asd.mpmu.server): the in-process management-processor
 * server that Sessions talk to. Here it only marks itself started or stopped and knows where the
 * marvel data files live: <ams>/data/mpmu/, where <ams> is the system property
 * systemmap.ams.directory (default /usr/opt/ams). Session describes the files. */
package com.hp.asd.mpmu.server;

import java.io.File;

import org.apache.log4j.Logger;

public class Server
{
    private static Logger m_log = Logger.getLogger(Server.class);
    private static boolean m_started = false;

    private Server()
    {
    }

    /**
     * Starts the server once; later calls change nothing. A Session can log on only afterwards.
     */
    public static synchronized void start()
    {
        if (!m_started) {
            m_started = true;
            File dir = getDataDirectory();
            if (dir.isDirectory())
                m_log.info("MPMU server serving marvels from " + dir);
            else
                m_log.warn("MPMU server: no marvel data directory " + dir);
        }
    }

    /**
     * Stops the server; a Session can log on again only after the next start.
     */
    public static synchronized void stop()
    {
        if (m_started) {
            m_started = false;
            m_log.info("MPMU server stopped");
        }
    }

    static synchronized boolean isStarted()
    {
        return m_started;
    }

    /**
     * Read afresh on each call, so a changed system property takes effect.
     */
    static File getDataDirectory()
    {
        File ams = new File(System.getProperty("systemmap.ams.directory", "/usr/opt/ams"));
        return new File(new File(ams, "data"), "mpmu");
    }
}
