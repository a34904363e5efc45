/*
 * Stand-in for the event manager Java API (com.compaq.tru64unix.evm): a named string
 * variable for EvmEvent.varSet. The value may be null.
 */
package com.compaq.tru64unix.evm;

public class EvmVar
{
    final String name;
    final String value;

    public EvmVar(String name, String value)
    {
        this.name = name;
        this.value = value;
    }
}
