/*
 * Stand-in for the event manager Java API (com.compaq.tru64unix.evm): the receiver of a
 * listen connection's events; EvmConn.dispatch calls invoke once per pending event.
 */
package com.compaq.tru64unix.evm;

public abstract class EvmCallback
{
    public EvmCallback()
    {
    }

    public abstract boolean invoke(EvmConn conn, Object userData, EvmCallbackData data);
}
