/*
 * Stand-in for the event manager Java API (com.compaq.tru64unix.evm): how a connection
 * answers, Evm.RESPONSE_CALLBACK or Evm.RESPONSE_WAIT.
 */
package com.compaq.tru64unix.evm;

public final class EvmResponseMode
{
    private final String name;

    EvmResponseMode(String name)
    {
        this.name = name;
    }

    public String toString()
    {
        return name;
    }
}
