/*
 * Stand-in for the partition-manager model constants (com.hp.asd.apw.model.PConstants):
 * the component types, component statuses and partition type the platform refresher tests.
 */
package com.hp.asd.apw.model;

public interface PConstants {

    /** Partition type of a hard partition; any other type is a sub-partition. */
    int PART_HARD = 0;

    /** Component types. */
    int COMP_NODE = 4;
    int COMP_IOBOX = 11;
    int COMP_DRAWER_LINK = 12;

    /** Component statuses that mean a problem; any other value means none. */
    int STATUS_OFF = 2;
    int STATUS_FAILED = 4;
    int STATUS_FAULT = 5;
    int STATUS_UNKNOWN = 6;
}
