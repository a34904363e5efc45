/*
 * Holds the server's process-wide state in static fields and drives start-up and shutdown of the
 * dependent services. A host passes its ServletContext to initSPMServer, which logs build and
 * runtime details, creates a daemon Timer, initializes the events manager and a
 * DefaultUserManager, starts the auth thread, and then starts the MPMU server, the APW server and
 * the system map storage. stopSPMServer shuts these down in roughly reverse order: the auth thread
 * stops before the user manager, and the events manager stops last. The static getters return null
 * before init, and schedule does nothing while no Timer exists.
 */
package com.hp.asd.spm.server;

import com.hp.asd.apw.server.ApwServer;
import com.hp.asd.mpmu.server.Server;
import com.hp.asd.spm.common.PackageInfo;
import com.hp.asd.spm.server.discovery.SystemMapStorage;

import java.io.File;
import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;

import javax.servlet.ServletContext;

import org.apache.log4j.Logger;

/**
 *
 * Singleton - single instance of this class
 * Use SPMServer.spmServer() to get the singleton
 */
public final class SPMServer {

    private static final String MODULENAME = "SPM Server";
    /**
     * Created lazily by spmServer() on the first call; later calls return this same instance.
     */
    private static SPMServer m_SPMServer = null;
    /**
     * Servlet context passed in at initialization
     */
    private static ServletContext m_ServletContext = null;
    private static Logger m_log = Logger.getLogger(SPMServer.class);
    /**
     * Read from the spms.server.dump.do property in the constructor; it gates the extra debug dump
     * in initSPMServer.
     */
    private static boolean m_doDump = false;
    /**
     * Volatile, so isInitialized() on another thread sees the value that init or stop wrote last.
     */
    private static volatile boolean m_isInitialized = false;
    private static UserManager m_UserManager = null;
    private static SystemMapStorage m_SystemMapStorage = null;
    private static SPMSAuthThread m_AuthThread = null;
    /**
     * Shared by both schedule overloads; it is null before init and after stop, and schedule
     * silently drops tasks then.
     */
    private static Timer m_Timer = null;
    /**
     * Legacy session manager
     */
    private CSASessionManager m_CSASessionManager = null;

    /**
     * Constructor declared private - class is singleton
     */
    private SPMServer() {

        // Runs once, from the first spmServer() call, before any init.
        m_log.debug("constructing...");

        m_log.debug("instanciating legacy class CSASessionManager");
        m_CSASessionManager = new CSASessionManager();

        try {
            // Boolean.valueOf yields false for a missing (null) or non-"true" value, and any
            // exception from the config lookup is only logged, so dumping stays off in those
            // cases.
            m_doDump = Boolean.valueOf(SPMSConfig.spmsConfig().getProperty("spms.server.dump.do")).booleanValue();
        } catch (Exception e) {
            m_log.error("Exception caught in constructor", e);
        }
    }

    /**
     * static returns singleton
     *
     * @return singleton
     */
    public static SPMServer spmServer() {
        if (m_SPMServer == null) {
            m_SPMServer = new SPMServer();
        }
        return m_SPMServer;
    }

    /**
     * @return boolean - true if initialized; false otherwise
     */
    public static boolean isInitialized() {
        return m_isInitialized;
    }

    /**
     * initializes and starts the server services
     */
    public void initSPMServer(ServletContext servletContext) {
        String LINE = "==================================================";
        String methodName = "initSPMServer";

        m_log.info(MODULENAME + " initializing...");

        // A second call after a fully successful init is refused here, but a call after a failed
        // init runs again because the flag is set only at the end.
        if (m_isInitialized) {
            m_log.error(MODULENAME + " already initialized");
            return;
        }

        try {
            // Stored before anything else because the dump block below reads the context's real
            // path.
            m_ServletContext = servletContext;

            m_log.info(LINE);
            m_log.info(PackageInfo.getCompanyInitial() + " " +
                    PackageInfo.getGroupInitial() + " " +
                    PackageInfo.getProjectInitial() + " " +
                    PackageInfo.getApplicationName());

            m_log.info("Version " + PackageInfo.getBuildVersion());

            m_log.info(PackageInfo.getBuildType() + ", " +
                    PackageInfo.getBuildDateAndTime());

            m_log.info("Copyright \u00A9 " + PackageInfo.getCopyrightYear() + ", " +
                    PackageInfo.getCompanyName());
            m_log.info(LINE);
            m_log.info("java.version compiled with " +
                    PackageInfo.getJavaVersionCompiledWith());
            m_log.info("java.version running under " +
                    PackageInfo.getJavaVersionRuntime());
            m_log.info(LINE);
            m_log.info("OS info: " +
                    System.getProperty("os.name") + " - " +
                    System.getProperty("os.arch") + " - " +
                    System.getProperty("os.version"));
            m_log.info("VM info: " +
                    System.getProperty("java.vm.name") + " - " +
                    System.getProperty("java.vm.version"));
            m_log.info("MEM f-t: " +
                    Runtime.getRuntime().freeMemory() + " - " +
                    Runtime.getRuntime().totalMemory());
            m_log.info(LINE);

            // The dump runs only when debug logging is on and the config flag is set.
            if (m_log.isDebugEnabled()) {
                if (m_doDump) {
                    m_log.debug(PackageInfo.getImplementationTitle());
                    m_log.debug(PackageInfo.getImplementationVersion());
                    m_log.debug(PackageInfo.getImplementationVendor());
                    m_log.debug(LINE);

                    Enumeration e = System.getProperties().propertyNames();
                    while (e.hasMoreElements()) {
                        String key = (String) e.nextElement();
                        m_log.debug(key + " = " + System.getProperty(key));
                    }
                    m_log.debug(LINE);
                    m_log.debug("prefix = " + m_ServletContext.getRealPath("/"));

                    // A relative File resolves against the working directory, so this line and the
                    // next log where the process was started.
                    File f1 = new File("f1");
                    m_log.debug("f1 path = " + f1.getAbsolutePath());

                    f1 = new File("./");
                    m_log.debug("./ path = " + f1.getAbsolutePath());

                    f1 = new File("/");
                    m_log.debug("/ path = " + f1.getAbsolutePath());

                    m_log.debug(LINE);
                }
            }

            // check runtime Java version
            if (!PackageInfo.isJavaVersionCROK()) {
                // A version mismatch is only logged; start-up continues regardless.
                m_log.error("Runtime java.version is NOT compatible with this build." +
                        " Please update Java.");
            }

            // initialize services
            m_Timer = new Timer(true);

            if (m_log.isDebugEnabled()) {
                m_log.debug("initializing EventsManager...");
            }
            // The events manager starts first and is stopped last in stopSPMServer, so it stays
            // available while the other services start and stop.
            SPMSEvents.spmsEvents().init();

            if (m_log.isDebugEnabled()) {
                m_log.debug("initializing UserManager...");
            }
            m_UserManager = new DefaultUserManager();
            m_UserManager.init();

            if (m_log.isDebugEnabled()) {
                m_log.debug(methodName + ", starting " + "AuthThread");
            }

            // Started after the user manager is initialized, and stopped before it on shutdown.
            m_AuthThread = new SPMSAuthThread();
            m_AuthThread.start();

            m_log.info("initializing SystemMapStorage...");
            // Only the instance is fetched here; its thread is started after the MPMU and APW
            // servers.
            m_SystemMapStorage = SystemMapStorage.getInstance();

            // now start threads

            m_log.info("starting MPMU Server...");
            Server.start();

            m_log.info("starting APW Server...");
            ApwServer.start();

            m_log.info("starting SystemMapStorage...");
            m_SystemMapStorage.start();

            m_log.debug(MODULENAME + " initialized");

            // Reached only if every step above succeeded; an exception leaves the flag false and
            // leaves the services that already started running.
            m_isInitialized = true;
        } catch (Exception e) {
            // Any failure is logged and swallowed, so the caller gets no signal beyond
            // isInitialized().
            m_log.error("Exception caught in " + methodName, e);
        }
    }

    /**
     * stops the server services
     */
    public void stopSPMServer(ServletContext servletContext) {
        String methodName = "stopSPMServer";

        m_log.info("de-initializing...");

        // passed in context is not used, only logged if it differs
        if (m_ServletContext != servletContext) {
            // The stored context is kept; the argument is only compared, never used.
            m_log.debug("Servlet context different in " + methodName);
        }

        if (!m_isInitialized) {
            // Shutdown still proceeds, so a partial init is torn down as far as the references
            // allow.
            m_log.warn(MODULENAME + " was not fully initialized");
        }

        // stop timer
        try {
            if (m_Timer != null) {
                m_log.debug("canceling timer...");
                // A cancelled Timer cannot take new tasks, so the field is nulled next; init
                // creates a fresh one.
                m_Timer.cancel();
                m_Timer = null;
            }
        } catch (Exception e) {
            m_log.error("Exception caught in " + methodName, e);
        }

        // stop System Map storage
        try {
            if (m_SystemMapStorage != null) {
                m_log.debug("stopping SystemMapStorage...");
                m_SystemMapStorage.stop();
            }
        } catch (Exception e) {
            m_log.error("Exception caught in " + methodName, e);
        }

        // stop MPMU server
        try {
            // Each stop step has its own try block, so a failure in one service does not keep the
            // later ones from stopping.
            m_log.debug("stopping MPMU Server...");
            Server.stop();
        } catch (Exception e) {
            m_log.error("Exception caught in " + methodName, e);
        }

        // stop APW server
        try {
            m_log.debug("stopping APW Server...");
            ApwServer.stop();
        } catch (Exception e) {
            m_log.error("Exception caught in " + methodName, e);
        }

        // stop AuthThread BEFORE UserManager
        try {
            if (m_AuthThread != null) {
                m_log.debug("stopping AuthThread...");
                m_AuthThread.stop();
            }
        } catch (Exception e) {
            m_log.error("Exception caught in " + methodName, e);
        }

        // stop UserManager
        try {
            if (m_UserManager != null) {
                m_log.debug("exiting UserManager...");
                // The user manager reference is not cleared, so getUserManager() still returns it
                // after shutdown.
                m_UserManager.exit();
            }
        } catch (Exception e) {
            m_log.error("Exception caught in " + methodName, e);
        }

        // stop EventsManager last
        try {
            m_log.debug("de-initializing EventsManager...");
            SPMSEvents.spmsEvents().stop();
        } catch (Exception e) {
            m_log.error("Exception caught in " + methodName, e);
        }

        m_log.debug(MODULENAME + " de-initialized");

        // Cleared even when some stop steps threw, which lets a later initSPMServer run again.
        m_isInitialized = false;
    }

    /**
     * schedule a single shot event
     */
    public void schedule(TimerTask tt, long delay) {
        // One-shot task on the shared daemon timer; ignored when the timer is absent.
        if (m_Timer != null) {
            m_Timer.schedule(tt, delay);
        }
    }

    /**
     * schedule a repeatable event
     */
    public void schedule(TimerTask tt, long delay, long period) {
        // Fixed-delay repetition via Timer.schedule, with period in milliseconds.
        if (m_Timer != null) {
            m_Timer.schedule(tt, delay, period);
        }
    }

    /**
     * @return status of singleton
     */
    public static String getStatusString() {
        // Yields "SPM Server initialized.\n" or "SPM Server NOT initialized.\n".
        StringBuffer sb = new StringBuffer();

        sb.append(MODULENAME);
        if (!m_isInitialized) {
            sb.append(" NOT");
        }
        sb.append(" initialized");
        sb.append(".\n");

        return sb.toString();
    }

    /**
     * @return handle for the System Map Storage thread
     */
    public static SystemMapStorage getSystemMapStorage() {
        return m_SystemMapStorage;
    }

    /**
     * @return handle for the default User Manager
     */
    public static UserManager getUserManager() {
        return m_UserManager;
    }
}
