/*
 * Stand-in for the partition-manager port table (com.hp.asd.apw.server.WildfireCache): the
 * terminal-server ports of a platform, each with the serial number seen on it, its I/O box and
 * whether it is the master SCM port. Read from the <ports> element of the data file.
 */
package com.hp.asd.apw.server;

import com.hp.asd.apw.model.ModelReader;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class WildfireCache {

    public static class Port {
        public int port;

        public String ssn;

        public int iobox;

        public boolean master;

        Port(int port, String ssn, int iobox, boolean master) {
            this.port = port;
            this.ssn = ssn;
            this.iobox = iobox;
            this.master = master;
        }
    }

    private final Port[] m_ports;

    WildfireCache(Port[] ports) {
        m_ports = ports;
    }

    /** The first port marked master, or null. */
    public Port getMasterPort() {
        for (int i = 0; i < m_ports.length; i++) {
            if (m_ports[i].master) {
                return m_ports[i];
            }
        }
        return null;
    }

    /** The entry for a TCP port number, or null. */
    public Port getPort(int port) {
        for (int i = 0; i < m_ports.length; i++) {
            if (m_ports[i].port == port) {
                return m_ports[i];
            }
        }
        return null;
    }

    /** Reads <port number ssn iobox master> children; a null element gives an empty table. */
    static WildfireCache read(Element ports) {
        List l = new ArrayList();
        Node n = (ports == null) ? null : ports.getFirstChild();
        for (; n != null; n = n.getNextSibling()) {
            if (n.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            Element e = (Element) n;
            if (!e.getTagName().equals("port") || !e.hasAttribute("number")) {
                throw new IllegalArgumentException("<ports> takes only <port number=...>");
            }
            l.add(new Port(ModelReader.intAttr(e, "number", -1), e
                    .getAttribute("ssn"), ModelReader.intAttr(e,
                    "iobox", -1), "true".equals(e.getAttribute("master"))));
        }
        return new WildfireCache((Port[]) l.toArray(new Port[l.size()]));
    }
}
