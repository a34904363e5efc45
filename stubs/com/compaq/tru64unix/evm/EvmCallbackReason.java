/*
 * Stand-in for the event manager Java API (com.compaq.tru64unix.evm): why a callback is
 * invoked, Evm.REASON_EVENT_DELIVERED or Evm.REASON_EVENTS_MISSED. Values are compared by identity.
 */
package com.compaq.tru64unix.evm;

public final class EvmCallbackReason
{
    private final String name;

    EvmCallbackReason(String name)
    {
        this.name = name;
    }

    public boolean isValid()
    {
        return name != null;
    }

    public String toString()
    {
        return name;
    }
}
