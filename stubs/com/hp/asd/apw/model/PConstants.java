/*
 * Stand-in for the partition-manager model constants (com.hp.asd.apw.model.PConstants):
 * the component types and partition type the partition-manager stand-in reads its data with.
 */
package com.hp.asd.apw.model;

public interface PConstants {

    /** Partition type of a hard partition; any other type is a sub-partition. */
    int PART_HARD = 0;

    /** Component types. */
    int COMP_NODE = 4;
    int COMP_IOBOX = 11;
    int COMP_DRAWER_LINK = 12;
}
