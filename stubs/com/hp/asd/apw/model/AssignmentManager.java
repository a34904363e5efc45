/*
 * Stand-in for the partition-manager assignment holder (com.hp.asd.apw.model.AssignmentManager):
 * the partition map or a hard partition, which assigns boxes to its child partitions.
 */
package com.hp.asd.apw.model;

public abstract class AssignmentManager {

    PPartition m_firstChild;

    int m_numChildren;

    AssignmentManager() {
    }

    public int getNumChildren() {
        return m_numChildren;
    }

    /** The first child partition (a PPartition), or null. */
    public Object getFirstChild() {
        return m_firstChild;
    }

    /**
     * The boxes assigned to the child partition with the given key; empty when there is no such
     * child.
     */
    public PGraphical[] getAssigned(int key) {
        for (PPartition p = m_firstChild; p != null; p = p.m_next) {
            if (p.m_key == key) {
                return (PGraphical[]) p.m_assigned.clone();
            }
        }
        return new PGraphical[0];
    }
}
