/*
 * Stand-in for the event manager Java API (com.compaq.tru64unix.evm): a connection to an
 * event manager that lives inside this JVM. Posting on a POST connection stamps the event with the
 * time, appends it to <systemmap.ams.directory>/logs/evm.log and queues a copy on every open LISTEN
 * connection whose subscription matches; check() and dispatch() on the LISTEN connection hand the
 * queued events to its callback. Log line: epoch seconds, priority, name, then name and value of
 * each variable, separated by tabs; backslash, tab, newline and return are written as \\ \t \n \r.
 */
package com.compaq.tru64unix.evm;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.LinkedList;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EvmConn
{
    private static final Pattern NAME_TERM =
            Pattern.compile("\\[\\s*name\\s+([^\\s\\[\\]]+)\\s*\\]");

    /** The open LISTEN connections (weak, so a dropped connection does not stay). */
    private static final Map listeners = new WeakHashMap();
    private static final Object logLock = new Object();

    private final EvmConnectionType type;
    private final EvmCallback callback;
    private final Object userData;
    private volatile boolean closed;

    private final LinkedList pending = new LinkedList();	// also guards names
    private String[] names;		// subscribed name prefixes, all must match; null = none

    /**
     * A LISTEN connection needs RESPONSE_CALLBACK and a callback; a POST connection takes either
     * mode. The transport is ignored. The outcome is left in Evm.status().
     */
    public EvmConn(EvmConnectionType type, EvmResponseMode mode, EvmTransport transport,
                   EvmCallback callback, Object userData)
    {
        this.type = type;
        this.callback = callback;
        this.userData = userData;
        boolean ok = (type == Evm.CONNECTION_POST && mode != null)
                || (type == Evm.CONNECTION_LISTEN && mode == Evm.RESPONSE_CALLBACK && callback != null);
        closed = !ok;
        if (ok && type == Evm.CONNECTION_LISTEN) {
            synchronized (listeners) {
                listeners.put(this, Boolean.TRUE);
            }
        }
        Evm.setStatus(ok ? Evm.ERROR_NONE : Evm.ERROR_CONNECTION);
    }

    /**
     * Filter: one or more "[name N]" terms joined by "and". An event matches a term when its name
     * is N or starts with "N.". A new subscription replaces the previous one.
     */
    public EvmStatus subscribe(String filter)
    {
        if (closed)
            return Evm.setStatus(Evm.ERROR_CLOSED);
        if (type != Evm.CONNECTION_LISTEN)
            return Evm.setStatus(Evm.ERROR_NOT_VALID);
        if (filter == null || filter.trim().length() == 0)
            return Evm.setStatus(Evm.ERROR_FILTER);
        String[] terms = filter.trim().split("(?<=\\])\\s*and\\s*(?=\\[)");
        String[] n = new String[terms.length];
        for (int i = 0; i < terms.length; i++) {
            Matcher m = NAME_TERM.matcher(terms[i]);
            if (!m.matches())
                return Evm.setStatus(Evm.ERROR_FILTER);
            n[i] = m.group(1);
        }
        synchronized (pending) {
            names = n;
        }
        return Evm.setStatus(Evm.ERROR_NONE);
    }

    /**
     * Does not block: true if dispatch() has something to hand to the callback.
     */
    public boolean check()
    {
        if (closed) {
            Evm.setStatus(Evm.ERROR_CLOSED);
            return false;
        }
        Evm.setStatus(Evm.ERROR_NONE);
        synchronized (pending) {
            return !pending.isEmpty();
        }
    }

    /**
     * Calls the callback once per event queued so far (REASON_EVENT_DELIVERED). A callback that
     * throws does not stop the others; the status is then ERROR_CALLBACK.
     */
    public EvmStatus dispatch()
    {
        if (closed)
            return Evm.setStatus(Evm.ERROR_CLOSED);
        Object[] events;
        synchronized (pending) {
            events = pending.toArray();
            pending.clear();
        }
        EvmStatus status = Evm.ERROR_NONE;
        for (int i = 0; i < events.length; i++) {
            try {
                callback.invoke(this, userData,
                        new EvmCallbackData(Evm.REASON_EVENT_DELIVERED, (EvmEvent) events[i]));
            } catch (RuntimeException e) {
                status = Evm.ERROR_CALLBACK;
            }
        }
        return Evm.setStatus(status);
    }

    /**
     * Closes the connection and drops what it has queued. Safe to call more than once.
     */
    protected void finalize()
    {
        closed = true;
        synchronized (listeners) {
            listeners.remove(this);
        }
        synchronized (pending) {
            pending.clear();
        }
    }

    EvmStatus post(EvmEvent event)
    {
        if (closed)
            return Evm.setStatus(Evm.ERROR_CLOSED);
        if (type != Evm.CONNECTION_POST)
            return Evm.setStatus(Evm.ERROR_NOT_VALID);
        String name = (String) event.itemGet(Evm.ITEM_NAME);
        if (name == null || name.length() == 0)
            return Evm.setStatus(Evm.ERROR_NO_NAME);
        event.itemSet(Evm.ITEM_TIMESTAMP, new Long(System.currentTimeMillis() / 1000));
        log(event);
        Object[] conns;
        synchronized (listeners) {
            conns = listeners.keySet().toArray();
        }
        for (int i = 0; i < conns.length; i++) {
            ((EvmConn) conns[i]).deliver(name, event);
        }
        return Evm.setStatus(Evm.ERROR_NONE);
    }

    private void deliver(String name, EvmEvent event)
    {
        synchronized (pending) {
            if (closed || names == null)
                return;
            for (int i = 0; i < names.length; i++) {
                if (!name.equals(names[i]) && !name.startsWith(names[i] + "."))
                    return;
            }
            pending.addLast(event.copy());
        }
    }

    private static void log(EvmEvent event)
    {
        StringBuffer line = new StringBuffer();
        Object priority = event.itemGet(Evm.ITEM_PRIORITY);
        line.append(event.itemGet(Evm.ITEM_TIMESTAMP)).append('\t');
        line.append(priority != null ? priority.toString() : "").append('\t');
        line.append(escape((String) event.itemGet(Evm.ITEM_NAME)));
        String[] vars = event.varListGet();
        for (int i = 0; i < vars.length; i++) {
            line.append('\t').append(escape(vars[i]));
            line.append('\t').append(escape(event.varGetString(vars[i])));
        }
        line.append('\n');

        File file = new File(System.getProperty("systemmap.ams.directory", "/usr/opt/ams"),
                "logs" + File.separator + "evm.log");
        synchronized (logLock) {
            try {
                file.getParentFile().mkdirs();
                Writer w = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
                try {
                    w.write(line.toString());
                } finally {
                    w.close();
                }
            } catch (IOException e) {
                System.err.println("EvmConn: cannot append to " + file + ": " + e);
            }
        }
    }

    private static String escape(String s)
    {
        if (s == null)
            return "";
        StringBuffer b = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\')
                b.append("\\\\");
            else if (c == '\t')
                b.append("\\t");
            else if (c == '\n')
                b.append("\\n");
            else if (c == '\r')
                b.append("\\r");
            else
                b.append(c);
        }
        return b.toString();
    }
}
