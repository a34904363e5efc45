/*
 * Stand-in for the event manager Java API (com.compaq.tru64unix.evm): the type of an event
 * variable. Only Evm.TYPE_STRING exists; INVALID is returned for a variable the event lacks.
 */
package com.compaq.tru64unix.evm;

public final class EvmVarType
{
    static final EvmVarType INVALID = new EvmVarType(null);

    private final String name;

    EvmVarType(String name)
    {
        this.name = name;
    }

    public boolean isValid()
    {
        return name != null;
    }

    public String toString()
    {
        return String.valueOf(name);
    }
}
