/*
 * Stand-in for a partition-manager box (com.hp.asd.apw.model.PGraphical): a node or I/O box
 * component with its processor count, memory size in MB (negative when unknown) and number
 * of I/O risers.
 */
package com.hp.asd.apw.model;

public class PGraphical extends PComponent {

    private final int m_cpus;

    private final int m_size;

    private final int m_risers;

    PGraphical(int type, int status, int cpus, int size, int risers) {
        super(type, status);
        m_cpus = cpus;
        m_size = size;
        m_risers = risers;
    }

    public int getNumCpus() {
        return m_cpus;
    }

    /** Memory size in MB; negative when unknown. */
    public int getSize() {
        return m_size;
    }

    public int getNumRisers() {
        return m_risers;
    }
}
