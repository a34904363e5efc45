/*
 * Stand-in for the event manager Java API (com.compaq.tru64unix.evm): what EvmConn.dispatch
 * hands to the callback: the reason, and the event for REASON_EVENT_DELIVERED (else null).
 */
package com.compaq.tru64unix.evm;

public class EvmCallbackData
{
    private final EvmCallbackReason reason;
    private final EvmEvent event;

    EvmCallbackData(EvmCallbackReason reason, EvmEvent event)
    {
        this.reason = reason;
        this.event = event;
    }

    public EvmCallbackReason reason()
    {
        return reason;
    }

    public EvmEvent event()
    {
        return event;
    }
}
