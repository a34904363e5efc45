/*
 * Stand-in for the event manager Java API (com.compaq.tru64unix.evm): the result of an
 * operation. Each value is a single instance, so equals is identity.
 */
package com.compaq.tru64unix.evm;

public final class EvmStatus
{
    private final String text;

    EvmStatus(String text)
    {
        this.text = text;
    }

    public String text()
    {
        return text;
    }

    public String toString()
    {
        return text;
    }
}
