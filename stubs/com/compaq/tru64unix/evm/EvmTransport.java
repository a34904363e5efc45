/*
 * Stand-in for the event manager Java API (com.compaq.tru64unix.evm): an opaque transport
 * choice. Events travel inside this JVM only, so no transport is ever made or used.
 */
package com.compaq.tru64unix.evm;

public final class EvmTransport
{
    private EvmTransport()
    {
    }
}
