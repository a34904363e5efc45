/*
 * Stand-in for a partition-manager partition (com.hp.asd.apw.model.PPartition): a hard
 * partition (type 0) or a sub-partition, with its key, status, telnet port (-1 for none), the
 * boxes assigned to it and its sub-partitions.
 */
package com.hp.asd.apw.model;

public class PPartition extends AssignmentManager {

    final int m_key;

    final int m_type;

    final int m_status;

    final int m_telnetPort;

    final PGraphical[] m_assigned;

    PPartitionMap m_owner;

    AssignmentManager m_parent;

    PPartition m_next;

    PPartition(int key, int type, int status, int telnetPort,
            PGraphical[] assigned) {
        m_key = key;
        m_type = type;
        m_status = status;
        m_telnetPort = telnetPort;
        m_assigned = assigned;
    }

    public int getKey() {
        return m_key;
    }

    public int getType() {
        return m_type;
    }

    public int getStatus() {
        return m_status;
    }

    /** The console's telnet port, or -1 when the partition has none. */
    public int getTelnetPort() {
        return m_telnetPort;
    }

    /** The next partition with the same parent (a PPartition), or null. */
    public Object getNextSibling() {
        return m_next;
    }

    /** The PPartitionMap this partition belongs to. */
    public Object getOwner() {
        return m_owner;
    }

    /** The AssignmentManager holding this partition: the map or the hard partition. */
    public Object getParent() {
        return m_parent;
    }
}
