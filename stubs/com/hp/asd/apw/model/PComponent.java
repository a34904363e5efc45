/*
 * Stand-in for a partition-manager hardware component (com.hp.asd.apw.model.PComponent): a
 * typed component with a status, child components and, for drawer links, a cable to another
 * component. Built by ModelReader from the platform's data file.
 */
package com.hp.asd.apw.model;

public class PComponent {

    final int m_type;

    final int m_status;

    PComponent m_firstChild;

    PComponent m_next;

    /** The component at the far end of this one's cable, or null. */
    PComponent m_cable;

    PComponent(int type, int status) {
        m_type = type;
        m_status = status;
    }

    public int getType() {
        return m_type;
    }

    public int getStatus() {
        return m_status;
    }

    public PComponent getFirstChild() {
        return m_firstChild;
    }

    public PComponent getNextSibling() {
        return m_next;
    }

    /** The next sibling of the given type, or null. */
    public PComponent getNextSibling(int type) {
        PComponent c = m_next;
        while (c != null && c.m_type != type) {
            c = c.m_next;
        }
        return c;
    }

    /** The component this one is cabled to, or null when it is not connected. */
    public PComponent followCable() {
        return m_cable;
    }
}
