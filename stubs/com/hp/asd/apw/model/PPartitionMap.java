/*
 * Stand-in for the partition-manager partition map (com.hp.asd.apw.model.PPartitionMap): the
 * hard partitions of a machine and its physical model, read from the platform's data file.
 */
package com.hp.asd.apw.model;

import org.w3c.dom.Element;

public class PPartitionMap extends AssignmentManager {

    final PHardware m_hardware;

    PPartitionMap(PHardware hardware) {
        m_hardware = hardware;
    }

    public PHardware getPhysicalModel() {
        return m_hardware;
    }

    /**
     * Builds the map from the root element of a data file (its hardware and partitions
     * children).
     *
     * @throws IllegalArgumentException when the data is malformed
     */
    public static PPartitionMap read(Element machine) {
        return new ModelReader().read(machine);
    }
}
