/*
 * Stand-in for the event manager Java API (com.compaq.tru64unix.evm): an event with a name,
 * a priority, a timestamp and named string variables.
 */
package com.compaq.tru64unix.evm;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class EvmEvent
{
    private String name;
    private Integer priority;
    private Long timestamp;
    private final Map vars = new LinkedHashMap();	// name -> value, in the order set

    public EvmEvent()
    {
    }

    public EvmStatus itemSet(int item, Object value)
    {
        if (item == Evm.ITEM_NAME && (value == null || value instanceof String)) {
            name = (String) value;
        } else if (item == Evm.ITEM_PRIORITY && (value == null || value instanceof Integer)) {
            priority = (Integer) value;
        } else if (item == Evm.ITEM_TIMESTAMP && (value == null || value instanceof Long)) {
            timestamp = (Long) value;
        } else {
            return Evm.setStatus(Evm.ERROR_ITEM);
        }
        return Evm.setStatus(Evm.ERROR_NONE);
    }

    /**
     * The item's value, or null if it was never set.
     */
    public Object itemGet(int item)
    {
        if (item == Evm.ITEM_NAME)
            return name;
        if (item == Evm.ITEM_PRIORITY)
            return priority;
        if (item == Evm.ITEM_TIMESTAMP)
            return timestamp;
        return null;
    }

    /**
     * Adds the variable, or replaces the value of one with the same name.
     */
    public EvmStatus varSet(EvmVar var)
    {
        if (var == null || var.name == null || var.name.length() == 0) {
            return Evm.setStatus(Evm.ERROR_VAR);
        }
        vars.put(var.name, var.value);
        return Evm.setStatus(Evm.ERROR_NONE);
    }

    public String[] varListGet()
    {
        return (String[]) vars.keySet().toArray(new String[vars.size()]);
    }

    public EvmVarType varGetType(String varName)
    {
        return vars.containsKey(varName) ? Evm.TYPE_STRING : EvmVarType.INVALID;
    }

    public String varGetString(String varName)
    {
        return (String) vars.get(varName);
    }

    /**
     * Stamps the event and hands it to every matching listener; see EvmConn.
     */
    public EvmStatus post(EvmConn conn)
    {
        if (conn == null) {
            return Evm.setStatus(Evm.ERROR_CONNECTION);
        }
        return conn.post(this);
    }

    EvmEvent copy()
    {
        EvmEvent e = new EvmEvent();
        e.name = name;
        e.priority = priority;
        e.timestamp = timestamp;
        e.vars.putAll(vars);
        return e;
    }
}
