/*
 * Stand-in for the partition-manager model service (com.hp.asd.apw.server.WildfireModelService).
 * A discovery reads the platform's data file <systemmap.ams.directory>/data/apw/<name>.xml
 * (shape in src/main/ams/data/apw/wildfire1.xml) into a partition map, a port table and a queue of
 * events that getNextEvent hands out one at a time.
 */
package com.hp.asd.apw.server;

import com.hp.asd.apw.model.ModelReader;
import com.hp.asd.apw.model.PPartitionMap;
import com.hp.asd.apw.model.ServerEvent;
import com.hp.asd.apw.model.ServerEventCodes;

import com.hp.asd.util.common.DOMUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class WildfireModelService {

    private static final Logger m_log = Logger
            .getLogger(WildfireModelService.class);

    private final String m_name;

    private boolean m_released = false;

    /** What the data file held when last read, and its modification time then. */
    private PPartitionMap m_map = null;

    private WildfireCache m_cache = new WildfireCache(new WildfireCache.Port[0]);

    private List m_events = new ArrayList();

    private long m_stamp = -1;

    /** Events of the last discovery not yet taken by getNextEvent. */
    private final LinkedList m_queue = new LinkedList();

    WildfireModelService(String name) {
        m_name = name;
    }

    /**
     * Discovers the platform. A full discovery always reads the data file, a cache-driven one
     * (full false) only when the file changed since it was last read; the cache element itself
     * is not used. Either way the file's events are queued again.
     *
     * @return 0 on success; otherwise non-zero, with event 21 queued when the data file could not
     *         be read
     */
    public synchronized int discoverUsingCache(Element cache, boolean full) {
        m_queue.clear();
        if (m_released || !ApwServer.isRunning()) {
            return 1;
        }
        File f = ApwServer.dataFile(m_name);
        try {
            if (!f.isFile()) {
                throw new FileNotFoundException("no data file for platform name \""
                        + m_name + "\" (" + f + ")");
            }
            long stamp = f.lastModified();
            if (full || m_map == null || stamp != m_stamp) {
                load(f);
                m_stamp = stamp;
            }
            m_queue.addAll(m_events);
            return 0;
        } catch (Exception e) {
            m_log.error("discovery of \"" + m_name + "\" failed: " + e);
            m_queue.add(new ServerEvent(ServerEventCodes.EV_NO_CONSOLES, 1,
                    new Object[] { e.toString() }));
            return 1;
        } finally {
            notifyAll();
        }
    }

    private void load(File f) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f)
                .getDocumentElement();
        PPartitionMap map = PPartitionMap.read(root);
        WildfireCache cache = WildfireCache.read(DOMUtils.getChildByTagName(root, "ports"));
        List events = new ArrayList();
        Element e = DOMUtils.getChildByTagName(root, "events");
        for (Node n = (e == null) ? null : e.getFirstChild(); n != null; n = n
                .getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                events.add(event((Element) n));
            }
        }
        m_map = map;
        m_cache = cache;
        m_events = events;
        m_log.debug("read " + f + ": " + map.getNumChildren()
                + " hard partitions, " + events.size() + " events");
    }

    /** <event code status> with <int> and <string> argument children, in order. */
    private static ServerEvent event(Element e) {
        List args = new ArrayList();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                String text = n.getTextContent().trim();
                args.add(((Element) n).getTagName().equals("int") ? (Object) Integer.valueOf(text) : text);
            }
        }
        return new ServerEvent(ModelReader.intAttr(e, "code", -1), ModelReader.intAttr(e, "status", 0),
                args.toArray());
    }

    /**
     * The next queued event, or null when there is none. When the queue is empty this waits up
     * to timeout milliseconds for a discovery to queue more; 0 returns at once.
     *
     * @throws RemoteException when the session was released or the server is not running
     */
    public synchronized ServerEvent getNextEvent(int timeout)
            throws RemoteException {
        long end = System.currentTimeMillis() + timeout;
        long left = timeout;
        while (m_queue.isEmpty() && left > 0 && !m_released) {
            try {
                wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
            left = end - System.currentTimeMillis();
        }
        if (m_released || !ApwServer.isRunning()) {
            throw new RemoteException("partition-manager session for \"" + m_name
                    + "\" is " + (m_released ? "released" : "not served"));
        }
        return m_queue.isEmpty() ? null : (ServerEvent) m_queue.removeFirst();
    }

    /** The partitions read by the last successful discovery, or null before the first one. */
    public synchronized PPartitionMap getPartitionMap() {
        return m_map;
    }

    /** The port table read by the last successful discovery; empty before the first one. */
    public synchronized WildfireCache getCache() {
        return m_cache;
    }

    synchronized void release() {
        m_released = true;
        m_queue.clear();
        notifyAll();
    }
}
