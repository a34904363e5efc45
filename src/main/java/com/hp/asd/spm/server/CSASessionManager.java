/*
 * Answers user lookups for the session-manager interface: by session ID through the server's
 * session map, and by user name through the server's user manager. Each constructed instance
 * becomes the one returned by the static getSessionManager, which returns null until the first
 * instance exists. Both lookups log and return null instead of throwing when the underlying call
 * fails.
 */
package com.hp.asd.spm.server;

import com.hp.asd.spm.mpmuintf.PlatformStorage;
import com.hp.asd.spm.mpmuintf.SessionManager;
import com.hp.asd.spm.mpmuintf.UserWithRole;

import org.apache.log4j.Logger;

public final class CSASessionManager implements SessionManager {

    private static CSASessionManager m_CSASessionManager = null;

    private Logger m_log = Logger.getLogger(CSASessionManager.class);

    public CSASessionManager() {
        m_log.debug("constructing...");
        // Publishing the instance lets static callers reach it without holding a reference.
        m_CSASessionManager = this;
    }

    /**
     * Delegates to the server's system map storage; it needs no instance.
     */
    public static PlatformStorage getPlatformStorage() {
        return SPMServer.getSystemMapStorage();
    }

    public static SessionManager getSessionManager() {
        return m_CSASessionManager;
    }

    public UserWithRole getSessionUser(String sid) {
        String methodName = "getSessionUser";
        if (m_log.isDebugEnabled())
            m_log.debug(new StringBuffer()
                    .append(methodName)
                    .append(", sid[")
                    .append(sid)
                    .append("]").toString());

        UserWithRole user = null;

        try {
            Session session = null;
            // A missing session is logged as a warning and ends in null. Any exception thrown by
            // the lookup or the debug message is caught below and also ends in null.
            if ( (session  = SPMSSessions.getSessionMap().getSession(sid)) != null) {
                user = session.getUser();
                if (m_log.isDebugEnabled())
                    m_log.debug(new StringBuffer()
                            .append(methodName)
                            .append(", sid[")
                            .append(sid)
                            .append("] user[")
                            .append(user.getUserId())
                            .append(":")
                            .append(user.getRole())
                            .append("]").toString());
                return user;
            }
            else {
                m_log.warn(new StringBuffer()
                            .append(methodName)
                            .append(", sid[")
                            .append(sid)
                            .append("] Session not in SessionMap")
                            .toString());
            }
        }
        catch (Exception e) {
            m_log.warn(new StringBuffer()
                    .append(methodName)
                    .append(", sid[")
                    .append(sid)
                    .append("] Exception caught").toString(), e);
        }
        return null;
    }


    public UserWithRole getUser(String username) {
        String methodName = "getUser";
        if (m_log.isDebugEnabled())
            m_log.debug(new StringBuffer()
                    .append(methodName)
                    .append(", username = ")
                    .append(username).toString());

        UserWithRole user = null;

        try {
            // The manager's user is returned as it is. An exception here, including one thrown
            // while building the debug message, makes the method return null.
            user = SPMServer.getUserManager().getUser(username);
            if (m_log.isDebugEnabled())
                m_log.debug(new StringBuffer()
                        .append(methodName)
                        .append(", user[")
                        .append(user.getUserId())
                        .append(":")
                        .append(user.getRole()).toString());
        }
        catch (Exception e) {
            m_log.warn(new StringBuffer()
                        .append(methodName)
                        .append(", username = ")
                        .append(username)
                        .append(", Exception caught").toString(), e);
            return null;
        }

        return user;
    }
}
