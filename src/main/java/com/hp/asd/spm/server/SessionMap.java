package com.hp.asd.spm.server;

import com.hp.asd.spm.common.SessionInfo;

import java.util.Iterator;

import javax.servlet.http.HttpSession;

/**
 * Each lookup returns a single Session or HttpSession for a session id, so at most one is reachable
 * per id.
 */
public interface SessionMap {

    public Iterator httpSessionsIterator();

    public Iterator sessionsIterator();

    public HttpSession getHttpSession(String sessionId);

    public Session getSession(String sessionId);

    public SessionInfo getSessionInfo(String sessionId);

    public void cleanupIdleSessions(long idleThreshold);

    public void add(Session session);

    public void remove(Session session);
}
