package com.hp.asd.spm.server;

import com.hp.asd.spm.common.SessionInfo;

import java.util.Iterator;

import javax.servlet.http.HttpSession;

/**
 * Each lookup returns a single Session or HttpSession for a user name, so at most one is reachable
 * per name.
 */
public interface SessionMap {

    public Iterator httpSessionsIterator();

    public Iterator sessionsIterator();

    public HttpSession getHttpSession(String username);

    public Session getSession(String username);

    public SessionInfo getSessionInfo(String username);

    public void cleanupIdleSessions(long idleThreshold);

    public void add(Session session);

    public void remove(Session session);
}
