/*
 * Stand-in for the partition-manager physical model (com.hp.asd.apw.model.PHardware): the
 * machine's top-level components (nodes, I/O boxes and others) in data-file order.
 */
package com.hp.asd.apw.model;

public class PHardware {

    PComponent m_firstChild;

    PHardware() {
    }

    /** The first top-level component of the given type, or null. */
    public PComponent getFirstChild(int type) {
        PComponent c = m_firstChild;
        while (c != null && c.m_type != type) {
            c = c.m_next;
        }
        return c;
    }
}
