/*
 * Stand-in for the partition-manager event codes (com.hp.asd.apw.model.ServerEventCodes):
 * the ServerEvent code the partition-manager stand-in raises itself.
 */
package com.hp.asd.apw.model;

public interface ServerEventCodes {

    int EV_NO_CONSOLES = 21;
}
