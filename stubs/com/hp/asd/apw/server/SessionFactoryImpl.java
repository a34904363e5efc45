/*
 * Stand-in for the partition-manager session factory (com.hp.asd.apw.server.SessionFactoryImpl):
 * hands out one WildfireModelService per call for a platform name and releases it.
 */
package com.hp.asd.apw.server;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public final class SessionFactoryImpl {

    private static final Set s_open = new HashSet();

    private SessionFactoryImpl() {
    }

    /** A new session for the platform whose PropertyMap Name is name. */
    public static WildfireModelService getSpmService(String name) {
        WildfireModelService svc = new WildfireModelService(name);
        synchronized (s_open) {
            s_open.add(svc);
        }
        return svc;
    }

    /** Closes a session; null and already released sessions are ignored. */
    public static void releaseSpmService(WildfireModelService svc) {
        if (svc == null) {
            return;
        }
        synchronized (s_open) {
            s_open.remove(svc);
        }
        svc.release();
    }

    static void releaseAll() {
        ArrayList all;
        synchronized (s_open) {
            all = new ArrayList(s_open);
            s_open.clear();
        }
        for (Iterator i = all.iterator(); i.hasNext();) {
            ((WildfireModelService) i.next()).release();
        }
    }
}
