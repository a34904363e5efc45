/*
 * Stand-in for the partition-manager event codes (com.hp.asd.apw.model.ServerEventCodes):
 * the ServerEvent codes the platform refresher turns into reasons.
 */
package com.hp.asd.apw.model;

public interface ServerEventCodes {

    int EV_NO_CONSOLES = 21;
    int EV_PORT_OUT_OF_RANGE = 25;
    int EV_MULTIPLE_PLATFORMS = 26;
    /** args[0]: the port, a String. */
    int EV_CONSOLE_TIMEOUT = 28;
    int EV_OCP_OFF = 29;
    /** args[0]: the PCI drawer number, a String. */
    int EV_DRAWER_NOT_ON_TS = 30;
    int EV_SERIAL_MISMATCH = 32;
    int EV_NO_MASTER_PORT = 34;
    int EV_MASTER_PORT_BUSY = 35;
    /** args[0]: the hard partition key, an Integer. */
    int EV_PARTITION_DATA_UNAVAILABLE = 36;
    int EV_TOO_HOT = 37;
    int EV_POWERING_UP = 38;
}
