package com.hp.asd.spm.server;

import com.hp.asd.spm.common.SessionInfo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.apache.log4j.Logger;

/**
 *
 * Provides a map of all SPM Server sessions.
 */
public class SPMSSessions
    implements HttpSessionListener, SessionMap {

    //
    // Private Instance Variables
    //

    private static SPMSSessions m_SPMSSessions = null;
    private static Logger m_log = Logger.getLogger(SPMSSessions.class);
    private HashMap m_HttpSessions = new HashMap();
    private HashMap m_Sessions = new HashMap();

    private String msgPrompt = "***** SPMSSessions - ";
    private String errPrompt = "ERROR SPMSSessions - ";


    /**
     * Create the single instance of the SPMSSessions object. Constructing
     * a second instance throws an IllegalStateException.
     */
    public SPMSSessions() {
        printMessage("constructing...");
        if (m_SPMSSessions != null) {
            throw new IllegalStateException(
                "SPMSSessions is a singleton.");
        }
        m_SPMSSessions = this;
    }

    //
    // Public Access Methods for get/set
    //


    /**
     * Return the single instance of the SPMSSessions.
     */
    public static SPMSSessions spmsSessions() {
        return m_SPMSSessions;
    }

    /**
     * Was this object successfully initialized during initialization of the
     * servlet context.
     *
     * @return boolean true - if object complete initialized.
     */
    public static boolean isInitialized() {
        return true;
    }


    private void printMessage (String message) {
        System.out.println(msgPrompt + message);
    }

    private void printError (String message) {
        System.err.println(errPrompt + message);
    }

    private void printError (String message, Throwable e) {
        System.err.println(errPrompt + message);
        e.printStackTrace(System.err);
    }




    /**
     * Returns the interface to access the session map.
     *
     * @return SessionMap the interface to access - <default>.
     */
    public static SessionMap getSessionMap() {
        return spmsSessions();
    }



    // Both iterators run over a copy taken under the map's lock, so sessions
    // created or destroyed meanwhile do not break them.
    public Iterator httpSessionsIterator() {
        synchronized (m_HttpSessions) {
            return (m_HttpSessions != null)
                    ? new HashMap(m_HttpSessions).entrySet().iterator()
                    : null;
        }
    }

    public Iterator sessionsIterator() {
        synchronized (m_Sessions) {
            return (m_Sessions != null)
                    ? new HashMap(m_Sessions).entrySet().iterator()
                    : null;
        }
    }

    public HttpSession getHttpSession(String sessionId) {
        return (HttpSession) m_HttpSessions.get(sessionId);
    }


    public Session getSession(String sessionId) {
        return (Session) m_Sessions.get(sessionId);
    }


    public SessionInfo getSessionInfo(String sessionId) {
        SessionInfo sessionInfo;
        Session session = getSession(sessionId);
        if (session != null) {
            sessionInfo = session.getSessionInfo();
        } else {
            HttpSession httpSession = getHttpSession(sessionId);
            sessionInfo = new SessionInfo();
            sessionInfo.setSessionId(sessionId);
            sessionInfo.setCreationTime(
                (httpSession != null) ? httpSession.getCreationTime() : 0L);
            sessionInfo.setLastAccessedTime(
                (httpSession != null) ? httpSession.getLastAccessedTime() : 0L);
            sessionInfo.setIdleTime(
                (httpSession != null)
                    ? System.currentTimeMillis() -
                      httpSession.getLastAccessedTime()
                    : 911L);
        }
        return sessionInfo;
    }




    public void cleanupIdleSessions(long sessionIdleMaxTime) {
        final String methodName = "cleanupIdleSessions";

        // Only sessions that also have a registered Session are invalidated.
        // Synchronized on the same map as sessionCreated/sessionDestroyed.
        synchronized (m_HttpSessions) {
            Iterator iterator = m_HttpSessions.entrySet().iterator();
            while ( iterator.hasNext() ) {
                Map.Entry entry = (Map.Entry) iterator.next();
                String sessionId = (String) entry.getKey();
                HttpSession nextSession = (HttpSession) entry.getValue();
                long idleTime = System.currentTimeMillis() -
                                nextSession.getLastAccessedTime();
                Session session = (Session) m_Sessions.get(sessionId);
                if (session != null && idleTime >= sessionIdleMaxTime) {
                    if (m_log.isDebugEnabled()) {
                        m_log.debug(methodName + ", sid[" + sessionId + "] " +
                                    "exceeded idle time limit.");
                    }
                    iterator.remove();
                    nextSession.invalidate();
                }
            } // end while
        }
    }



    /**
     * Register a new session.
     *
     * @param session an SPMSSession that is associate with the Session.
     */
    public void add(Session session) {
        final String methodName = "add";

        if (session == null) {
            m_log.error(methodName + ", " + "argument null.");
            return;
        }

        String sessionId = session.getId();

        if (sessionId == null || sessionId.equals("")) {
            m_log.error(methodName + ", " + "session Id null.");
            return;
        }

        if (m_log.isDebugEnabled()) {
            m_log.debug(methodName + ", sid[" + sessionId + "]");
        }

        if (! m_HttpSessions.containsKey(sessionId)) {
            m_log.warn(methodName + ", sid[" + sessionId + "] " +
                "not in HttpSessions Map");
        }

        synchronized(m_Sessions) {
            m_Sessions.put(sessionId, session);
        }
    }


    /**
     * Remove the session if in the container. If it has no matching
     * HttpSession, log the anomaly.
     *
     * @param session an SPMSSession that is associate with the Session.
     */
    public void remove(Session session) {
        final String methodName = "remove";

        if (session == null) {
            m_log.error(methodName + ", " + "argument null.");
            return;
        }

        String sessionId = session.getId();

        if (sessionId == null || sessionId.equals("")) {
            m_log.error(methodName + ", " + "sessionId null.");
            return;
        }

        if (m_log.isDebugEnabled()) {
            m_log.debug(methodName + ", sid[" + sessionId + "]");
        }

        if (! m_HttpSessions.containsKey(sessionId)) {
            m_log.debug(methodName + ", sid[" + sessionId + "] " +
                "not in HttpSessions Map");
        }

        synchronized(m_Sessions) {
            m_Sessions.remove(sessionId);
        }
    }


    //
    // HttpSessionListener interface support
    //


    public void sessionCreated(HttpSessionEvent sessionEvent) {
        final String methodName = "sessionCreated";
        HttpSession httpSession = sessionEvent.getSession();
        String sessionId = httpSession.getId();
        if (m_log.isDebugEnabled()) {
            m_log.debug(methodName + ", sid[" + sessionId + "] " +
                "about to be created, " + (httpSession.isNew()
                    ? "is new" : "is NOT new"));
        }

        // Add the session to the map.

        // Use the map as its own synchronization.
        synchronized(m_HttpSessions) {
            if (m_HttpSessions.containsKey(sessionId)) {
                m_log.error(methodName + ", sid[" + sessionId + "] " +
                    "already in HttpSessions Map");
            }
            m_HttpSessions.put(sessionId, httpSession);
        }
    }


    public void sessionDestroyed (HttpSessionEvent sessionEvent) {
        final String methodName = "sessionDestroyed";
        HttpSession httpSession = sessionEvent.getSession();
        String sessionId = httpSession.getId();
        if (m_log.isDebugEnabled()) {
            m_log.debug(methodName + ", sid[" + sessionId + "] " +
                "about to be destroyed.");
        }

        // Remove the session from the map.

        // Use the map as its own synchronization.
        synchronized (m_HttpSessions) {
            m_HttpSessions.remove(sessionId);
        }

        // Synchronized on the same map as the add/remove methods.
        synchronized (m_Sessions) {
            Session session = (Session) m_Sessions.get(sessionId);
            if (session != null) {
                session.doExit();
            }
            m_Sessions.remove(sessionId);
        }
    }


} // end SPMSSessions
