/*
 * Stand-in for the event manager Java API (com.compaq.tru64unix.evm): the kind of a
 * connection, Evm.CONNECTION_LISTEN or Evm.CONNECTION_POST.
 */
package com.compaq.tru64unix.evm;

public final class EvmConnectionType
{
    private final String name;

    EvmConnectionType(String name)
    {
        this.name = name;
    }

    public String toString()
    {
        return name;
    }
}
